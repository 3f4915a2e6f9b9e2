/*
 * Shows nearby users in a scrolling barrage view and shows barrage broadcasts in a message list.
 * On creation it registers a broadcast receiver, wires the refresh and filter buttons, loads the
 * followed accounts saved under key "collection" and starts the permission-then-location flow. A
 * one-shot AMap fix arrives in onReceive, which uploads the position, queries nearby players and
 * releases the location client. The query result passes through self, followed, sex and age
 * filters, then goes to AccountManager and the barrage view. handleActivityResult appends a newly
 * followed account to the same list, so the next query leaves it out.
 */
package cn.seltevel.bakevm.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseFragment;
import cn.seltevel.bakevm.libInterface.LocationListener;
import cn.seltevel.bakevm.listener.NoMoreClickListener;
import cn.seltevel.bakevm.manager.AccountManager;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.ui.adapter.MessageAdapter;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.RxUtil;
import cn.seltevel.bakevm.view.FilterPopWin;
import cn.seltevel.bakevm.view.MYBarrageView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the location callback target through LocationListener and as the click handler for the
 * filter button; the refresh button has its own listener.
 */
public class RecommendFragment extends BaseFragment implements LocationListener.ViewUpgrade, View.OnClickListener {

    private static final String TAG = "RecommendFragment";
    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult, so both must
     * use this one value.
     */
    private static final int MY_PERMISSIONS_REQUEST = 2;
    RecyclerView mRecyclerview;
    MYBarrageView myBarrageView;
    TextView tv_refresh, tv_filter;
    /**
     * Backs MessageAdapter and stays null until afterCreate builds the views, which is why the
     * receiver checks it before adding.
     */
    List<String> messageList;
    MessageAdapter messageAdapter;
    FilterPopWin popWin;
    WindowManager.LayoutParams params;
    List<Integer> mArroundList;
    //定位
    public AMapLocationClient mLocationClient = null;
    /**
     * Kept in a field so releaseLocation can unregister the same instance that getLocation
     * registered.
     */
    public AMapLocationListener myListener;
    /**
     * Last received fix; while it is null, a refresh restarts the location flow instead of
     * querying.
     */
    LatLng mLatLng;
    /**
     * Opened on a file named after the logged-in user's guid, so each user keeps a separate
     * followed list.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Followed accounts, read by the followed filter in getAroundPlayer and extended by
     * handleActivityResult.
     */
    List<Account> mCollectList ;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recommend;
    }

    public static Fragment newInstance(int i) {
        return null;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

        // The receiver is registered before the early return below, so it stays paired with the
        // unconditional unregister in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CHAT_MESSAGE");
        filter.addAction("BARRAGE_MESSAGE");
        filter.addAction("BARRAGE_MESSAGE_MATCH");
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        ContextCompat.registerReceiver(getActivity(), mTipReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // Returning here leaves the views, the preferences and mCollectList unset, and no location
        // is requested.
        if (getView() == null) return;

        //弹幕消息
        messageList = new CopyOnWriteArrayList<>();
        mRecyclerview = getView().findViewById(R.id.message_list);
        messageAdapter = new MessageAdapter(getContext(), messageList);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerview.setAdapter(messageAdapter);
        myBarrageView = getView().findViewById(R.id.myBarrageView);


        tv_refresh = getView().findViewById(R.id.tv_refresh);

        tv_refresh.setOnClickListener(new NoMoreClickListener() {
            @Override
            public void OnMoreErrorClick() {
                Toast.makeText(getContext(),"3秒内请勿多次刷新",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnMoreClick(View v) {
                super.OnMoreClick(v);
                // A refresh with no fix yet reruns the permission check, which leads to
                // getLocation; with a fix it queries again at the stored position.
                if (mLatLng == null) {
                    checkPermission();
                } else {
                    getAroundPlayer(mLatLng);
                }
            }
        });

        tv_filter = getView().findViewById(R.id.tv_filter);

        tv_filter.setOnClickListener(this);

        sp = getActivity().getSharedPreferences(String.valueOf(UserManager.getInstance().getLoginEntity().getGuid()), Context.MODE_PRIVATE);
        editor = sp.edit();
        // getDataList returns an empty list when the key is absent, so a first run starts with no
        // followed accounts.
        mCollectList = getDataList(sp, "collection");



        if (mCollectList==null) {
            mCollectList=new ArrayList<>();

        }

        // Location is requested once at creation; later requests come only from refresh or from a
        // granted permission.
        checkPermission();

    }

    private void checkPermission() {

        // Below API 23 the permission is granted at install time, so location starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The explanation dialog has only an OK button, so if it is dismissed another way, no
            // request is sent and no location is fetched.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                //当API大于等于23的时候 先判断是否获取了定位权限 没有就去获取
                new AlertDialog.Builder(getActivity())
                        .setMessage("需要获取您的地理位置信息，为您推荐附近的用户")
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //申请权限
                                String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
                                // The request code has to equal MY_PERMISSIONS_REQUEST, or
                                // onRequestPermissionsResult will ignore the answer.
                                requestPermissions(permission, MY_PERMISSIONS_REQUEST);
                            }
                        }).show();
            } else {
                getLocation();
            }

        } else {
            getLocation();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == MY_PERMISSIONS_REQUEST) {

            // An empty grantResults, which means the request was cancelled, counts as refused.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "获取位置权限失败，将无法获取附近推荐用户，请手动开启", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "获取位置权限成功", Toast.LENGTH_LONG).show();
                getLocation();
            }
        }
    }

    //广播接受者和生命周期相同
    BroadcastReceiver mTipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("ACTION_CHAT_MESSAGE")) {

            }
            //弹幕信息接收
            if (intent.getAction().equals("BARRAGE_MESSAGE")) {
                String str = intent.getStringExtra("const.extra.data");
                // A null list means afterCreate returned before the adapter was built, so the
                // message is dropped.
                if (messageList != null) {
                    messageAdapter.add(str);
                    mRecyclerview.smoothScrollToPosition(messageAdapter.getItemCount());
                }
            }

            if (intent.getAction().equals("BARRAGE_MESSAGE_MATCH")) {

                if (messageList != null) {
                    // Match messages use a different extra key from plain barrage messages but go
                    // into the same list.
                    String str = intent.getStringExtra("const.extra.data.match");
                    messageAdapter.add(str);
                }

                mRecyclerview.smoothScrollToPosition(messageAdapter.getItemCount());

            }

        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registration made at the start of afterCreate.
        getActivity().unregisterReceiver(mTipReceiver);
        // The client is null if getLocation never ran, for example while the permission was still
        // refused.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }


    //定位
    @Override
    public void onReceive(LatLng latLng) {
        // Stored so later refreshes reuse this position without a new fix.
        mLatLng = latLng;
        Log.d(TAG, "onReceive() called with: latLng = [" + latLng + "]");
        // Uploads the position, queries nearby players, hands the fix to the barrage view, then
        // releases the client because only one fix is wanted.
        setAccount(latLng);

        getAroundPlayer(latLng);

        myBarrageView.setLatLng(mLatLng);
        releaseLocation();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing detaches the listener and stops a pending request, so no fix is delivered while
        // paused.
        releaseLocation();
    }

    /**
     * Reads the JSON string stored under the key and parses it as a list of Account; with no
     * stored value it returns a new empty list.
     */
    public <T> List<T> getDataList(SharedPreferences sp, String key) {
        List<T> list = new ArrayList<>();
        String dataJson = sp.getString(key, null);
        if (dataJson == null) {
            return list;
        }
        list = App.get().getGson().fromJson(dataJson, new TypeToken<List<Account>>() {
        }.getType());
        return list;
    }

    private void getAroundPlayer(LatLng latLng) {

        // Guards against being called before any fix has arrived.
        if (latLng == null) return;

        Map<String, Object> param = new HashMap<>();

        param.put("latitude", latLng.latitude);
        param.put("longitude", latLng.longitude);

        ServiceBuilder.getService()
                .getAroundPlayer(UserManager.getInstance().getLoginEntity().getSession(), param)
                .flatMap(new Function<String, ObservableSource<Account>>() {
                    @Override
                    public ObservableSource<Account> apply(String s) throws Exception {
                        try {

                            // Each response is parsed as a ResultEntity; a non-null result is
                            // split into one emission per Account, and a null result becomes an
                            // error carrying the server's error text, which ends in onError.
                            ResultEntity<List<Account>> parser = App.get().getGson().fromJson(s, new TypeToken<ResultEntity<List<Account>>>() {
                            }.getType());

                            if (parser.getResult() != null) {
                                return Observable.fromIterable(parser.getResult());
                            }

                            return Observable.error(new Exception(parser.getError()));

                        } catch (Exception e) {
                            // Parsing exceptions are rethrown, so they also reach onError as a
                            // network error toast.
                            throw e;
                        }
                    }
                })
                .filter(new Predicate<Account>() {
                    @Override
                    public boolean test(Account account) throws Exception {
                        //过滤自己
                        return account.getGuid() != UserManager.getInstance().getLoginEntity().getGuid();
                    }
                })
                .filter(new Predicate<Account>() {
                    @Override
                    public boolean test(Account account) throws Exception {
                        //过滤已关注
                        if (mCollectList != null) {
                            // A linear scan over the followed list; any account with a matching
                            // guid is left out.
                            for (Account followed : mCollectList) {
                                if (account.getGuid() == followed.getGuid()) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                })
                .filter(new Predicate<Account>() {
                    @Override
                    public boolean test(Account account) throws Exception {
                        //过滤性别

                        int sex = SpUtil.findInt(Const.Sp.Sex_Setting);
                        // The setting is read again for each account: 1 keeps accounts whose isSex
                        // is false, 2 keeps those whose isSex is true, and 3 or any other value
                        // keeps all.
                        switch (sex) {

                            case 1:
                                return !account.isSex();
                            case 2:
                                return account.isSex();
                            case 3:
                                return true;

                        }
                        return true;
                    }
                })
                .filter(new Predicate<Account>() {
                    @Override
                    public boolean test(Account account) throws Exception {
                        //过滤年龄

                        int age_set = SpUtil.findInt(Const.Sp.Age_Setting);

                        GregorianCalendar now = new GregorianCalendar();
                        // Age is counted from the year only, taken from the first four characters
                        // of the birthday. For example, with a current year of 2024 and a birthday
                        // starting "1990", age is 34. An account whose birthday is missing or does
                        // not start with four digits has no age and is left out alone.
                        if (account.getBirthday() == null || !account.getBirthday().matches("\\d{4}.*")) {
                            return false;
                        }
                        // Year difference only, so an account born late in the year is counted a
                        // year older until its birthday.
                        int age = now.get(Calendar.YEAR) - Integer.valueOf(account.getBirthday().substring(0, 4));

                        int min = SpUtil.findInt(Const.Sp.Age_Min, 0);
                        int max = SpUtil.findInt(Const.Sp.Age_Max, 100);
                        // Both bounds are exclusive: with min 18 and max 30, ages 19 through 29
                        // pass, and 18 and 30 are dropped.
                        return age > min && age < max;
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Account>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Handed to addDisposable so the request can be disposed with the
                        // fragment.
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(List<Account> accounts) {
                        Log.d(TAG, "onSuccess() called with: value = [" + accounts + "]");

                        AccountManager.getInstance().setList(accounts);
                        // Stopped before new items are set, so an empty result leaves the barrage
                        // stopped with no items started.
                        myBarrageView.stop();

                        if (!accounts.isEmpty()) {
                            myBarrageView.initDanmuItemViews(accounts);
                            // Starting is posted to the view's queue so it runs after the new item
                            // views have been initialised.
                            myBarrageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    myBarrageView.start();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    public void getLocation() {

        // High accuracy with a single fix; the client stops itself after one result, and
        // releaseLocation also stops it.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setOnceLocation(true);


        // The client of an earlier request is destroyed before it is replaced.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        // Constructing the client can throw, and the exception is only printed.
        try {
            //初始化定位
            mLocationClient = new AMapLocationClient(getContext().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设置定位回调监听
        myListener = new LocationListener(this);
        mLocationClient.setLocationListener(myListener);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mOption);
        mLocationClient.startLocation();

    }

    private void releaseLocation() {
        // Nothing to release if no client was ever created.
        if (mLocationClient == null) return;
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stopLocation();
    }

    private void setAccount(LatLng latLng) {

        // Sends the current position to the server; the response is ignored and failures are only
        // logged.
        Map<String, Object> param = new HashMap<>();
        param.put("latitude", latLng.latitude);
        param.put("longitude", latLng.longitude);


        ServiceBuilder.getService()
                .setAccount(UserManager.getInstance().getLoginEntity().getGuid(), UserManager.getInstance().getLoginEntity().getSession(), param)
                .compose(RxUtil.ioToMain())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "setAccount: ", throwable);
                    }
                });
    }


    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        // The followed account's id defaults to 0 when the extra is missing.
        int id = data.getIntExtra("id", 0);

        //已经是好友不能关注
        if (FriendManager.getInstance().getList() != null) {
            for (Friend friend : FriendManager.getInstance().getList()) {
                if (friend.getAccountID() == id || friend.getGoodsID() == id) {
                    if (friend.getEnabled() == 1) {
                        Toast.makeText(getContext(), "你们已经是好友了，无法关注", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }


        // An account already followed is ignored silently, so duplicates never enter the list.
        if (mCollectList != null) {
            for (Account followed : mCollectList) {
                if (followed.getGuid() == id) {

                    return;
                }
            }
        }


        Account friInfo = data.getParcelableExtra("friInfo");

        // The guid is overwritten with the id, so later guid comparisons in the filters and in
        // this method match it.
        friInfo.setGuid(id);
        mCollectList.add(friInfo);

        // Persisting the whole list lets getDataList restore it on the next creation.
        setDataList("collection", mCollectList);

    }

    public <T> void setDataList(String key, List<T> list) {

        // A null or empty list is not written and shows no toast.
        if (list == null || list.size() <= 0) {
            return;
        }
        String dataJson = App.get().getGson().toJson(list);

        editor.putString(key, "");
        editor.putString(key, dataJson);
        // commit writes synchronously on the calling thread before the success toast is shown.
        editor.commit();
        Toast.makeText(getContext(), "关注成功！", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_filter) {
            showFilterPopWin();
        }
    }

    private void showFilterPopWin() {

        // Created on first use and reused, so its state survives between openings.
        if (popWin == null) {
            popWin = new FilterPopWin(getContext());
        }
        // Guards against showing the same popup twice.
        if (!popWin.isShowing()) {
            //设置屏幕透明度
            popWin.showAtLocation((View) getView().findViewById(R.id.bg), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            params = getActivity().getWindow().getAttributes();
            // Dims the activity window to 0.7 while the popup is open.
            params.alpha = 0.7f;
            getActivity().getWindow().setAttributes(params);

            //popupWindow隐藏时恢复屏幕正常透明度
            popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Restores full opacity whenever the popup closes, however it was closed.
                    params = getActivity().getWindow().getAttributes();
                    params.alpha = 1f;
                    getActivity().getWindow().setAttributes(params);

                    // A result of 1 triggers the refresh button's listener, and the filters read
                    // their settings on each run, so the query is redone with the new settings.
                    if (popWin.getResult()==1) {
                        tv_refresh.performClick();
                    }

                }
            });
        }
    }

}
