/*
 * Shows a chat image full screen, for a Note passed in the launching intent. afterCreate reads the
 * note and wires up the taps, then initView decodes the note's JSON data into a MediaNote and
 * works out a cache file named after it. If that file exists, Glide loads it straight away.
 * Otherwise a placeholder is shown while the file service returns the image as a hex string, which
 * is written to a file and then loaded. Both paths scale the bitmap to the display width before
 * showing it, and a long press hands the resolved file to showChoice.
 */
package cn.seltevel.bakevm.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.MediaNote;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.NetUtil;
import cn.seltevel.bakevm.util.PicUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;

public class ChatPicActivity extends BaseActivity {
    private static final String TAG = "ChatPicActivity";
    /**
     * The activity is kept as a field so the anonymous observer in initView can give it to
     * Glide.with as a Context.
     */
    private Context context = this;
    /**
     * Set only by initView when a note is present, so a long press without a note passes null to
     * showChoice.
     */
    private File pic;
    private MediaNote mediaNote;
    private Note note;
    private ImageView chatPic;
    private WindowManager wm;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_pic;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // If the extra is missing, note is null and initView does nothing beyond fetching the
        // window manager.
        note = getIntent().getParcelableExtra("const.extra.data");
        chatPic = findViewById(R.id.iv_chat_pic);
        chatPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        chatPic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Passes whatever pic holds at the moment of the press, which can be a path with
                // no file yet while the download is still running.
                showChoice(pic);
                return true;
            }
        });
        // A tap on the root view also closes the screen, so tapping outside the image dismisses it
        // as well.
        findViewById(R.id.chat_pic_rootview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initView();
    }

    private void initView() {
        // The window manager supplies the display width that both load paths use when resizing the
        // bitmap.
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (note != null) {
            mediaNote = App.get().getGson().fromJson(note.getData(), MediaNote.class);
            // getExternalCacheDir returns null when external storage is unavailable, and the
            // resulting exception falls back to the internal cache directory with the same file
            // name.
            try {
                pic = new File(App.get().getExternalCacheDir().getAbsolutePath() + File.separator + mediaNote.getFileName());

            } catch (Throwable e) {
                Log.e(TAG, "save: ", e);
                pic = new File(App.get().getCacheDir().getAbsolutePath() + File.separator + mediaNote.getFileName());
            }
            // A file already on disk skips the network request entirely.
            if (pic.exists()) {
                // Memory and disk caching are both turned off, so Glide decodes the file fresh on
                // every open.
                Glide.with(this)
                        .load(pic)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .listener(new RequestListener<File, GlideDrawable>()

                        {
                            // Returning false leaves Glide's default error handling in place.
                            @Override
                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            // Returning false lets the resource go on to the SimpleTarget below.
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                // The drawable is cast to GlideBitmapDrawable to reach its Bitmap,
                                // which PicUtil.reSize scales against the display width.
                                chatPic.setImageBitmap(PicUtil.reSize(((GlideBitmapDrawable) resource).getBitmap(), wm.getDefaultDisplay().getWidth()));
                            }
                        });
            } else {
                //如果没下载就下载
                chatPic.setImageResource(R.drawable.th);
                // The view is tagged with the file name while the download is pending.
                chatPic.setTag(mediaNote.getFileName());
                // The server is asked by account id and file name, and the image comes back as a
                // hex-encoded string.
                ServiceBuilder.getFileService().nDownloadHead(note.getAccountID(), mediaNote.getFileName())
                        .compose(RxUtil.ioToMain())
                        .subscribe(new NetworkObserver<String>(this) {
                            @Override
                            public void onNext(String s) {
                                // An empty response leaves the placeholder in place.
                                if (!s.isEmpty()) {
                                    byte[] bitmapArray = NetUtil.hexStringToBytes(s);
                                    // The last four characters of the file name are cut off before
                                    // writing, so "photo.jpg" (nine characters) becomes "photo".
                                    Glide.with(context)
                                            .load(FileUtil.createFileWithByte(bitmapArray, mediaNote.getFileName().substring(0, mediaNote.getFileName().length() - 4)))
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .listener(new RequestListener<File, GlideDrawable>()

                                            {
                                                @Override
                                                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                    // Returning true consumes the failure, so the
                                                    // placeholder set here stays and the target is never
                                                    // called.
                                                    chatPic.setImageResource(R.drawable.th);
                                                    return true;
                                                }

                                                @Override
                                                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                    return false;
                                                }
                                            })
                                            .into(new SimpleTarget<GlideDrawable>() {
                                                @Override
                                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                    chatPic.setImageBitmap(PicUtil.reSize(((GlideBitmapDrawable) resource).getBitmap(), wm.getDefaultDisplay().getWidth()));
                                                }
                                            });
                                } else {
                                    chatPic.setImageResource(R.drawable.th);
                                }
                            }
                        }.wrapInstance());
            }
        }
    }


    @Override
    protected void onPause() {
        // Applies a fade-in and fade-out transition as the activity leaves the foreground.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }
}
