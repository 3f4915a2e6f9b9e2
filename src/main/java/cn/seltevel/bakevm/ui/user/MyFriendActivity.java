/*
 * Shows the signed-in user's friends and pending friend requests, both taken from one server call
 * in getFriendList. Entries with enabled 1 become the friend list. Qualifying entries with enabled
 * 0 are collected into mApplyFriendList as a side effect of the stream's filter, then shown in a
 * popup where each can be accepted or rejected. The first AMap location fix arrives through
 * LocationListener in onReceive; it is stored in mLatLng, handed to the adapter and sent along to
 * the chat and picture screens, after which location updates stop. Long presses open a bottom
 * popup to report or delete a friend, and an ACTION_CHAT_MESSAGE broadcast rebinds every friend
 * row.
 */
package cn.seltevel.bakevm.ui.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.iinterface.ApplyList;
import cn.seltevel.bakevm.libInterface.LocationListener;
import cn.seltevel.bakevm.listener.RecyclerLongClickListener;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.ui.adapter.ApplyFriendAdapter;
import cn.seltevel.bakevm.ui.adapter.LineDecoration;
import cn.seltevel.bakevm.ui.adapter.UserFriendAdapter;
import cn.seltevel.bakevm.ui.chat.ChatActivity;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements LocationListener.ViewUpgrade so the LocationListener built in afterCreate can deliver
 * fixes to onReceive.
 */
public class MyFriendActivity extends ToolbarActivity implements LocationListener.ViewUpgrade {

    private static final String TAG = "MyFriendActivity";

    LinearLayoutManager linearLayoutManager;
    /**
     * Stays null until a non-empty list of enabled friends loads; the broadcast receiver and the
     * delete button both check for null before using it.
     */
    List<Friend> mFriendList;
    /**
     * Appended to inside the filter, which runs on the io scheduler, and read in onSuccess on the
     * main thread once toList has finished.
     */
    List<Friend> mApplyFriendList;
    ApplyFriendAdapter mApplyAdapter;
    UserFriendAdapter mFriendAdapter;

    public AMapLocationClient mLocationClient = null;
    public AMapLocationListener myListener;
    private View popView, applyView;
    RecyclerView mRecyclerView;
    RecyclerView mApplyRecyclerView;
    /**
     * Starts at (0, 0), so any adapter or intent built before the first fix carries that origin.
     */
    LatLng mLatLng = new LatLng(0, 0);
    /**
     * Rebinds every friend row when a chat message broadcast arrives; with 5 friends it notifies
     * positions 0 to 4, and nothing happens before the list has loaded.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_CHAT_MESSAGE") && mFriendAdapter != null && mFriendList != null) {
                mFriendAdapter.notifyItemRangeChanged(0, mFriendList.size());
            }
        }
    };

    @Override
    protected int getContentID() {
        return R.layout.activity_my_friend;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("我的好友");
        mApplyFriendList = new ArrayList<>();
        linearLayoutManager = new LinearLayoutManager(this);
        // Placeholder adapter with no list; it is never attached to the RecyclerView, but it gives
        // onReceive an adapter to pass the location to before setList replaces it.
        mFriendAdapter = new UserFriendAdapter(this, null);
        mRecyclerView = findViewById(R.id.fri_recyclerview);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mRecyclerView.addItemDecoration(new LineDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setLayoutManager(linearLayoutManager);
        try {
            // If construction throws, mLocationClient stays null and the screen goes without a
            // location.
            mLocationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created even when the client is null, but in that case it is never registered and no fix
        // ever arrives.
        myListener = new LocationListener(this);
        //设置定位回调监听
        if (mLocationClient != null) {
            mLocationClient.setLocationListener(myListener);
        }
        //初始化popWindow界面
        popView = getLayoutInflater().inflate(R.layout.pop_window_friend, null);
        // Both popup layouts are inflated once and reused for every popup opened; the popup
        // methods re-bind their button listeners on each opening.
        applyView = getLayoutInflater().inflate(R.layout.pop_window_apply, null);

        findViewById(R.id.check_applylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplyPopWindow(applyView);
            }
        });

        // The request list lives inside applyView, so it is configured here once, before any
        // request popup can show it.
        mApplyRecyclerView = applyView.findViewById(R.id.apply_recyclerview);
        mApplyRecyclerView.addItemDecoration(new LineDecoration(this, LinearLayoutManager.VERTICAL));
        mApplyRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Location starts before the friend request; if the fix comes first, setList builds the
        // real adapter from mLatLng, otherwise onReceive passes the fix to the adapter already in
        // place.
        getLocation();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CHAT_MESSAGE");
        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(mReceiver, filter);
        getFriendList();

    }


    /**
     * Although getLocation asks for continuous updates, releaseLocation here unregisters the
     * listener and stops the client, so only the first fix is ever used.
     */
    @Override
    public void onReceive(LatLng latLng) {
        mLatLng = latLng;
        mFriendAdapter.setmLocation(latLng);
        Log.d(TAG, "onReceive() called with: latLng = [" + latLng + "]");
        releaseLocation();
    }

    private void getFriendList() {
        // The request is sent with an empty parameter map.
        HashMap<String, Object> data = new HashMap<>();

        ServiceBuilder
                .getService()
                .getFriend(UserManager.getInstance().getLoginEntity().getSession(), data)
                .flatMap(new Function<String, ObservableSource<Friend>>() {
                    // Parses the reply as a JSON array of Friend and emits each entry; a null
                    // parse result becomes an error and parse exceptions are rethrown, and both
                    // end in onError's toast.
                    @Override
                    public ObservableSource<Friend> apply(String s) throws Exception {
                        try {
                            List<Friend> returnValue = App.get().getGson().fromJson(s, new TypeToken<List<Friend>>() {
                            }.getType());
                            if (returnValue != null) {
                                return Observable.fromIterable(returnValue);
                            } else {
                                return Observable.error(new Exception());
                            }
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                })
                .filter(new Predicate<Friend>() {
                    @Override
                    public boolean test(Friend friend) throws Exception {
                        // Sorts entries three ways: enabled 1 is kept as a friend; enabled 0 whose
                        // accountID differs from the user's guid and that has a nickname goes to
                        // the request list and is dropped from the stream; anything else is
                        // dropped. For a user with guid 7, an enabled-0 entry with accountID 7 is
                        // discarded entirely.
                        if (friend.getEnabled() == 1) {
                            return true;
                        } else if (friend.getEnabled() == 0 && friend.getAccountID() != UserManager.getInstance().getLoginEntity().getGuid() && !TextUtils.isEmpty(friend.getNickname())) {
                            mApplyFriendList.add(friend);
                        }
                        return false;
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Friend>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Passes the subscription to addDisposable from the base activity.
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(List<Friend> value) {
                        Log.d(TAG, "onSuccess() called with: value = [" + value + "]");
                        // toList yields an empty list when no entry passes the filter;
                        // FriendManager is then left untouched and no adapter is attached.
                        if (!value.isEmpty()) {
                            mFriendList = value;
                            FriendManager.getInstance().setList(value);
                            setList(mFriendList);
                        }
                        // Requests are shown whether or not any friends loaded, and setApplyList
                        // opens their popup by itself.
                        if (mApplyFriendList != null && !mApplyFriendList.isEmpty()) {
                            setApplyList(mApplyFriendList);
                        }
                    }

                    // The screen keeps the empty placeholder list and says the list failed.
                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(MyFriendActivity.this, "获取好友列表失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Location is not restarted in any later lifecycle step, so if no fix has arrived by the
        // first onStop, the screen keeps (0, 0).
        releaseLocation();
    }

    /**
     * Continuous high-accuracy mode is requested, but onReceive stops the client after the first
     * fix; nothing happens if the client failed to construct.
     */
    public void getLocation() {
        if (mLocationClient == null) return;
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //持续定位
        mLocationOption.setOnceLocation(false);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    private void releaseLocation() {
        if (mLocationClient == null) return;
        //定位关闭
        mLocationClient.unRegisterLocationListener(myListener);
        // Runs both from onReceive and from onStop, so it can be called on a client that is
        // already stopped.
        mLocationClient.stopLocation();
    }

    /**
     * Builds a new adapter around the loaded list with three callbacks: a row click opens
     * ChatActivity, a long press opens the friend popup, and the third click opens
     * PicWallActivity.
     */
    private void setList(List<Friend> value) {
        mFriendAdapter = new UserFriendAdapter(this, value, mLatLng, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyFriendActivity.this, ChatActivity.class);
                // value is the same list that onSuccess stored in mFriendList, so position indexes
                // it directly.
                intent.putExtra("const.extra.data", value.get(position));
                intent.putExtra("position", position);
                intent.putExtra("LatLng", mLatLng);
                // onActivityResult ignores the request code and refreshes the whole list on
                // RESULT_OK.
                startActivityForResult(intent, 0);

            }
        }, new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                getPopWindow(popView, position);
                return true;
            }
        }, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent star = new Intent(MyFriendActivity.this, PicWallActivity.class);
                // Picks the other party's ID: when the record's accountID is the user's own guid
                // it sends goodsID, otherwise accountID. With guid 7, a record with accountID 7
                // and goodsID 12 sends 12, and a record with accountID 9 sends 9.
                star.putExtra("const.extra.data", value.get(position).getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()
                        ? value.get(position).getGoodsID() : value.get(position).getAccountID());
                star.putExtra("const.extra.data.location", mLatLng);
                startActivity(star);
            }
        });
        // A second long-press path through RecyclerLongClickListener opens the same friend popup;
        // its plain onClick does nothing.
        mFriendAdapter.setRecyclerLongClickListener(new RecyclerLongClickListener() {
            @Override
            public void onLongClick(View view, int position) {
                getPopWindow(popView, position);
            }

            @Override
            public void onClick(View view, int position) {

            }
        });
        mRecyclerView.setAdapter(mFriendAdapter);
    }

    private void setApplyList(List<Friend> value) {
        // Accept and reject each pass the request's guid and the clicked row's position; the
        // ApplyList finish callback is empty.
        mApplyAdapter = new ApplyFriendAdapter(this, value, mLatLng, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                agreeMatch(value.get(position).getGuid(), position);
            }
        }, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rejectMatch(value.get(position).getGuid(), position);
            }
        }, new ApplyList() {
            @Override
            public void finish() {
            }
        });
        // Opens the request popup straight away whenever a non-empty request list loads, unless
        // the user already has it open; the list replaces the empty view it may show.
        if (applyView.getParent() == null) {
            getApplyPopWindow(applyView);
        }
        // Shows the list and hides the empty view even when the popup was already open and showing
        // that empty view.
        mApplyRecyclerView.setVisibility(View.VISIBLE);
        applyView.findViewById(R.id.apply_empty_view).setVisibility(View.GONE);
        mApplyRecyclerView.setAdapter(mApplyAdapter);
    }

    /**
     * 拒绝好友申请
     */
    private void rejectMatch(int accountID, int position) {
        // Counts the reply as success only if it contains "Result"; any other reply leaves the row
        // in place and shows no message.
        ServiceBuilder.getService()
                .rejectMatch(UserManager.getInstance().getLoginEntity().getSession(), accountID)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(MyFriendActivity.this) {
                    @Override
                    public void onNext(String value) {
                        Log.e(TAG, "onNext: " + value);
                        if (value.contains("Result")) {
                            // Removes the row at the position captured when the reject button was
                            // clicked.
                            mApplyAdapter.delete(position);
                            Toast.makeText(MyFriendActivity.this, "已拒绝好友申请", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(MyFriendActivity.this, "拒绝好友申请失败", Toast.LENGTH_SHORT).show();
                    }
                }.wrapInstance());
    }

    private void agreeMatch(int accountID, int position) {
        Map<String, Object> map = new HashMap<>();
        // enabled 1 marks the request accepted, which matches the filter's test for a friend; the
        // accepted entry is only removed from the request list, and the friend list is not updated
        // here.
        map.put("enabled", 1);
        ServiceBuilder.getService()
                .agreeMatch(UserManager.getInstance().getLoginEntity().getSession(), accountID, map)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(MyFriendActivity.this) {
                    @Override
                    public void onNext(String value) {
                        Log.e(TAG, "onNext: " + value);
                        if (value.contains("Result")) {
                            mApplyAdapter.delete(position);
                            Toast.makeText(MyFriendActivity.this, " 已同意好友申请", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(MyFriendActivity.this, "同意好友申请失败", Toast.LENGTH_SHORT).show();
                    }
                }.wrapInstance());
    }

    /**
     * Each long press builds a new focusable popup around the shared popView; it dims the activity
     * window to 0.6 alpha and shows the popup at the bottom of friend_rootview. The buttons are
     * re-bound each time so they capture this popup and this position.
     */
    public PopupWindow getPopWindow(View v, final int position) {
        final PopupWindow popupWindow;
        popupWindow = new PopupWindow(v,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //点击窗体外部可关闭
        popupWindow.setOutsideTouchable(true);
        // 设置popWindow的显示和消失动画
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        //设置背景透明
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        // On older Android versions a PopupWindow only dismisses on an outside touch when it has a
        // background, so an empty drawable is set.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.showAtLocation((View) findViewById(R.id.friend_rootview),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        popView.findViewById(R.id.fri_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent star = new Intent(MyFriendActivity.this, ReportActivity.class);
                startActivity(star);

            }
        });

        popView.findViewById(R.id.fri_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mFriendList) {
                    // Looks up the friend by the long-pressed position and sends its guid to
                    // deleteFriend.
                    Friend friend = mFriendList.get(position);
                    deleteFriend(friend.getGuid(), position);
                    // When the list is null, the popup stays open and the click does nothing.
                    popupWindow.dismiss();
                }
            }
        });

        popView.findViewById(R.id.fri_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        //添加pop窗口关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // Every way of closing the popup, including an outside touch and the cancel button,
            // restores full window opacity here.
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        return popupWindow;
    }

    /**
     * Same dimming and bottom placement as the friend popup, but at half the display height; the
     * cancel button and dismiss listener are re-bound on every opening.
     */
    public PopupWindow getApplyPopWindow(View v) {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // On a 1920-pixel-tall display the popup is 960 pixels high.
        int height = wm.getDefaultDisplay().getHeight();

        final PopupWindow popupWindow;
        popupWindow = new PopupWindow(v,
                ViewGroup.LayoutParams.MATCH_PARENT, height / 2, true);
        //点击窗体外部可关闭
        popupWindow.setOutsideTouchable(true);
        // 设置popWindow的显示和消失动画
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        //设置背景透明
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.showAtLocation((View) findViewById(R.id.friend_rootview),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        applyView.findViewById(R.id.apply_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        //添加pop窗口关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        applyView.findViewById(R.id.apply_recyclerview).measure(ViewGroup.LayoutParams.MATCH_PARENT, height / 2);
        // Only shows the empty view when there are no requests; setApplyList switches the list
        // visible again when requests load.
        if (null == mApplyFriendList || mApplyFriendList.isEmpty()) {
            setEmptyView();
        }

        return popupWindow;
    }

    /**
     * 删除好友
     */
    private void deleteFriend(int accountID, int position) {
        // Sends the friend's guid and, only on a reply containing "Result", removes the row at the
        // long-pressed position from the adapter.
        ServiceBuilder.getService()
                .deleteFriend(UserManager.getInstance().getLoginEntity().getSession(), accountID)
                .compose(RxUtil.<String>ioToMain())
                .subscribe(new NetworkObserver<String>(MyFriendActivity.this) {
                    @Override
                    public void onNext(String value) {
                        Log.e(TAG, "onNext: " + value);
                        if (value.contains("Result")) {
                            mFriendAdapter.delete(position);
                            Toast.makeText(MyFriendActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(MyFriendActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                }.wrapInstance());
    }

    private void setEmptyView() {
        // INVISIBLE keeps the list's layout space while the empty view is shown over it.
        mApplyRecyclerView.setVisibility(View.INVISIBLE);
        applyView.findViewById(R.id.apply_empty_view).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK coming back from ChatActivity rebinds every row; other result codes are
        // ignored.
        if (RESULT_OK == resultCode) {
            mFriendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in afterCreate is removed here, and the AMap client is destroyed
        // only when it was created.
        unregisterReceiver(mReceiver);
        if (mLocationClient != null) mLocationClient.onDestroy();
    }

}
