package cn.seltevel.bakevm.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Files in the app's cache dir (the external one, or the internal one when there is none).
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Writes the bytes to <cache dir>/<name>.png, the path the screens check before downloading.
     */
    public static File createFileWithByte(byte[] data, String name) {
        File file = new File(cacheDir(), name + ".png");
        write(new ByteArrayInputStream(data), file);
        return file;
    }

    public static File saveInJpg(Bitmap bmp, String baseName) throws IOException {
        File file = new File(cacheDir(), baseName + ".jpg");
        // The stream is closed even when compressing throws.
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; an existing file of that name is replaced.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public static byte[] toByteArray(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        return out.toByteArray();
    }

    public static boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        // The body stream is closed by write. Returns false on an IOException instead of throwing.
        return write(body.byteStream(), file);
    }

    /**
     * The download URL of a chat picture that the signed-in user uploaded.
     */
    public static String makeChatPicUrl(String fileName) {
        // Always under the signed-in user's guid, so it fits only pictures this user uploaded.
        return ServiceBuilder.FILE_URL + "Downfile/Account/" + UserManager.getInstance().getLoginEntity().getGuid() + "/" + fileName;
    }

    /**
     * The file path behind a picked or captured picture: file:// gives its path, content:// the
     * provider's DATA column; null when there is no path (a camera result may carry no uri).
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // try-with-resources skips a null cursor, so a provider returning none simply yields null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A provider without the DATA column gives null.
                return index < 0 ? null : cursor.getString(index);
            }
        }
        return null;
    }

    private static File cacheDir() {
        File dir = App.get().getExternalCacheDir();
        // The external cache dir is null when shared storage is not available.
        return dir != null ? dir : App.get().getCacheDir();
    }

    private static boolean write(InputStream in, File file) {
        // The input is closed too, on success and on failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write: " + file, e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
