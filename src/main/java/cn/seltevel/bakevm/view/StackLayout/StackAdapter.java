package cn.seltevel.bakevm.view.StackLayout;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.listener.RecyclerClickListener;
import cn.seltevel.bakevm.pojo.AIInfo;
import cn.seltevel.bakevm.ui.adapter.TopicAdapter;
import cn.seltevel.bakevm.ui.ai.AIChatActivity;

import java.util.List;

/**
 * The robots as cards for StackLayoutManager; tapping a card opens the chat with that robot.
 */
public class StackAdapter {

    private final List<AIInfo> mList;

    public StackAdapter(List<AIInfo> list) {
        mList = list;
    }

    public RecyclerView.Adapter vertical() {
        // The adapter gets no context here; it is set when the list attaches it.
        TopicAdapter adapter = new TopicAdapter(null, mList) {
            @Override
            public void onAttachedToRecyclerView(RecyclerView recyclerView) {
                // The cards are inflated, and their pictures downloaded, for the hosting activity.
                mContext = recyclerView.getContext();
            }
        };
        adapter.setRecyclerClickListener(new RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(view.getContext(), AIChatActivity.class);
                // position indexes mList, the same list the adapter shows.
                intent.putExtra("const.extra.data", mList.get(position));
                view.getContext().startActivity(intent);
            }
        });
        return adapter;
    }
}
