/*
 * Opens the topics screen from the Me tab for a new user. It then checks that the toolbar has a
 * navigation icon and home-as-up set, the list is visible with no adapter, and the add button is
 * visible.
 */
package cn.seltevel.bakevm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.ui.user.MytopicActivity;
import cn.seltevel.bakevm.view.CustomExpandableListview;

public class MytopicActivityTest extends AppTest {

    @Test
    public void opensWithItsToolbarAnEmptyListAndTheAddButton() {
        String name = unique("tme");
        newUser(name, true, "1990-01-01");
        MytopicActivity topics = openFromMeTab(name, R.id.tv_my_topic, MytopicActivity.class);
        Toolbar toolbar = topics.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue((topics.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        CustomExpandableListview list = topics.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // No adapter is set, so the expandable list has nothing to show.
        assertNull(list.getExpandableListAdapter());
        assertEquals(View.VISIBLE, topics.findViewById(R.id.tv_add).getVisibility());
        topics.findViewById(R.id.tv_add).performClick();
        // Clicking add starts no activity, so the next started activity is null.
        assertNull(shadowOf(topics).getNextStartedActivity());
    }
}
