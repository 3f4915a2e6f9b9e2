/*
 * Fetches accounts through listAccount with an "acter" parameter, parses them as AIInfo and shows
 * them in a vertical stacked RecyclerView. afterCreate finds the RecyclerView and calls getData,
 * and onNext parses each response. When the parsed list differs from the one shown, onNext stores
 * it in lastList and then calls initStackLayout, which reads lastList, so the assignment must come
 * first.
 */
package cn.seltevel.bakevm.ui.main;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.base.BaseFragment;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.AIInfo;
import cn.seltevel.bakevm.util.rx.NetworkObserver;
import cn.seltevel.bakevm.util.rx.RxUtil;
import cn.seltevel.bakevm.view.StackLayout.Align;
import cn.seltevel.bakevm.view.StackLayout.Config;
import cn.seltevel.bakevm.view.StackLayout.StackAdapter;
import cn.seltevel.bakevm.view.StackLayout.StackLayoutManager;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicFragment extends BaseFragment {

    RecyclerView verticalRecyclerview;
    /**
     * Starts empty, so a first response that parses to an empty list equals it and builds no
     * stack, while any non-empty first response builds one.
     */
    List<AIInfo> lastList=new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_topic;
    }
    public static Fragment newInstance(int index){

        return null;
    }
    @Override
    protected void afterCreate(Bundle savedInstanceState) {

        verticalRecyclerview = getView().findViewById(R.id.recyclerview_vertical);
        getData();

    }

    private void initStackLayout() {
        Config cfg = new Config ();
        cfg.secondaryScale = 0.95f;
        cfg.scaleRatio = 0.4f;
        cfg.maxStackCount = 4;
        cfg.initialStackCount = 0;
        cfg.space = 45;
        cfg.parallex = 1.5f;
        cfg.align = Align.TOP;
        // A new layout manager and adapter are installed on each call, which resets the stack's
        // position.
        verticalRecyclerview.setLayoutManager (new StackLayoutManager (cfg));
        // The adapter receives the list object held in lastList at this moment.
        verticalRecyclerview.setAdapter (new StackAdapter(lastList).vertical ());

    }

    //获取AI
    public void getData() {
        Map<String, Object> param = new HashMap<>();
        param.put("acter", 1<<16);
        ServiceBuilder.getService()
                .listAccount(
                        UserManager.getInstance().getLoginEntity().getSession(),
                        param)
                .compose(RxUtil.ioToMain())
                .subscribe(new NetworkObserver<String>(this) {
                    @Override
                    public void onNext(String data) {

                        Log.e("UserFriendAdapter", "listAccount onNext: " + data);

                        // If parsing fails the error is shown and the stack shown before stays.
                        List<AIInfo> list = new ArrayList<>();
                        try {
                            // JSON of "null" makes list null, which the check below skips.
                            list = App.get().getGson().fromJson(data, new TypeToken<List<AIInfo>>() {
                            }.getType());
                        } catch (Exception e) {
                            Log.e("UserFriendAdapter", "onNext: " + e);
                            // Forwards the parse failure to the observer's own error handling
                            // before giving up on this response.
                            onError(e);
                            return;
                        }

                        // The layout manager and adapter are rebuilt only when the content
                        // changes, so an identical or null response leaves the stack where it was.
                        if (list != null && !list.equals(lastList)) {
                            // Assigned before initStackLayout because that method builds the
                            // adapter from lastList.
                            lastList = list;

                            initStackLayout();
                        }

                    }
                }.wrapInstance());
    }



}
