package cn.seltevel.bakevm.view.StackLayout;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lays the items out as a stack of cards: the front card whole, up to maxStackCount - 1 cards
 * behind it, each smaller and peeking out above it (Align.TOP). Scrolling up by the list's height
 * brings the next card to the front; a scroll that stops between two cards settles on the nearer.
 */
public class StackLayoutManager extends RecyclerView.LayoutManager {

    private final Config mConfig;
    /** Index of the front card; the fraction is how far it has been scrolled away. */
    private float mPosition;

    public StackLayoutManager(Config config) {
        mConfig = config;
        // onLayoutChildren clamps this to the item count.
        mPosition = config.initialStackCount;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no items min gives -1 and max lifts it back to 0.
        mPosition = Math.max(0, Math.min(mPosition, getItemCount() - 1));
        fill(recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        float old = mPosition;
        // One list height of scroll moves one card: dy 300 on a 600 px list adds 0.5.
        mPosition = Math.max(0, Math.min(mPosition + dy / (float) getHeight(), getItemCount() - 1));
        fill(recycler);
        // Returns the pixels actually consumed, less than dy at either end, so RecyclerView knows
        // the end was reached.
        return Math.round((mPosition - old) * getHeight());
    }

    @Override
    public void onScrollStateChanged(int state) {
        // Snaps 2.6 to 3 and 2.4 to 2 once the drag or fling stops.
        if (state == RecyclerView.SCROLL_STATE_IDLE && mPosition != Math.round(mPosition)) {
            mPosition = Math.round(mPosition);
            requestLayout();
        }
    }

    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        // The front card sits below room for the cards behind: maxStackCount 3 with space 20 puts
        // it 40 px down.
        int top = getPaddingTop() + (mConfig.maxStackCount - 1) * mConfig.space;
        // ceil counts one more card behind while the front one is partly away: position 2.3 with 3
        // cards draws 2 to 5.
        int last = Math.min(getItemCount() - 1, (int) Math.ceil(mPosition) + mConfig.maxStackCount - 1);
        // From the back to the front, so the front card is drawn last, on top.
        for (int i = last; i >= (int) mPosition; i--) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            // Negative only for the card being scrolled away while mPosition has a fraction.
            float level = i - mPosition;
            // The leaving card moves up by its fraction times height times parallex; cards behind
            // rise by space per level, capped at maxStackCount - 1 levels.
            int y = level < 0 ? top + Math.round(level * height * mConfig.parallex)
                    : top - Math.round(Math.min(level, mConfig.maxStackCount - 1) * mConfig.space);
            int left = (getWidth() - width) / 2;
            layoutDecoratedWithMargins(view, left, y, left + width, y + height);
            // Level -0.5 with scaleRatio 0.4 gives 0.8; level 2 with secondaryScale 0.9 gives
            // 0.81.
            float scale = level < 0 ? 1 + level * mConfig.scaleRatio : (float) Math.pow(mConfig.secondaryScale, level);
            view.setPivotX(width / 2f);
            // Pivot at the top centre keeps a shrunken card's top edge at y.
            view.setPivotY(0);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        // Cards that left the stack go back to the pool.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            // A copy is iterated because recycling a view takes it out of the scrap list.
            recycler.recycleView(holder.itemView);
        }
    }
}
