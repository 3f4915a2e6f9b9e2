/*
 * Bitmap helpers: one decodes a picture file into a bitmap, and the other scales a bitmap to a
 * width, with the height derived from it.
 */
package cn.seltevel.bakevm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PicUtil {

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio.
     */
    public static Bitmap reSize(Bitmap bitmap, int targetWidth) {
        // The float cast makes the math fractional before rounding. A 400x300 bitmap at width 200
        // gives round(300 * 200 / 400) = 150.
        int targetHeight = Math.round((float) bitmap.getHeight() * targetWidth / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    public static Bitmap getBitmap(String path) throws IOException {
        // The stream is closed whether decoding returns or throws. Undecodable data makes
        // decodeStream return null.
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
