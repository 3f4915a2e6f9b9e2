/*
 * Shows the logged-in user's followed accounts, which are kept as a Gson JSON list under the key
 * "collection" in a SharedPreferences file named after the user's guid. The stored list is bound
 * to the RecyclerView from onReceive, the ViewUpgrade callback that delivers a LatLng, because
 * each adapter is built with the current position. The AMap location client is started in
 * afterCreate and onResume and stopped in onPause. Two search boxes query the server and show the
 * results in place of the stored follows. Unfollowing or sending a friend request removes the row
 * and rewrites the stored list through forget and setDataList.
 */
package cn.seltevel.bakevm.ui.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.ToolbarActivity;
import cn.seltevel.bakevm.libInterface.LocationListener;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.ui.adapter.LineDecoration;
import cn.seltevel.bakevm.ui.adapter.UserCollectAiAdapter;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCollectionActivity extends ToolbarActivity implements LocationListener.ViewUpgrade{
    private SearchView searchview, searchview2;
    RecyclerView mRecyclerView;
    UserCollectAiAdapter aiAdapter;
    /**
     * Holds the stored follows, or null when nothing is stored. Search results go only to the
     * adapter and never replace this list.
     */
    List<Account> mCollectList;
    /**
     * Holds the last position from onReceive and stays null until the first fix. Each new adapter
     * gets it as it is, so search results shown before a fix get null.
     */
    LatLng mLatLng;
    /**
     * Points to a per-user preferences file; editor is its single editor and is shared by every
     * write in setDataList.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private static final String TAG = "MyCollectionActivity";

    private PopupWindow pw;
    private View popView;

    /**
     * The same instance is registered in afterCreate and onResume and unregistered in
     * releaseLocation, so unregistering matches what was set.
     */
    public AMapLocationListener myListener;
    public AMapLocationClient mLocationClient = null;


    @Override
    protected int getContentID() {
        return R.layout.activity_my_collection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        showToolbar();
        setTitle("我的关注");
        // Naming the file after the login guid gives each account its own follows. This needs a
        // logged-in entity, because getLoginEntity is dereferenced directly.
        sp = getSharedPreferences(String.valueOf(UserManager.getInstance().getLoginEntity().getGuid()), Context.MODE_PRIVATE);
        editor = sp.edit();
        // This returns either the parsed list or null when the key is missing or holds the empty
        // string.
        mCollectList = getDataList("collection");
        //模糊搜索
        searchview = findViewById(R.id.searchview);
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Type 1 sends the query as "sname"; the second box below sends type 2, which
                // getData maps to "nickname".
                getData(query, 1);
                // Returning false leaves SearchView to run its own default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        //搜索店铺
        searchview2 = findViewById(R.id.searchview2);
        // Both boxes open expanded instead of as collapsed icons.
        searchview2.onActionViewExpanded();
        searchview.onActionViewExpanded();
        searchview2.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getData(query, 2);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        //初始化RecycleViewer
        mRecyclerView = findViewById(R.id.cl_recyclerview);
        mRecyclerView.addItemDecoration(new LineDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        //定位服务
        try {
            mLocationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The activity is passed as the ViewUpgrade receiver, so location fixes come back to
        // onReceive.
        myListener = new LocationListener(this);

        // If the constructor above threw, mLocationClient is still null and the screen goes
        // without a fix.
        if (mLocationClient != null) {
            mLocationClient.setLocationListener(myListener);
        }


        //popWindow视图
        popView = getLayoutInflater().inflate(R.layout.pop_window_friend, null);

        // A null list (no follows) shows the empty view.
        if (mCollectList == null) {
            setEmptyView();
        }

        //启动定位服务
        getLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause unregistered the listener and stopped the client, so a screen left before its
        // fix asks for one again.
        if (mLocationClient == null) return;
        mLocationClient.setLocationListener(myListener);
        getLocation();
    }

    @Override
    protected void onPause() {
        // The listener is unregistered on every pause; onResume registers it again.
        super.onPause();
        //关闭定位服务
        releaseLocation();
    }

    /**
     * Builds a fresh high-accuracy, single-shot option on every call. With single-shot mode the
     * client delivers one fix, so each later fix needs another call to this method.
     */
    public void getLocation() {
        if (mLocationClient == null) return;
        AMapLocationClientOption option = new AMapLocationClientOption();

        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
        option.setOnceLocation(true);//可选，设置是否单次定位。默认是false
        mLocationClient.setLocationOption(option);

        mLocationClient.startLocation();
    }

    private void releaseLocation() {
        // This relies on mLocationClient and myListener set in afterCreate.
        if (mLocationClient == null) return;
        // Unregistering before stopping keeps a late callback from reaching a paused screen.
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stopLocation();//停止异步定位服务
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null-guarded because the constructor in afterCreate may have thrown, leaving no client
        // to destroy.
        if (mLocationClient != null) mLocationClient.onDestroy();
    }

    /**
     * 用shareprefrence保存集合数据
     */
    public <T> void setDataList(String tag, List<T> datalist) {
        // A null or empty list is stored as the empty string rather than removing the key. Gson
        // turns an empty string into null, so getDataList then returns null.
        if (null == datalist || datalist.size() <= 0) {
            editor.putString(tag, "");
            // commit writes synchronously, so the stored list is updated before the caller
            // continues.
            editor.commit();
            return;
        }

        // For example, two accounts serialize to a JSON array holding two objects, which is stored
        // as one string.
        Gson gson = App.get().getGson();
        //转换成json数据，再保存
        String strJson = gson.toJson(datalist);
        //记住先把缓存的数据清空,再想将集合存到本地
        editor.putString(tag, "");
        editor.putString(tag, strJson);
        editor.commit();

    }


    /**
     * 用shareprefrence读取集合数据
     */
    public <T> List<T> getDataList(String tag) {
        // This starting list is replaced by the parse result or dropped on the early return, so
        // callers get either null or Gson's list.
        List<T> datalist = new ArrayList<T>();
        // A missing key gives null, like the "" stored when the last follow goes.
        String strJson = sp.getString(tag, null);
        if (null == strJson) {
            return null;
        }
        Gson gson = App.get().getGson();
        // The type token is fixed to List<Account> whatever T is, so callers get Account elements.
        datalist = gson.fromJson(strJson, new TypeToken<List<Account>>() {
        }.getType());
        return datalist;

    }

    @Override
    public void onReceive(LatLng latLng) {
        mLatLng = latLng;
        if (mCollectList != null) {
            setList(mCollectList);
        }
    }

    private void setList(final List<Account> value) {
        // value is the list this adapter shows, and every click position indexes into it, whether
        // it is mCollectList or a search result.
        aiAdapter = new UserCollectAiAdapter(this, value, mLatLng, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A click on the cl_cancle view unfollows the account; a click on any other view
                // in the row tries a friend request.
                if (view.getId() != R.id.cl_cancle) {
                    boolean isFriend = false;
                    // For example, a row with guid 7 counts as a friend only if some Friend has
                    // accountID or goodsID 7 and enabled equal to 1. A match with enabled 0 does
                    // not stop the loop.
                    if (FriendManager.getInstance().getList() != null && !FriendManager.getInstance().getList().isEmpty()) {
                        for (Friend friend : FriendManager.getInstance().getList()) {
                            if (friend.getAccountID() == value.get(position).getGuid() || friend.getGoodsID() == value.get(position).getGuid()) {
                                if (friend.getEnabled() == 1) {
                                    isFriend = true;
                                    break;
                                }
                            }
                        }

                    }
                    if (isFriend) {
                        Toast.makeText(MyCollectionActivity.this, "你们已经是好友了", Toast.LENGTH_SHORT).show();
                    } else {
                        // Sends the request with this row's guid; on success the row is removed
                        // and the guid is dropped from the stored list.
                        applyFriend(value.get(position).getGuid(), view, position);
                    }

                } else {
                    Toast.makeText(MyCollectionActivity.this, "取关成功", Toast.LENGTH_LONG).show();
                    if (aiAdapter != null) {
                        // Only mCollectList is saved. A search result's row is in another list,
                        // so the account also leaves mCollectList by its guid.
                        int guid = value.get(position).getGuid();
                        aiAdapter.delete(position);
                        forget(guid);
                    }
                }
            }
        }, new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(MyCollectionActivity.this, "aaaaaaa", Toast.LENGTH_LONG).show();

                return true;
            }
        });
        mRecyclerView.setAdapter(aiAdapter);
        // This also runs for an empty list, so an empty search result shows an empty RecyclerView
        // rather than the empty view.
        hidenEmptyView();
    }


    /**
     * Takes the account out of the stored follows; a search result's row is not in mCollectList,
     * so it is found by its guid.
     */
    private void forget(int guid) {
        if (mCollectList != null) {
            // Walking backwards means a removal never shifts an index not yet checked, and every
            // entry with that guid goes. For example, guids [3,5,3] with forget(3) become [5].
            for (int i = mCollectList.size() - 1; i >= 0; i--) {
                if (mCollectList.get(i).getGuid() == guid) mCollectList.remove(i);
            }
        }
        // This writes even when the list is null or now empty; both cases store the empty string,
        // which reads back as null.
        setDataList("collection", mCollectList);
    }

    private void applyFriend(int matchID, final View itemView, final int position) {
        //发送好友申请
        Map<String, Object> pt = new HashMap<>();
        // The key "GoodsID" carries the account guid.
        pt.put("GoodsID", matchID);

        ServiceBuilder.getService().applyMatch(UserManager.getInstance().getLoginEntity().getSession(), pt)
                .compose(RxUtil.<String>ioToMain()).subscribe(new NetworkObserver<String>(this) {
            @Override
            public void onNext(String s) {
                Log.e(TAG, "onNext: " + s);
                // Success is judged only by the substring "Result" in the raw response. Any other
                // reply leaves the row in place and shows nothing.
                boolean isSend = s.contains("Result");
                if (isSend) {
                    Toast.makeText(MyCollectionActivity.this, " 已发送好友申请", Toast.LENGTH_SHORT).show();
                    if (aiAdapter != null) {
                        // position is the value captured at click time, so it must still index the
                        // same row when the reply arrives.
                        aiAdapter.delete(position);
                        forget(matchID);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Any stream error shows a failure toast and leaves the row and the stored list
                // unchanged.
                Toast.makeText(MyCollectionActivity.this, "发送好友申请失败", Toast.LENGTH_SHORT).show();
            }
        }.wrapInstance());

    }

    public PopupWindow getPopWindow(View src, final int position) {//src 作为popwindow的内容视图

        // Passing true makes the popup focusable, so it takes input until it is dismissed.
        final PopupWindow popupWindow = new PopupWindow(src, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        //背景变暗
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole activity window to 60 percent alpha; onDismiss sets it back to 1.
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.showAtLocation((View) findViewById(R.id.collect_rootview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        popView.findViewById(R.id.fri_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                //跳到举报界面
                Intent intent = new Intent(MyCollectionActivity.this, ReportActivity.class);
                startActivity(intent);
            }
        });
        popView.findViewById(R.id.fri_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes by row position from mCollectList, then refreshes the adapter and writes
                // the shortened list to storage.
                mCollectList.remove(position);
                aiAdapter.notifyDataSetChanged();
                setDataList("collection", mCollectList);
                popupWindow.dismiss();
                Toast.makeText(MyCollectionActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
            }
        });
        popView.findViewById(R.id.fri_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();

            }
        });
        //popwindow消失，背景变亮
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        return popupWindow;
    }

    /**
     * Sends the query to listAccount and, when the reply parses, shows the accounts through
     * setList.
     */
    public void getData(String name, int type) {
        Map<String, Object> pt = new HashMap<>();
        // "acter" is always 1; only the name key changes with type.
        pt.put("acter", 1);
        if (type == 1) {
            pt.put("sname", name);
        } else {
            pt.put("nickname", name);
        }
        ServiceBuilder.getService().listAccount(UserManager.getInstance().getLoginEntity().getSession(), pt)
                .compose(RxUtil.<String>ioToMain()).subscribe(new NetworkObserver<String>(this) {
            @Override
            public void onNext(String s) {
                Log.e("UserFriendAdapter", "listAccount onNext: " + s);
                List<Account> accountList = new ArrayList<>();
                try {
                    // A reply that is not a JSON account list throws here and is logged, so the
                    // adapter keeps whatever it showed before.
                    accountList = App.get().getGson().fromJson(s, new TypeToken<List<Account>>() {
                    }.getType());
                    // Search results replace the adapter. Unfollow or request actions on them also
                    // remove the account from mCollectList. A parse failure is only logged and
                    // keeps the old list.
                    setList(accountList);

                } catch (Exception e) {
                    Log.e("UserFriendAdapter", "onNext: " + e);
                }
            }
        }.wrapInstance());
    }

    private void setEmptyView() {
        // INVISIBLE keeps the list's layout space while the empty view is shown over it;
        // hidenEmptyView uses GONE for the empty view instead.
        mRecyclerView.setVisibility(View.INVISIBLE);
        findViewById(R.id.cl_empty_view).setVisibility(View.VISIBLE);
    }

    private void hidenEmptyView() {
        mRecyclerView.setVisibility(View.VISIBLE);
        findViewById(R.id.cl_empty_view).setVisibility(View.GONE);
    }
}
