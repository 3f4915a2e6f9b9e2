/*
 * Shows one picture fetched from the file service. newInstance stores the file name and ID as
 * arguments. afterCreate downloads the picture as a hex string, converts it to bytes, writes those
 * bytes to a file, and has Glide load that file into the ImageView. An empty reply or a Glide load
 * failure shows R.drawable.th instead.
 */
package cn.seltevel.bakevm.ui.user;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseFragment;
import cn.seltevel.bakevm.net.ServiceBuilder;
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

public class PicShowFragment extends BaseFragment {
    ImageView pic;
    /**
     * The file name and ID are kept in the arguments so the fragment can be recreated; the
     * picture loads for the activity the fragment is attached to, not for the given context.
     */
    public static PicShowFragment newInstance(Context context, int id, String fileName) {
        final Bundle args = new Bundle();
        args.putString("fileName", fileName);
        args.putInt("guid", id);
        PicShowFragment fragment = new PicShowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pic_show;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        // Work runs only when the fragment's view exists; otherwise nothing loads and no fallback
        // image is set.
        if(getView() != null){
            pic = getView().findViewById(R.id.pic_show);
            final String name = getArguments().getString("fileName");
            final int id = getArguments().getInt("guid");
            // The ID and file name come from the arguments stored by newInstance.
            ServiceBuilder.getFileService().nDownloadHead(id,name).compose(RxUtil.<String>ioToMain())
                    .subscribe(new NetworkObserver<String>(this) {
                        @Override
                        public void onNext(String value) {
                            if(!value.isEmpty()){
                                // The reply is hex text, so it is turned back into raw bytes
                                // before being written to disk.
                                byte[] data = NetUtil.hexStringToBytes(value);
                                // Drops the last four characters of the name, so "photo.jpg"
                                // becomes "photo"; a name shorter than four characters makes
                                // substring throw.
                                File file = FileUtil.createFileWithByte(data, name.substring(0, name.length() - 4));
                                // Memory and disk caches are skipped so each load reads the file
                                // just written rather than an earlier cached copy under the same
                                // path.
                                Glide.with(getActivity())
                                        .load(file)
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .listener(new RequestListener<File, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                pic.setImageResource(R.drawable.th);
                                                // Returning true means Glide does not notify the
                                                // target of the failure, so the fallback image is
                                                // set here directly.
                                                return true;
                                            }

                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                // Returning false lets Glide hand the loaded
                                                // drawable on to the target below.
                                                return false;
                                            }
                                        })
                                        .into(new SimpleTarget<GlideDrawable>() {
                                            @Override
                                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                // Unwraps the decoded bitmap and sets it directly on
                                                // the ImageView.
                                                pic.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                            }
                                        });
                            }else {
                                // An empty reply skips both the file write and Glide and shows the
                                // fallback image.
                                pic.setImageResource(R.drawable.th);
                            }
                        }
                    }.wrapInstance());
        }
    }
}
