/*
 * Binds a list of AIInfo entries to rows that show a picture and a nickname. At each bind it looks
 * in the app's cache directory for a picture file keyed by the entry's guid. If the file exists,
 * Glide loads it from disk. Otherwise the icon is cleared, the file service is asked for the
 * picture as hex text, and that text is turned into bytes, made into a file and loaded. Both paths
 * write to the ImageView only through a SimpleTarget whose callback compares the icon's tag with
 * the guid, so a recycled row keeps only the picture of the entry last bound to it.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.base.BaseAdapter;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.AIInfo;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.NetUtil;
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
import java.text.MessageFormat;
import java.util.List;

public class TopicAdapter extends BaseAdapter<AIInfo>{
    private static final String TAG = "TopicAdapter";
    public TopicAdapter(Context context, List<AIInfo> list) {
        super(context, list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent so its layout params resolve, but it is not
        // attached, as RecyclerView attaches it itself.
        return new Holder(LayoutInflater.from(mContext).inflate(cn.seltevel.bakevm.R.layout.item_topic, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AIInfo aiInfo = mList.get(position);
        File file;
        try {
            // getExternalCacheDir can return null when external storage is unavailable, and the
            // exception that follows sends the path to the internal cache dir instead. For guid 7
            // the file is RobotImage_7.png. MessageFormat formats numbers by locale, so a numeric
            // guid 1234 would give RobotImage_1,234.png, and the download branch builds its name
            // the same way so the two match.
            file = new File(App.get().getExternalCacheDir().getAbsolutePath() + File.separator + MessageFormat.format("RobotImage_{0}", aiInfo.getGuid()) + ".png");
        } catch (Throwable e) {
            Log.e(TAG, "save: ", e);
            file = new File(App.get().getCacheDir().getAbsolutePath() + File.separator + MessageFormat.format("RobotImage_{0}", aiInfo.getGuid()) + ".png");
        }
        ((Holder) holder).icon.setTag(String.valueOf(aiInfo.getGuid()));
        // The tag records which guid this row last asked for. A recycled row can then tell
        // whether a late load still belongs to it.
        // A cached file is shown straight from disk. Glide's memory and disk caches are both off,
        // so a file rewritten for the same guid is never masked by a stale copy.
        if (file.exists()) {
            // onException clears the icon and returns true, which tells Glide the failure is
            // handled so it applies no error drawable itself. onResourceReady returns false, so
            // the drawable still reaches the target below.
            Glide.with(mContext).load(file).crossFade().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<File, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                    ((Holder)holder).icon.setImageResource(0);
                    return true;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            }).error(0).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    // The target is a SimpleTarget rather than the ImageView, so Glide does not
                    // cancel this request when the row is rebound. This tag comparison is what
                    // drops a result for a guid the row no longer shows.
                    if (((Holder)holder).icon.getTag().equals(String.valueOf(aiInfo.getGuid())))
                        ((Holder) holder).icon.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                }
            });
        } else {
            ((Holder) holder).icon.setImageResource(0);
            String photoName = MessageFormat.format("RobotImage_{0}.png", aiInfo.getGuid());
            // The server is asked for the guid with the same RobotImage_ name used locally.
            // mContext must be a BaseActivity for NetworkObserver, or this cast throws.
            ServiceBuilder.getFileService().nDownloadHead(aiInfo.getGuid(), photoName)
                    .compose(RxUtil.ioToMain())
                    .subscribe(new NetworkObserver<String>((BaseActivity) mContext) {
                        @Override
                        public void onNext(String s) {
                            // An empty reply means there is no picture. The icon is then left
                            // empty, as it was cleared at bind.
                            if(!s.isEmpty()) {
                                // The reply is hex text with two characters per byte, so "0A1B"
                                // becomes the two bytes 0x0A and 0x1B.
                                byte[] photo = NetUtil.hexStringToBytes(s);
                                // The file is made with the same RobotImage_ stem as the lookup
                                // path, without the .png suffix the lookup appends. This
                                // listener's onException swallows a failure without touching the
                                // icon, which stays as cleared at bind.
                                Glide.with(mContext).load(FileUtil.createFileWithByte(photo, MessageFormat.format("RobotImage_{0}", aiInfo.getGuid()))).crossFade().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<File, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }
                                }).placeholder(0).error(0).into(new SimpleTarget<GlideDrawable>() {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        if (((Holder)holder).icon.getTag().equals(String.valueOf(aiInfo.getGuid())))
                                            ((Holder) holder).icon.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                    }
                                });
                            }
                        }
                    }.wrapInstance());
        }
        ((Holder)holder).name.setText(aiInfo.getNickname());
    }

    /**
     * Looks up the icon and name views once per inflated row, so each bind reuses them instead of
     * searching the view tree.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(cn.seltevel.bakevm.R.id.iv_topic);
            name = itemView.findViewById(cn.seltevel.bakevm.R.id.tv_topic);
        }
    }
}
