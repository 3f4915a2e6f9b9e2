package cn.seltevel.bakevm.view;

import android.content.Context;

/**
 * A thin divider line (the theme's list divider) between the rows of a list.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        // orientation is VERTICAL for rows stacked top to bottom.
        super(context, orientation);
    }
}
