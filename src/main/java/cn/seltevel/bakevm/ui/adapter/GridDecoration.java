package cn.seltevel.bakevm.ui.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid with spanCount columns; no spacing at the outer edges.
 */
public class GridDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;
    private final int mSpanCount;

    public GridDecoration(int spacing, int spanCount) {
        mSpacing = spacing;
        mSpanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int column = parent.getChildAdapterPosition(view) % mSpanCount;
        // Each column gives up the same total width, so the cells stay equally wide.
        outRect.left = column * mSpacing / mSpanCount;
        // Example, spacing 30 and 3 columns: left/right are 0/20, 10/10 and 20/0, so every cell
        // gives up 20 and neighbouring cells sit 30 apart.
        outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
        outRect.bottom = mSpacing;
    }
}
