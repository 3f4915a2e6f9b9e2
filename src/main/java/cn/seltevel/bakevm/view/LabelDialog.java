/*
 * A full-width popup whose inflated content view is itself the grid. It fills three columns from a
 * string array resource and wraps the caller's listener, so each tap both passes the label on and
 * dismisses the popup.
 */
package cn.seltevel.bakevm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.ui.adapter.GridAdapter;

/**
 * A grid of topic labels (R.array.labels); tapping one hands it to the listener and closes.
 */
public class LabelDialog extends PopupWindow {

    public LabelDialog(Context context, final GridAdapter.OnItemClickListener listener) {
        // The last argument makes the popup focusable.
        super(LayoutInflater.from(context).inflate(R.layout.pop_label, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setAnimationStyle(R.style.mypopwindow_anim_style);
        // The cast holds only while pop_label's root view is a RecyclerView.
        RecyclerView grid = (RecyclerView) getContentView();
        grid.setLayoutManager(new GridLayoutManager(context, 3));
        grid.setAdapter(new GridAdapter(context.getResources().getStringArray(R.array.labels), new GridAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position, String labelName) {
                // The caller's listener runs before dismiss, so it sees the popup still showing.
                listener.onClick(position, labelName);
                dismiss();
            }
        }));
    }
}
