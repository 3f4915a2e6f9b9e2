package cn.seltevel.bakevm.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Lets a click through at most once every 3 s: OnMoreClick for an accepted click,
 * OnMoreErrorClick for one that comes too soon after it.
 */
public abstract class NoMoreClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 3000;
    /**
     * Starting at -3000 lets the first click through even when elapsedRealtime is still small. For
     * example, with now = 1000, 1000 - (-3000) = 4000, which is at least 3000.
     */
    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A rejected click does not move mLastClickTime, so the 3 s always count from the last
        // accepted click.
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            OnMoreErrorClick();
        } else {
            mLastClickTime = now;
            OnMoreClick(v);
        }
    }

    public void OnMoreClick(View v) {
    }

    public abstract void OnMoreErrorClick();
}
