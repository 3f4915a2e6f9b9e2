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
import cn.seltevel.bakevm.R;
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

public class UserConnectAiAdapter extends BaseAdapter<Account> implements AdapterView.OnItemLongClickListener {

    private static final String TAG = "UserConnectAiAdapter";

    private AdapterView.OnItemClickListener mCollectListener;
    private AdapterView.OnItemLongClickListener mLongClickListener;
    private AdapterView.OnItemClickListener mPicListener;
    Location mLocation;
    
    AdapterView.OnItemClickListener collectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (mCollectListener != null) {
                mCollectListener.onItemClick(parent, v, position, id);
            }
        }
    };

    AdapterView.OnItemClickListener picListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (mPicListener != null) {
                mPicListener.onItemClick(parent, v, position, id);
            }
        }
    };

    public UserConnectAiAdapter(Context context, List<Account> accounts, Location location, AdapterView.OnItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener, AdapterView.OnItemClickListener onPicClickListener) {
        super(context, accounts);
        this.mLocation = location;
        this.mCollectListener = onItemClickListener;
        this.mLongClickListener = onItemLongClickListener;
        this.mPicListener = onPicClickListener;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(this.mContext).inflate(R.layout.item_user_ai, parent, false), collectListener, UserConnectAiAdapter.this, picListener);
    }

    @Override // cn.seltevel.bakevm.base.BaseAdapter, androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final Account account = mList.get(position);

        File picStorage;
        String picName = String.valueOf(account.getGuid()) + ".png";
        try {
            picStorage = new File(App.get().getExternalCacheDir().getAbsolutePath() + File.separator + picName);
        } catch (Throwable tr) {
            Log.e(TAG, "save: ", tr);
            picStorage = new File(App.get().getCacheDir().getAbsolutePath() + File.separator + picName);
        }

        ((Holder) holder).head.setTag(String.valueOf(account.getGuid()));
        if (picStorage.exists()) {
            Glide.with(mContext)
                    .load(picStorage).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(new RequestListener<File, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                            ((Holder) holder).head.setImageResource(R.drawable.logo_default);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).error(R.drawable.logo_default).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    if (((Holder) holder).head.getTag().equals(String.valueOf(account.getGuid()))) {
                        ((Holder) holder).head.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                    }
                }
            });
        } else {
            Holder vh = (Holder) holder;
            vh.head.setImageResource(R.drawable.logo_default);
            ServiceBuilder.getFileService().nDownloadHead(account.getGuid(), "user.png")
                    .compose(RxUtil.ioToMain())
                    .subscribe(new NetworkObserver<String>((BaseActivity) mContext) {

                        @Override
                        public void onNext(String result) {
                            if (!result.isEmpty()) {
                                byte[] head = NetUtil.hexStringToBytes(result);
                                Glide.with(mContext)
                                        .load(FileUtil.createFileWithByte(head, String.valueOf(account.getGuid())))
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .listener(new RequestListener<File, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                ((Holder) holder).head.setImageResource(R.drawable.logo_default);
                                                return true;
                                            }

                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                return false;
                                            }
                                        })
                                        .error(R.drawable.logo_default).into(new SimpleTarget<GlideDrawable>() {
                                            @Override
                                            public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                // Skip if the holder has been rebound to another account meanwhile
                                                if (((Holder) holder).head.getTag().equals(String.valueOf(account.getGuid()))) {
                                                    ((Holder) holder).head.setImageBitmap(((GlideBitmapDrawable) glideDrawable).getBitmap());
                                                }
                                            }
                                        });
                            } else if (((Holder) holder).head.getTag().equals(String.valueOf(account.getGuid()))) {
                                ((Holder) holder).head.setImageResource(R.drawable.logo_default);
                            }
                        }
                    }.wrapInstance());
        }

        Holder vh = (Holder) holder;
        vh.name.setText(account.getNickname());
        if (account.isSex()) {
            vh.sex.setImageResource(R.drawable.ic_ai_list_male);
        } else {
            vh.sex.setImageResource(R.drawable.ic_ai_list_female);
        }
        vh.year.setText(MessageFormat.format("{0}岁", DataUtil.getYear(account.getBirthday())));
        if ((account.getLatitude() != 0 || account.getLongitude() != 0) && (mLocation.getLatitude() != 0 || mLocation.getLongitude() != 0)) {
            vh.distance.setVisibility(View.VISIBLE);
            vh.distance.setText(MessageFormat.format("{0}km", CountUtil.getDistance(mLocation.getLatitude(), mLocation.getLongitude(), account.getLatitude(), account.getLongitude()) / 1000));
        } else {
            vh.distance.setVisibility(View.GONE);
        }
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.mLongClickListener != null) {
            this.mLongClickListener.onItemLongClick(adapterView, view, position, getItemId(position));
            return true;
        }
        return false;
    }

    public static class Holder extends RecyclerView.ViewHolder {

        public ImageView head;
        public ImageView sex;
        public TextView chat;
        public TextView name;
        public TextView year;
        public TextView distance;
        private AdapterView.OnItemLongClickListener mLongClickListener;
        private AdapterView.OnItemClickListener mPicListener;
        private AdapterView.OnItemClickListener mCollectListener;

        public Holder(View view, AdapterView.OnItemClickListener onItemClickListener, AdapterView.OnItemLongClickListener onItemLongClickListener, AdapterView.OnItemClickListener onPicClickListener) {
            super(view);
            mCollectListener = onItemClickListener;
            mLongClickListener = onItemLongClickListener;
            mPicListener = onPicClickListener;
            view.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (mLongClickListener != null) {
                        return mLongClickListener.onItemLongClick(null, v, getPosition(), getItemId());
                    }
                    return false;
                }
            });
            head = view.findViewById(R.id.head);
            head.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mPicListener != null) {
                        mPicListener.onItemClick(null, head, getPosition(), getItemId());
                    }
                }
            });
            sex = view.findViewById(R.id.sex);
            chat = view.findViewById(R.id.chat);
            chat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mCollectListener != null) {
                        mCollectListener.onItemClick(null, chat, getPosition(), getItemId());
                    }
                }
            });
            name = view.findViewById(R.id.name);
            year = view.findViewById(R.id.year);
            distance = view.findViewById(R.id.distance);
        }
    }
}
