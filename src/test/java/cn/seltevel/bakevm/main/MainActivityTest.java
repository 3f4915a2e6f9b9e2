/*
 * Tests the main screen's tab pager, the reload of a tab's data and the update check, each after a
 * real password sign-in against the test server. Tab state is read from the ViewPager's current
 * item and from the drawable each bottom button shows. Dialogs are found by their message text
 * among Robolectric's shown dialogs. Robolectric draws no frames, so settle drives the pager's
 * scroll before the current item is read. The update test changes a shared server config entry and
 * restores it in a finally block.
 */
package cn.seltevel.bakevm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.main.TopicFragment;

public class MainActivityTest extends AppTest {

    @Test
    public void opensOnTopicsButtonsFollowThePageAndBackAsksBeforeLeaving() {
        String name = unique("main");
        newUser(name, true, "1990-05-01");
        MainActivity main = start(MainActivity.class, signIn(name, PASSWORD));
        // A short run lets the tabs settle before the pager is checked.
        runFor(300);
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The middle of three pages is selected on open, and the topic button shows pressed.
        assertEquals(1, pager.getCurrentItem());
        assertPressed(main, R.id.btn_main_topic);

        main.findViewById(R.id.btn_main_recommend).performClick();
        settle(pager);
        assertEquals(0, pager.getCurrentItem());
        assertPressed(main, R.id.btn_main_recommend);
        main.findViewById(R.id.btn_main_me).performClick();
        settle(pager);
        assertEquals(2, pager.getCurrentItem());
        assertPressed(main, R.id.btn_main_me);

        // Back does not finish at once: it shows a confirm dialog, and the activity finishes only
        // after its positive button is clicked and the looper runs.
        main.onBackPressed();
        AlertDialog exit = dialogSaying("确定退出撩机吗？");
        assertFalse(main.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aTabWhoseViewIsMadeAgainLoadsItsDataAgain() {
        String name = unique("again");
        newUser(name, true, "1990-05-01");
        MainActivity main = start(MainActivity.class, signIn(name, PASSWORD));
        // The first load must finish before the detach, so the second wait proves a reload rather
        // than the first load.
        waitFor("the robots", () -> topics(main) != null);

        // As a pager does with a page out of reach: the view goes, the fragment stays.
        Fragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopicFragment) tab = f;
        }
        // commitNow runs each transaction at once, so the view is destroyed and rebuilt before the
        // wait starts.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        waitFor("the robots again", () -> topics(main) != null);
    }

    /**
     * Returns the adapter only when it has at least one item, so waitFor treats an unset or empty
     * list as not loaded.
     */
    private static RecyclerView.Adapter<?> topics(MainActivity main) {
        RecyclerView stack = main.findViewById(R.id.recyclerview_vertical);
        return stack.getAdapter() != null && stack.getAdapter().getItemCount() > 0 ? stack.getAdapter() : null;
    }

    @Test
    public void onlyANewerServerVersionOffersTheUpdate() {
        String name = unique("version");
        newUser(name, true, "1990-05-01");
        Intent main = signIn(name, PASSWORD);
        // The old value is kept so the finally block can put it back for later tests.
        String version = server().config.get("Version#Android");
        try {
            // With version 1 no dialog may appear within 1.5 s; with version 2 it must.
            server().config.put("Version#Android", "1");
            // The same sign-in intent starts a fresh main screen, so the check runs again against
            // the changed config.
            start(MainActivity.class, main);
            runFor(1500);
            assertNull(dialogOrNull("发现有新的版本可下载，是否前往更新？"));

            server().config.put("Version#Android", "2");
            start(MainActivity.class, main);
            waitFor("the update dialog", () -> dialogOrNull("发现有新的版本可下载，是否前往更新？") != null);
        } finally {
            server().config.put("Version#Android", version);
        }
    }

    /** Draws frames as the host would (Robolectric does not), so the pager scrolls to its page. */
    private static void settle(ViewPager pager) {
        // Fifty steps of 16 ms cover 800 ms of frames, each followed by computeScroll so the
        // scroll advances.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }

    /** The button shows its _p drawable, the other two their plain one. */
    private static void assertPressed(MainActivity main, int pressed) {
        // Each row holds a button id, its plain drawable and its pressed drawable; only the given
        // button expects the pressed one.
        int[][] buttons = {{R.id.btn_main_recommend, R.drawable.btn_main_recommend, R.drawable.btn_main_recommend_p},
                {R.id.btn_main_topic, R.drawable.btn_main_topic, R.drawable.btn_main_topic_p},
                {R.id.btn_main_me, R.drawable.btn_main_me, R.drawable.btn_main_me_p}};
        for (int[] b : buttons) {
            int expected = b[0] == pressed ? b[2] : b[1];
            ImageView button = main.findViewById(b[0]);
            // Drawables from the same resource share a ConstantState, so comparing states tells
            // which resource the button shows; the resource entry name is the failure message.
            assertTrue(main.getResources().getResourceEntryName(expected),
                    main.getResources().getDrawable(expected).getConstantState() == button.getDrawable().getConstantState());
        }
    }

    /**
     * Package-visible so RecommendFragmentTest can use it; fails with the message when no showing
     * dialog has that text.
     */
    static AlertDialog dialogSaying(String message) {
        AlertDialog dialog = dialogOrNull(message);
        assertNotNull("a dialog saying " + message, dialog);
        return dialog;
    }

    private static AlertDialog dialogOrNull(String message) {
        // Only AlertDialogs that are still showing count, and their text must equal the message
        // exactly.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView text = dialog.findViewById(android.R.id.message);
                if (text != null && message.contentEquals(text.getText())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }
}
