/*
 * Shows nearby accounts as moving text items over the frame. initDanmuItemViews inflates one
 * TextView per account, start animates whatever children exist at that moment, and stop cancels
 * those animations. The location from setLatLng is read when an item is tapped, so an update after
 * the items were built still reaches the next screen.
 */
package cn.seltevel.bakevm.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.ui.user.PicWallActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Barrage of nearby users: each account's nickname moves from right to left, over and over.
 * Tapping one opens its picture wall, from which the user can be followed (request code 100).
 */
public class MYBarrageView extends FrameLayout {

    /**
     * Number of horizontal lanes; child i runs in lane i % ROWS.
     */
    private static final int ROWS = 4;

    private LatLng mLatLng;
    /**
     * Filled by start so that stop can cancel every animator it created.
     */
    private final List<ObjectAnimator> mAnimators = new ArrayList<>();

    public MYBarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLatLng(LatLng latLng) {
        mLatLng = latLng;
    }

    public void initDanmuItemViews(List<Account> accounts) {
        // Each call replaces the previous items.
        removeAllViews();
        for (final Account account : accounts) {
            TextView item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_barrage, this, false);
            item.setText(account.getNickname());
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), PicWallActivity.class);
                    intent.setAction("action.collection");
                    intent.putExtra("const.extra.data", account.getGuid());
                    // The field is read at click time, not when the item was built.
                    intent.putExtra("const.extra.data.location", mLatLng);
                    ((Activity) getContext()).startActivityForResult(intent, 100);
                }
            });
            addView(item);
        }
    }

    /**
     * Starts the movement of the items laid out by initDanmuItemViews: ROWS rows, the items of a
     * row following each other.
     */
    public void start() {
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            // Integer lane offset. In a 400px-high view, child 5 sits in lane 5 % 4 = 1, at 1 *
            // 400 / 4 = 100px.
            item.setTranslationY(i % ROWS * getHeight() / ROWS);
            // Parks the item just past the right edge until its delayed animation begins.
            item.setTranslationX(getWidth());
            // Runs from the right edge until the item is wholly past the left edge. The view must
            // already be laid out, or the widths and heights read here are 0.
            ObjectAnimator animator = ObjectAnimator.ofFloat(item, View.TRANSLATION_X, getWidth(), -item.getWidth());
            animator.setDuration(8000);
            // Items sharing a lane start 2.5 s apart. Child 5 is the second in lane 1, so its
            // delay is 5 / 4 * 2500 = 2500 ms.
            animator.setStartDelay(i / ROWS * 2500L);
            animator.setInterpolator(new LinearInterpolator());
            // The start delay applies only before the first pass; repeats follow each other every
            // 8 s.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
            mAnimators.add(animator);
        }
    }

    public void stop() {
        for (ObjectAnimator animator : mAnimators) {
            animator.cancel();
        }
        // Emptied so a later start begins with a fresh set.
        mAnimators.clear();
    }
}
