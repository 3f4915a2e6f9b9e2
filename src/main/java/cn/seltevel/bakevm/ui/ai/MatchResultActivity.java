/*
 * Shows a match between the logged-in user and an account passed in the intent, with both avatars
 * and a topic line, and sends the user's accept or reject to the server. On create it starts a
 * single location request whose fix is used only by the picture-wall link. It then loads the
 * user's own avatar from a cached png or from the server, and downloads the matched account's
 * avatar. The ok and cancel buttons call agreeMatch with 1 or 2, and agreeMatch finishes the
 * screen right after starting its request, so its result toast appears once the screen is closing.
 * The location request stops in onPause, and the client is destroyed in onDestroy.
 */
package cn.seltevel.bakevm.ui.ai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseActivity;
import cn.seltevel.bakevm.libInterface.LocationListener;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.ui.user.PicWallActivity;
import cn.seltevel.bakevm.util.FileUtil;
import cn.seltevel.bakevm.util.NetUtil;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements LocationListener.ViewUpgrade so fixes from the LocationListener built in afterCreate
 * land in onReceive.
 */
public class MatchResultActivity extends BaseActivity implements LocationListener.ViewUpgrade {
    /**
     * Read from the "const.extra.data" parcelable extra. Every later request and the picture-wall
     * link use its guid.
     */
    Account matchAccount;
    List<Friend> mFriendList;
    public static final String TAG = "MatchResultActivity";
    AMapLocationClient mLocationClient = null;
    AMapLocationListener myListener;
    LatLng mLatLng;
    ImageView head1;
    ImageView head2;
    TextView topic;
    /**
     * Topic text read from the "const.extra.string" extra and shown in topic.
     */
    String tittle;
    /**
     * Used as the Glide context inside the observers, where this refers to the observer instead of
     * the activity.
     */
    Context mContext = this;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_match_result;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        try {
            mLocationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        myListener = new LocationListener(this);
        //设置定位监听
        // If the constructor above threw, the screen goes without a fix.
        if (mLocationClient != null) {
            mLocationClient.setLocationListener(myListener);
        }

        // Required, because the matched avatar download at the end of afterCreate calls getGuid on
        // it straight away.
        matchAccount = getIntent().getParcelableExtra("const.extra.data");


        tittle = getIntent().getStringExtra("const.extra.string");
        mFriendList = FriendManager.getInstance().getList();
        head1 = findViewById(R.id.head_1);
        // Tapping the matched account's avatar (head1) opens its picture wall.
        head1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goToPicWallActivity();
            }
        });
        head2 = findViewById(R.id.head_2);
        topic = findViewById(R.id.topic);
        final View.OnClickListener agree = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                agreeMatch(1);
            }
        };
        // Rejecting sends enabled 2 and leaves the screen.
        final View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                agreeMatch(2);
                onBackPressed();
            }
        };

        findViewById(R.id.ok).setOnClickListener(agree);
        findViewById(R.id.cancel).setOnClickListener(cancel);
        topic.setText(tittle);
        getLocation();
        File headIconFile;
        try {
            // The own avatar is cached at <external cache dir>/<guid>.png. getExternalCacheDir can
            // return null when external storage is unavailable, and any throw falls back to the
            // internal cache dir with the same file name.
            headIconFile = new File(App.get().getExternalCacheDir().getAbsolutePath()
                    + File.separator + String.valueOf(UserManager.getInstance().getLoginEntity().getGuid()) + ".png");
        } catch (Throwable e) {
            Log.e(TAG, "save: ", e);
            headIconFile = new File(App.get().getCacheDir().getAbsolutePath()
                    + File.separator + String.valueOf(UserManager.getInstance().getLoginEntity().getGuid()) + ".png");
        }
        if (headIconFile.exists()) {
            // The cached file is loaded with both Glide caches off, so a file rewritten at the
            // same path is read fresh.
            Glide.with(MatchResultActivity.this)
                    .load(headIconFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(new RequestListener<File, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                            head2.setImageResource(R.drawable.logo_default);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets the SimpleTarget below receive the drawable.
                            return false;
                        }
                    })
                    .error(R.drawable.logo_default)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            head2.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                        }
                    });
        } else
            ServiceBuilder.getFileService().nDownloadHead(UserManager.getInstance().getLoginEntity().getGuid(), "user.png")
                    .compose(RxUtil.ioToMain())
                    .subscribe(new NetworkObserver<String>(MatchResultActivity.this) {
                        @Override
                        public void onNext(String fileMsg) {
                            if (!fileMsg.isEmpty()) {

                                byte[] bytes = NetUtil.hexStringToBytes(fileMsg);
                                Glide.with(mContext)
                                        .load(FileUtil.createFileWithByte(bytes, String.valueOf(UserManager.getInstance().getLoginEntity().getGuid())))
                                        .listener(new RequestListener<File, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                head2.setImageResource(R.drawable.logo_default);
                                                return true;
                                            }

                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                return false;
                                            }
                                        })
                                        .error(R.drawable.logo_default)
                                        .into(new SimpleTarget<GlideDrawable>() {
                                            @Override
                                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {

                                                head2.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                            }
                                        });
                            } else head2.setImageResource(R.drawable.logo_default);
                        }

                    }.wrapInstance());

        // The matched account's avatar is always downloaded, with no local check, and goes into
        // head1 using the same hex-to-file steps.
        ServiceBuilder.getFileService().nDownloadHead(matchAccount.getGuid(), "user.png")
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<String>(MatchResultActivity.this) {
                    @Override
                    public void onNext(String fileMsg) {
                        if (!fileMsg.isEmpty()) {
                            byte[] bytes = NetUtil.hexStringToBytes(fileMsg);
                            Glide.with(mContext)
                                    .load(FileUtil.createFileWithByte(bytes, String.valueOf(matchAccount.getGuid())))
                                    .listener(new RequestListener<File, GlideDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                            head1.setImageResource(R.drawable.logo_default);
                                            return true;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .error(R.drawable.logo_default)
                                    .into(new SimpleTarget<GlideDrawable>() {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {

                                            head1.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                        }
                                    });
                        } else head1.setImageResource(R.drawable.logo_default);
                    }

                }.wrapInstance());
    }

    private void goToPicWallActivity() {
        final Intent intent = new Intent(this, PicWallActivity.class);
        // mLatLng is still null if no fix has arrived yet when the avatar is tapped.
        intent.putExtra("const.extra.data", matchAccount.getGuid());
        intent.putExtra("const.extra.data.location", mLatLng);
        startActivity(intent);
    }

    /**
     * Posts GoodsID as the matched guid and enabled as 1 or 2.
     */
    private void agreeMatch(final int enabled) {
        final Map<String, Object> map = new HashMap<>();
        map.put("GoodsID", matchAccount.getGuid());
        // enabled 1 accepts and 2 rejects; only acceptance reports the server's answer to the user,
        // while a failed request is reported either way.
        map.put("enabled", enabled);
        ServiceBuilder.getService().matchInDirect(UserManager.getInstance().getLoginEntity().getSession(), map)
                .compose(RxUtil.ioToMain())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(final String s) throws Exception {
                        Log.d(TAG, s);
                        if (enabled == 1) {
                            // Success means the reply text contains "Result" anywhere.
                            if (s.contains("Result"))
                                Toast.makeText(MatchResultActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(MatchResultActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        Log.e(TAG, "agreeMatch: ", throwable);
                        Toast.makeText(MatchResultActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
        // Runs as soon as the request is subscribed, without waiting for the reply.
        finish();
    }

    @Override
    public void onReceive(final LatLng location) {
        // Only stores the fix; this screen uploads nothing with it.
        mLatLng = location;
    }


    public void getLocation() {
        // Guards the case where the constructor in afterCreate threw.
        if (mLocationClient == null) return;
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    private void releaseLocation() {
        if (mLocationClient == null) return;
        // Detaches this activity's listener before stopping the client.
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stopLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseLocation();
    }

    @Override
    protected void onDestroy() {
        // The stopped client is released with the screen.
        if (mLocationClient != null) mLocationClient.onDestroy();
        super.onDestroy();
    }
}
