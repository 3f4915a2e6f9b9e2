/*
 * Binds a list of Account entries to rows showing a head picture, nickname, sex icon, age and,
 * when both positions are known, the distance from the current location. The head picture comes
 * from a guid-keyed cache file loaded from disk if it exists. Otherwise the default logo is shown
 * while the picture is fetched as hex text, saved and loaded, and every result is written only if
 * the head's tag still matches. Taps on a row's chat and cancel views both go to the one
 * item-click listener given to the constructor, told apart by the view passed. Long presses go to
 * the long-click listener, and either listener may be null.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.base.BaseAdapter;
import cn.seltevel.bakevm.iinterface.Location;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.util.CountUtil;
import cn.seltevel.bakevm.util.DataUtil;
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

public class UserCollectAiAdapter extends BaseAdapter<Account> implements AdapterView.OnItemLongClickListener {

    public static final String TAG = "UserCollectAiAdapter";

    /**
     * The current location, read afresh at every bind. When it is null, every row hides its
     * distance.
     */
    Location mLocation;
    // 关注回调的接口
    private AdapterView.OnItemClickListener mAddListener;
    /**
     * Shared with each Holder, which calls it on a long press of the whole row.
     */
    private AdapterView.OnItemLongClickListener mLongClickListener;
    public UserCollectAiAdapter(Context context, List<Account> list, Location location, AdapterView.OnItemClickListener itemListener, AdapterView.OnItemLongClickListener longlistener) {
        super(context, list);
        mLocation = location;
        mAddListener = itemListener;
        mLongClickListener = longlistener;
    }

    /**
     * Forwards to mAddListener only when it is set. Each Holder receives this wrapper as its chat
     * listener, and since the wrapper itself is never null, the null check that matters happens
     * here.
     */
    AdapterView.OnItemClickListener addListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAddListener != null)
                mAddListener.onItemClick(parent, view, position, id);
        }
    };
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each Holder gets the null-checking wrapper for chat taps and the raw long-click listener
        // for row presses.
        return new Holder(LayoutInflater.from(mContext).inflate(cn.seltevel.bakevm.R.layout.item_user_collect, parent, false), addListener, mLongClickListener);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final Account account = mList.get(position);
        // 注册点击取消关注的监听器
        ((Holder)holder).cl_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the cancel view with parent null, the position captured at this bind and
                // id 0. The listener is replaced at every bind, so a recycled row reports its
                // current entry.
                if (mAddListener != null)
                    mAddListener.onItemClick(null, ((Holder)holder).cl_cancle, position, 0);
            }
        });
        File file;
        try {
            // The name is only the guid, so guid 42 gives 42.png in the external cache dir. When
            // reading the external path throws, it falls back to the internal cache dir.
            // String.valueOf builds both this name and the tag, so they share one form.
            file = new File(App.get().getExternalCacheDir().getAbsolutePath() + File.separator + String.valueOf(account.getGuid()) + ".png");
        } catch (Throwable e) {
            Log.e(TAG, "save: ", e);
            file = new File(App.get().getCacheDir().getAbsolutePath() + File.separator + String.valueOf(account.getGuid()) + ".png");
        }
        ((Holder)holder).head.setTag(String.valueOf(account.getGuid()));
        if (file.exists()) {
            // Memory and disk caches are off so the newest file on disk is read. A failed load
            // sets the default logo and returns true, so Glide's own error handling is skipped.
            // Success returns false so the target below receives the drawable.
            Glide.with(mContext).load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<File, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                    ((Holder)holder).head.setImageResource(cn.seltevel.bakevm.R.drawable.logo_default);
                    return true;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            }).error(cn.seltevel.bakevm.R.drawable.logo_default).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    // Glide does not cancel a SimpleTarget load on rebind, so this check drops a
                    // picture meant for an entry the row no longer shows.
                    if (((Holder)holder).head.getTag().equals(String.valueOf(account.getGuid())))
                        ((Holder) holder).head.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                }
            });
        } else {
            ((Holder)holder).head.setImageResource(cn.seltevel.bakevm.R.drawable.logo_default);
            // The default logo stays up while the request runs. The server is asked for the guid
            // with the name user.png, while the local copy is named after the guid. mContext must
            // be a BaseActivity, or this cast throws.
            ServiceBuilder.getFileService().nDownloadHead(account.getGuid(), "user.png")
                    .compose(RxUtil.ioToMain())
                    .subscribe(new NetworkObserver<String>((BaseActivity) mContext) {
                        @Override
                        public void onNext(String s) {
                            if(!s.isEmpty()) {
                                // The hex reply takes two characters per byte, so "0A1B" becomes
                                // the bytes 0x0A and 0x1B.
                                byte[] photo = NetUtil.hexStringToBytes(s);
                                // The file stem is the guid alone, the same as the lookup name
                                // without its .png suffix. Errors fall back to the default logo as
                                // on the cached path.
                                Glide.with(mContext).load(FileUtil.createFileWithByte(photo, String.valueOf(account.getGuid()))).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<File, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        ((Holder)holder).head.setImageResource(cn.seltevel.bakevm.R.drawable.logo_default);
                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }
                                }).error(cn.seltevel.bakevm.R.drawable.logo_default).into(new SimpleTarget<GlideDrawable>() {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        if (((Holder)holder).head.getTag().equals(String.valueOf(account.getGuid())))
                                            ((Holder) holder).head.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                    }
                                });
                            } else if (((Holder)holder).head.getTag().equals(String.valueOf(account.getGuid()))) {
                                ((Holder) holder).head.setImageResource(cn.seltevel.bakevm.R.drawable.logo_default);
                            }
                        }
                    }.wrapInstance());
        }

        ((Holder)holder).name.setText(account.getNickname());
        // true shows the male icon and false the female one.
        if (account.isSex())
            ((Holder)holder).sex.setImageResource(cn.seltevel.bakevm.R.drawable.ic_ai_list_male);
        else
            ((Holder)holder).sex.setImageResource(cn.seltevel.bakevm.R.drawable.ic_ai_list_female);
        ((Holder)holder).year.setText(MessageFormat.format("{0}岁", DataUtil.getYear(account.getBirthday())));

        // A coordinate of exactly (0, 0) is treated as "no location" for either side, as is no
        // location of my own yet (a search before the fix), and the distance view is then hidden.
        // The else branch shows it again, as a recycled row may have hidden it.
        if ((account.getLatitude() == 0 && account.getLongitude() == 0) || mLocation == null || (mLocation.getLatitude() == 0 && mLocation.getLongitude() == 0)) {
            ((Holder)holder).distance.setVisibility(View.GONE);
        } else {
            ((Holder)holder).distance.setVisibility(View.VISIBLE);
            ((Holder)holder).distance.setText(MessageFormat.format("{0}km", CountUtil.getDistance(mLocation.getLatitude(), mLocation.getLongitude(), account.getLatitude(), account.getLongitude()) / 1000));
        }
    }

    /**
     * Replaces the id passed in with the adapter's item id for that position. It reports the long
     * click as consumed even when no listener is set.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mLongClickListener != null)
            mLongClickListener.onItemLongClick(parent, view, position, getItemId(position));
        return true;
    }

    /**
     * Looks up the row's views once and wires the long press on the whole row and the tap on the
     * chat view at creation. Both read the position and item id when the event happens rather than
     * at bind.
     */
    public static class Holder extends RecyclerView.ViewHolder {

        /**
         * The adapter's forwarding wrapper when built by onCreateViewHolder, so it is never null
         * there.
         */
        private AdapterView.OnItemClickListener mCollectListener;
        private AdapterView.OnItemLongClickListener mLongClickListener;
        public TextView cl_cancle;
        public ImageView head;
        public ImageView sex;
        public TextView chat;
        public TextView name;
        public TextView year;
        public TextView distance;

        public Holder(View itemView, AdapterView.OnItemClickListener singleListener, AdapterView.OnItemLongClickListener longClickListener) {
            super(itemView);
            mCollectListener = singleListener;
            mLongClickListener = longClickListener;
            // Returns the listener's own result, so it decides whether the press is consumed.
            // Without a listener the press is left unconsumed. The parent passed is null.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mLongClickListener != null)
                        return mLongClickListener.onItemLongClick(null, v, getPosition(), getItemId());
                    return false;
                }
            });
            cl_cancle = itemView.findViewById(cn.seltevel.bakevm.R.id.cl_cancle);
            head = itemView.findViewById(cn.seltevel.bakevm.R.id.cl_head);
            sex = itemView.findViewById(cn.seltevel.bakevm.R.id.cl_sex);
            chat = itemView.findViewById(cn.seltevel.bakevm.R.id.cl_chat);
            // Reports the chat view with parent null, so the shared listener can tell a chat tap
            // from a cancel tap by the view it receives.
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCollectListener != null)
                        mCollectListener.onItemClick(null, Holder.this.chat, getPosition(), getItemId());
                }
            });
            name = itemView.findViewById(cn.seltevel.bakevm.R.id.cl_name);
            year = itemView.findViewById(cn.seltevel.bakevm.R.id.cl_year);
            distance = itemView.findViewById(cn.seltevel.bakevm.R.id.cl_distance);
        }
    }
}
