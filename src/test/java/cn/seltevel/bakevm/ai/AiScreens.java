package cn.seltevel.bakevm.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.seltevel.bakevm.AppTest;

/**
 * What the topic, AI chat and collection tests share: rows of a list and screens started by class.
 */
abstract class AiScreens extends AppTest {

    /** Lays the list out on a tall screen and returns the row at the position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next screen of that class which the activity started, skipping others. */
    static Intent started(Activity activity, Class<? extends Activity> screen) {
        while (true) {
            Intent next = nextStarted(activity);
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
    }
}
