/*
 * Feeds the me tab's photo grid. The constructor asks the file service for the signed-in account's
 * directory, appends each returned name containing "lifePic" to the list it was given, and
 * refreshes. Each bound cell shows a placeholder and calls showFile, which downloads that picture.
 * The view's tag is the state shared between binding and the asynchronous download: a result is
 * shown only while the tag still names it. The position one past the last name is always the add
 * cell.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.base.BaseAdapter;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.NetUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The photo album of the me tab: one cell per picture name (lifePic_<n>.png on the server),
 * plus a last cell to add a picture. The adapter loads the names into the list it was given;
 * MeFragment changes that same list (getAblumList) and then tells the adapter.
 */
public class ImageAdapter extends BaseAdapter<String> {

    public ImageAdapter(Context context, List<String> list) {
        super(context, list);
        // The listing request starts as soon as the adapter is built, and mContext must be a
        // BaseActivity for the observer's cast.
        ServiceBuilder.getFileService().nGetDir(myGuid())
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<String>((BaseActivity) mContext) {
                    @Override
                    public void onNext(String s) {
                        ResultEntity<List<String>> result = App.get().getGson().fromJson(s, new TypeToken<ResultEntity<List<String>>>() {
                        }.getType());
                        // A missing result leaves the list as it was, so the grid shows only the
                        // add cell.
                        if (result.getResult() == null) {
                            return;
                        }
                        for (String name : result.getResult()) {
                            if (name.contains("lifePic")) {
                                // Names are appended to whatever the list already holds, so a name
                                // that is already present appears twice.
                                mList.add(name);
                            }
                        }
                        notifyDataSetChanged();
                    }
                }.wrapInstance());
    }

    /**
     * Read on every call, so it follows whoever is signed in at that moment.
     */
    private static int myGuid() {
        return UserManager.getInstance().getLoginEntity().getGuid();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty subclass. The root of item_image
        // must be an ImageView for the cast in onBindViewHolder.
        return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_image, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ImageView image = (ImageView) holder.itemView;
        // With three names, positions 0 to 2 are pictures and position 3 is the add cell.
        if (position == mList.size()) {
            // Clearing the tag makes a download still running for this cell's old picture drop its
            // result when it arrives.
            image.setTag(null);
            image.setImageResource(android.R.drawable.ic_input_add);
        } else {
            String name = mList.get(position);
            // The placeholder replaces a recycled cell's old picture until the download finishes.
            image.setImageResource(R.drawable.th);
            // ".png" is stripped because createFileWithByte appends it again: "lifePic_2.png"
            // becomes cache name "lifePic_2", which is stored as lifePic_2.png.
            showFile(mContext, image, myGuid(), name, name.replace(".png", ""));
        }
    }

    @Override
    public int getItemCount() {
        // The extra cell is the add cell, so an empty list still gives one cell.
        return mList.size() + 1;
    }

    public List<String> getAblumList() {
        // This is the live list, not a copy, so edits made through it change what the adapter
        // shows.
        return mList;
    }

    public void setAblumList(List<String> list) {
        setList(list);
    }

    /**
     * MeFragment has already removed the name from getAblumList(); this only updates the grid.
     */
    public void remove(int position) {
        // position must be the index the name had before it was removed from the list, or the
        // wrong cell animates away.
        notifyItemRemoved(position);
    }

    /**
     * Downloads the file name of account guid (sent as a hex string, "" when there is none),
     * keeps it as <cacheName>.png and shows it in view, unless the view has been bound to
     * another file meanwhile.
     */
    static void showFile(final Context context, final ImageView view, int guid, String name, final String cacheName) {
        // The tag is set before the request, so a later bind of the same view replaces it and
        // turns this download stale.
        view.setTag(cacheName);
        ServiceBuilder.getFileService().nDownloadHead(guid, name)
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<String>((BaseActivity) context) {
                    @Override
                    public void onNext(String s) {
                        // An empty answer means there is no file, and a different tag means the
                        // view now belongs to another picture.
                        if (s.isEmpty() || !cacheName.equals(view.getTag())) {
                            return;
                        }
                        // The answer is decoded from hex and written to the cache dir. Glide loads
                        // that file with its memory and disk caches skipped, so it reads the bytes
                        // just written rather than an earlier image of the same path.
                        Glide.with(context).load(FileUtil.createFileWithByte(NetUtil.hexStringToBytes(s), cacheName))
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(new SimpleTarget<GlideDrawable>() {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        // The tag is checked again because Glide also loads
                                        // asynchronously, and the view may have been rebound in
                                        // the meantime.
                                        if (cacheName.equals(view.getTag())) {
                                            view.setImageDrawable(resource);
                                        }
                                    }
                                });
                    }
                }.wrapInstance());
    }
}
