package cn.seltevel.bakevm.ai;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.AppTest;

/**
 * What the topic, AI chat and collection tests share: rows of a list.
 */
abstract class AiScreens extends AppTest {

    /** Lays the list out on a tall screen and returns the row at the position. */
    static View row(RecyclerView list, int position) {
        // A fixed 1080 by 5000 leaves room for every row. findViewHolderForAdapterPosition returns
        // null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
