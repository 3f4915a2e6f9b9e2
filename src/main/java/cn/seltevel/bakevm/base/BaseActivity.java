/*
 * Base for the app's screens. onCreate inflates the subclass layout and then calls afterCreate.
 * Subscriptions passed to addDisposable live until onDestroy disposes them all together. The class
 * also shares helpers: a reusable progress dialog, starting and stopping ConnectService with the
 * session extras, sending the user to login when a server answer reports a bad session, and saving
 * a picture file to the gallery.
 */
package cn.seltevel.bakevm.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.seltevel.bakevm.service.ConnectService;
import cn.seltevel.bakevm.ui.login.LoginActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * des: Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The stand-in server answers a request with an unknown session with this error text.
     */
    public static final String SESSION_INVALID = "Invalid session";

    /**
     * Disposed once in onDestroy; RxJava's CompositeDisposable disposes anything added after that
     * at once, so a late addDisposable cannot outlive the screen.
     */
    protected CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Created on the first showProgress(true) and reused afterwards; dismiss does not clear it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept in a field because the scanner callbacks below need the same connection to call
     * scanFile and then disconnect.
     */
    private MediaScannerConnection mMediaonnection;

    protected abstract int getLayoutId();

    protected abstract void afterCreate(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before afterCreate, so subclasses can look up their views there.
        setContentView(getLayoutId());
        afterCreate(savedInstanceState);
    }

    public void addDisposable(Disposable disposable) {
        mDisposable.add(disposable);
    }

    public void showProgress(boolean show) {
        if (show) {
            // showProgress(false) before any show finds no dialog and does nothing.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("请稍候...");
            }
            mProgressDialog.show();
        } else if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The extra keys "CONST.SESSTION" and "const.extra.bool" must match what ConnectService reads.
     * Calling this while the service runs hands it a new start intent rather than a second
     * instance.
     */
    public void startSocket(String session, boolean isUserLogin) {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("CONST.SESSTION", session);
        intent.putExtra("const.extra.bool", isUserLogin);
        startService(intent);
    }

    public void stopSocket() {
        // ConnectService.sendTag() is called before stopService, so it runs while the service is
        // still alive.
        ConnectService.sendTag();
        stopService(new Intent(this, ConnectService.class));
    }

    /**
     * An answer for an unknown or expired session sends the user to the login screen.
     */
    public boolean shouldLoginAgain(String serverText) {
        // The match is a substring test, so the marker may sit anywhere in the text. A null answer
        // returns false, and a true result tells the caller to stop handling the response.
        if (serverText != null && serverText.contains(SESSION_INVALID)) {
            startActivity(new Intent(this, LoginActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Offers to save the file to the gallery.
     */
    public void showChoice(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("是否保存相片到相册？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                saveImage(file);
            }
        });
        // The empty handler only closes the dialog, which AlertDialog buttons do by default.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * There are two independent steps. insertImage copies the file into MediaStore, and the toast
     * shows only if that copy succeeds. The scanner step then runs even when the file was not
     * found.
     */
    private void saveImage(final File pic) {
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), pic.getAbsolutePath(), pic.getName(), null);
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            mMediaonnection = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {

                // scanFile may only be called once the connection is up, so it runs from this
                // callback rather than straight after connect.
                public void onMediaScannerConnected() {

                    mMediaonnection.scanFile(pic.getPath(), pic.getName());
                }

                public void onScanCompleted(String path, Uri uri) {

                    // Disconnecting after the single scan releases the scanner service binding.
                    mMediaonnection.disconnect();
                }

            });
            mMediaonnection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps the toolbar Up arrow to the same behaviour as the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before the window goes away prevents a dialog from outliving its activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mDisposable.dispose();
        super.onDestroy();
    }
}
