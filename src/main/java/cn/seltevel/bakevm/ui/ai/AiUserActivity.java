/*
 * Shows the logged-in user a list of nearby accounts as recommendations and lets them follow an
 * account, report one, or open its picture wall. On create it loads the followed list from a
 * SharedPreferences file named after the user's guid, sets up the RecyclerView and starts a single
 * high-accuracy location request. When LocationListener delivers a fix to onReceive, the position
 * is uploaded through setAccount and used to fetch nearby players. Those players pass four filters
 * (self, already followed, sex setting, age setting) and are then shown in the list, or the empty
 * view is shown if none remain. The location request is stopped in onPause.
 */
package cn.seltevel.bakevm.ui.ai;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.libInterface.LocationListener;
import cn.seltevel.bakevm.manager.AccountManager;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.AIInfo;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.pojo.ResultEntity;
import cn.seltevel.bakevm.ui.adapter.LineDecoration;
import cn.seltevel.bakevm.ui.adapter.UserConnectAiAdapter;
import cn.seltevel.bakevm.ui.user.PicWallActivity;
import cn.seltevel.bakevm.ui.user.ReportActivity;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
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

/**
 * Implements LocationListener.ViewUpgrade so the LocationListener built in afterCreate can hand
 * each fix back through onReceive.
 */
public class AiUserActivity extends ToolbarActivity implements LocationListener.ViewUpgrade {
    private static final String TAG = "AiUserActivity";
    /**
     * Stays null if the AMapLocationClient constructor throws in afterCreate.
     */
    public AMapLocationClient mLocationClient = null;
    /**
     * Last fix received. It is set before any list exists, because the list is only built after
     * onReceive, so the adapter and the picture-wall intent always get a value.
     */
    LatLng mLatLng;
    LinearLayoutManager linearLayoutManager;
    RecyclerView mRecyclerView;
    AIInfo mAIInfo;
    UserConnectAiAdapter aiAdapter;
    public AMapLocationListener myListener;
    /**
     * Preferences file named after the logged-in guid, so each account keeps its own followed
     * list.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private View popView;
    /**
     * Accounts the user has followed, persisted as JSON under the key "collection". The nearby
     * filter reads it to hide these accounts, and the follow click reads it to skip duplicates
     * before appending.
     */
    List<Account> mCollectList;

    List<Integer> mArroundList;

    @Override
    protected int getContentID() {
        return R.layout.activity_ai_user;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        super.showToolbar();
        setTitle("推荐");
        // Needs a logged-in entity, because its guid names the preferences file that holds this
        // user's followed list.
        sp = this.getSharedPreferences(String.valueOf(UserManager.getInstance().getLoginEntity().getGuid()), MODE_PRIVATE);
        editor = sp.edit();
        mCollectList = getDataList(sp, "collection");
        // getDataList returns an empty list for a missing key, but Gson can still parse a stored
        // value to null, so the list is replaced with a fresh one here.
        if (mCollectList == null) mCollectList = new ArrayList<>();
        linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.addItemDecoration(new LineDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setLayoutManager(linearLayoutManager);
        try {
            mLocationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fixes from the location client reach this activity's onReceive through this wrapper.
        myListener = new LocationListener(this);
        //设置定位监听
        mLocationClient.setLocationListener(myListener);

        // Inflated once and reused by every long press; getPopWindow rebinds its button listeners
        // each time it shows.
        popView = getLayoutInflater().inflate(R.layout.pop_window_collect, null);
        // Everything after this, the upload and the nearby list, is driven by the fix arriving in
        // onReceive.
        getLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the single request and detaches the listener whenever the screen leaves the
        // foreground.
        releaseLocation();
    }

    @Override
    protected void onDestroy() {
        // The stopped client is released with the screen.
        mLocationClient.onDestroy();
        super.onDestroy();
    }


    @Override
    public void onReceive(LatLng location) {
        // Stored before the network calls so setList and the picture-wall intent can read it
        // later.
        mLatLng = location;
        Log.d(TAG, "onReceive() called with: latLng = [" + location + "]");
        // The upload and the nearby fetch are independent requests, and neither waits for the
        // other.
        setAccount(location);
        getAroundPlayer(location);
    }


    /**
     * Sends the position with the session, parses the JSON reply into a list of Account and emits
     * each entry, then applies the filters in order. toList gathers the accounts that remain into
     * one list, which reaches the observer on the main thread; the network work runs on the io
     * scheduler.
     */
    private void getAroundPlayer(final LatLng location) {
        final Map<String, Object> map = new HashMap<>();
        map.put("latitude", location.latitude);
        map.put("longitude", location.longitude);
        ServiceBuilder.getService().getAroundPlayer(UserManager.getInstance().getLoginEntity().getSession(), map)
                .flatMap(new Function<String, ObservableSource<Account>>() {
                    @Override
                    public ObservableSource<Account> apply(final String s) throws Exception {
                        try {
                            ResultEntity ans = App.get().getGson().fromJson(s, new TypeToken<ResultEntity<List<Account>>>() {
                            }.getType());
                            // A null result becomes an error carrying the server's error text,
                            // which ends the stream in onError.
                            if (ans.getResult() != null) {
                                return Observable.fromIterable((List<Account>) ans.getResult());
                            } else {
                                return Observable.error(new Exception(ans.getError()));
                            }
                        } catch (Exception e) {
                           throw e;
                        }
                    }
                }).filter(new Predicate<Account>() {
            @Override
            public boolean test(final Account account) throws Exception {
                // Drops the logged-in user's own account from the recommendations.
                return account.getGuid() != UserManager.getInstance().getLoginEntity().getGuid();
            }
        }).filter(new Predicate<Account>() {
            @Override
            public boolean test(final Account account) throws Exception {
                // Drops accounts already followed; this is a linear scan of mCollectList for each
                // incoming account.
                if (mCollectList != null)
                    for (final Account acc : mCollectList) {
                        if (account.getGuid() == acc.getGuid()) return false;
                    }
                return true;
            }
        }).filter(new Predicate<Account>() {
            @Override
            public boolean test(final Account account) throws Exception {
                // Sex_Setting 1 keeps accounts whose isSex() is false, 2 keeps those where it is
                // true, and any other value keeps all.
                final int setting = SpUtil.findInt(Const.Sp.Sex_Setting);
                switch (setting) {
                    case 1:
                        return !account.isSex();
                    case 2:
                        return account.isSex();
                    default:
                        return true;
                }
            }
        }).filter(new Predicate<Account>() {
            @Override
            public boolean test(final Account account) throws Exception {
                final int ageLimit = SpUtil.findInt(Const.Sp.Age_Setting);
                final GregorianCalendar now = new GregorianCalendar();
                // Age is the current year minus the first four characters of the birthday,
                // ignoring month and day; birthday 1990-08-01 in 2024 gives 34 all year. An
                // account whose birthday is not in that form has no age to compare or show, so it
                // is left out.
                if (account.getBirthday() == null || !account.getBirthday().matches("\\d{4}-\\d+-\\d+")) return false;
                final int age = now.get(Calendar.YEAR) - Integer.valueOf(account.getBirthday().substring(0, 4));
                // Age_Setting buckets: -1 is a custom range that excludes both ends, 0 keeps every
                // age, 1 is under 25, 2 is 25 to 34, 3 is 35 to 50 inclusive, and 4 is over 50.
                // Only accounts with a well-formed birthday reach this switch.
                switch (ageLimit) {
                    case -1:
                        // Both bounds are exclusive. With Age_Min 20 and Age_Max 30, ages 21 to 29
                        // pass, while 20 and 30 are dropped.
                        return age > SpUtil.findInt(Const.Sp.Age_Min) && age < SpUtil.findInt(Const.Sp.Age_Max);
                    case 0:
                        return true;
                    case 1:
                        return age < 25;
                    case 2:
                        return age >= 25 && age < 35;
                    case 3:
                        return age >= 35 && age <= 50;
                    case 4:
                        return age > 50;
                    default:
                        return true;
                }
            }
        }).toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Account>>() {
                    @Override
                    public void onSubscribe(final Disposable d) {
                        // Registers the subscription with the base activity.
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(final List<Account> value) {
                        Log.d(TAG, "onSuccess() called with: value = [" + value + "]");
                        // Shares the filtered list through AccountManager before display.
                        AccountManager.getInstance().setList(value);
                        // An empty list hides the RecyclerView and shows the empty view; otherwise
                        // a new adapter is built for this result.
                        if (value.isEmpty()) {
                            setEmptyView();
                        } else {
                            setList(value);
                        }
                    }


                    // Errors, including a null server result, are shown as a toast.
                    @Override
                    public void onError(final Throwable e) {
                        Toast.makeText(AiUserActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void setEmptyView() {
        // INVISIBLE keeps the list's layout space while the empty view is shown.
        mRecyclerView.setVisibility(View.INVISIBLE);
        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
    }

    private void setList(final List<Account> data) {
        // A new adapter is built on every call, and each listener closes over data, so position
        // indexes that list. Three listeners are passed: a click that follows, a long click that
        // opens the popup, and a click that opens the picture wall.
        aiAdapter = new UserConnectAiAdapter(this, data, mLatLng, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // An enabled friend record (enabled == 1) that names this account on
                        // either side stops the follow with a toast.
                        if (FriendManager.getInstance().getList() != null) {
                            for (final Friend friend : FriendManager.getInstance().getList()) {
                                if ((friend.getAccountID() == data.get(position).getGuid() ||
                                        friend.getGoodsID() == data.get(position).getGuid())
                                        && friend.getEnabled() == 1) {
                                    Toast.makeText(AiUserActivity.this, "你们已经是好友了，无法关注", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        if (mCollectList != null) {
                            for (final Account account : mCollectList) {
                                // Following an account that is already in the list returns
                                // silently, so the stored list never holds the same guid twice.
                                if (account.getGuid() == data.get(position).getGuid()) return;
                            }
                        }
                        // Appends the account, rewrites the whole list as JSON, then removes the
                        // row from the adapter.
                        mCollectList.add(data.get(position));
                        setDataList("collection", mCollectList);
                        if (aiAdapter != null) aiAdapter.delete(position);
                    }
                }, new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Returning true consumes the long press so the normal click does not also
                        // fire.
                        getPopWindow(popView, position);
                        return true;
                    }
                },
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        final Intent intent = new Intent(AiUserActivity.this, PicWallActivity.class);
                        // Passes the account guid and the last fix to the picture-wall screen.
                        intent.putExtra("const.extra.data", data.get(position).getGuid());
                        intent.putExtra("const.extra.data.location", mLatLng);
                        startActivity(intent);
                    }
                }
        );
        mRecyclerView.setAdapter(aiAdapter);
    }

    private void swapListToTop(int position) {
        // Broadcasts the position with a custom action string for whatever receiver is registered
        // for it.
        Intent intent = new Intent("action.action.show.action");
        intent.putExtra("const.extra.int", position);
        sendBroadcast(intent);
    }

    public void getLocation() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Single-fix high-accuracy mode: the client reports one location and then stops by itself.
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    private void releaseLocation() {
        // Detaches this activity's listener before stopping the client.
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stopLocation();
    }

    /*后台更新数据*/
    private void setAccount(final LatLng location) {
        // Uploads the fix keyed by guid and session. A successful reply is ignored and failures
        // are only printed.
        final Map<String, Object> map = new HashMap<>();
        map.put("latitude", location.latitude);
        map.put("longitude", location.longitude);
        ServiceBuilder.getService().setAccount(UserManager.getInstance().getLoginEntity().getGuid(),
                UserManager.getInstance().getLoginEntity().getSession(), map)
                .compose(RxUtil.ioToMain())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });

    }

    public <T> void setDataList(String tag, List<T> dataList) {
        // A null or empty list is never written, so the stored value is left untouched in that
        // case.
        if (null == dataList || dataList.size() <= 0)
            return;
        Gson gson = App.get().getGson();
//        转换成json数据，再保存
        String strJson = gson.toJson(dataList);
        editor.putString(tag, "");
        editor.putString(tag, strJson);
        // commit writes synchronously on the calling thread, which is the main thread for the
        // follow click.
        editor.commit();
    }

    public <T> List<T> getDataList(SharedPreferences settings, String tag) {
        final List<T> datalist = new ArrayList<>();
        // A missing key yields a new empty list; otherwise the stored JSON is parsed as a list of
        // Account.
        final String strJson = settings.getString(tag, null);
        if (null == strJson) {
            return datalist;
        }
        final Gson gson = App.get().getGson();
        return gson.fromJson(strJson, new TypeToken<List<Account>>() {
        }.getType());
    }

    public PopupWindow getPopWindow(final View v, final int position) {
        // The popup is focusable, full width and as tall as its content.
        final PopupWindow popupWindow = new PopupWindow(v, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);//设置动画
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity window to 0.6 alpha while the popup is up; the dismiss listener
        // restores it to 1.
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);

        // A background drawable is set so that outside touches dismiss the popup on older platform
        // versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        // Anchored to the bottom centre of the root view of the screen.
        popupWindow.showAtLocation((View) findViewById(R.id.ai_user_rootview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        // Rebound on each show because popView is shared, so the handler dismisses the popup
        // instance created by this call.
        popView.findViewById(R.id.collect_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popupWindow.dismiss();
                final Intent intent = new Intent(AiUserActivity.this, ReportActivity.class);
                startActivity(intent);
            }
        });

        popView.findViewById(R.id.collect_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow()
                        .getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        return popupWindow;
    }
}
