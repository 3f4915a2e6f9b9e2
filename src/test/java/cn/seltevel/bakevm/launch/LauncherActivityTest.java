/*
 * Checks the launcher's start paths. On first run, a dialog with two links sits over three guide
 * pages; agreeing advances the pager one page at a time, each step taking at least 1.8 s, and then
 * opens login, while disagreeing stays on page 0. A stored ALREADY_OPEN flag without saved
 * credentials leads to login after at least 2 s. A saved name and password sign in, then start the
 * main screen and the socket service with the session, or fall back to login when the password is
 * refused. drawUntil renders the window on each poll so that frame-driven pager scrolls advance.
 */
package cn.seltevel.bakevm.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.ui.launch.LauncherActivity;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.setting.PrivacyActivity;
import cn.seltevel.bakevm.ui.setting.UserRuleActivity;
import cn.seltevel.bakevm.util.SpUtil;

public class LauncherActivityTest extends AppTest {

    /** The dialog over the guide pages, its links, agreeing walks the pages to login. */
    @Test
    public void firstRunShowsThePrivacyDialogAndAgreeingWalksThePagesToLogin() {
        LauncherActivity launcher = start(LauncherActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) shadowOf(dialog).getView();
        // The clickable spans in the message are the two links; their order decides which screen
        // each one opens.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(message);
        assertEquals(UserRuleActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        links[1].onClick(message);
        assertEquals(PrivacyActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        ViewPager pager = launcher.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Before agreeing, the pager stays on its first page.
        assertEquals(0, pager.getCurrentItem());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each page turn must take at least 1800 ms from the previous check, which rules out a
        // pager that jumps straight through.
        assertTrue(drawUntil(launcher, "page 1", () -> pager.getCurrentItem() == 1) >= 1800);
        // The dialog has closed by the time the first page turn happened.
        assertFalse(dialog.isShowing());
        assertTrue(drawUntil(launcher, "page 2", () -> pager.getCurrentItem() == 2) >= 1800);
        assertTrue(drawUntil(launcher, "login", () -> shadowOf(launcher).peekNextStartedActivity() != null) >= 1800);
        assertEquals(LoginActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        // The launcher finishes once it hands off to login.
        assertTrue(launcher.isFinishing());
    }

    /** Disagreeing leaves the first page. */
    @Test
    public void disagreeingStaysOnTheFirstPage() {
        LauncherActivity launcher = start(LauncherActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // 2500 ms is longer than one 1800 ms page interval, so an advancing pager would have moved
        // by then.
        runFor(2500);
        assertEquals(0, ((ViewPager) launcher.findViewById(R.id.viewpager)).getCurrentItem());
        assertNull(shadowOf(launcher).peekNextStartedActivity());
    }

    /** Opened before without a saved name goes to login after 2 s. */
    @Test
    public void openedBeforeGoesToLogin() {
        SpUtil.saveOrUpdate("ALREADY_OPEN", true);
        long started = System.currentTimeMillis();
        LauncherActivity launcher = start(LauncherActivity.class);
        // With the flag set, no privacy dialog is shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoginActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        // The elapsed time from just before start() to the login hand-off must be at least 2000
        // ms.
        assertTrue(System.currentTimeMillis() - started >= 2000);
    }

    /** The saved name and password sign in by themselves; a refused password goes to login. */
    @Test
    public void savedNameAndPasswordSignInByThemselves() {
        String name = unique("auto");
        int guid = newUser(name, false, "1992-03-04");
        SpUtil.saveOrUpdate(" const.name", name);
        SpUtil.saveOrUpdate("const.password", PASSWORD);
        LauncherActivity launcher = start(LauncherActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
        assertEquals(guid, UserManager.getInstance().getAccount().getGuid());
        assertEquals(name, UserManager.getInstance().getAccount().getNickname());
        String session = UserManager.getInstance().getLoginEntity().getSession();
        // The session the app holds must be one the server registered for this guid.
        assertEquals(guid, (int) server().sessions.get(session));
        Intent socket = shadowOf(launcher).getNextStartedService();
        // The socket service is started with that same session in its extra.
        assertEquals(session, socket.getStringExtra("CONST.SESSTION"));

        // Only the password is replaced and the saved name is kept, so the second launch tries to
        // sign in and is refused.
        SpUtil.saveOrUpdate("const.password", "wrong");
        launcher = start(LauncherActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
    }

    /** Draws the screen as the display would (the pager scrolls on frames) until the condition holds; returns the milliseconds it took. */
    private static long drawUntil(Activity activity, String what, BooleanSupplier condition) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the view must already be laid out with a
        // non-zero size or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        long start = System.currentTimeMillis();
        waitFor(what, () -> {
            // Drawing on each poll runs the frame work the pager's scroll depends on, before the
            // condition is checked.
            screen.draw(canvas);
            return condition.getAsBoolean();
        });
        // The time includes the gaps between polls, so it can exceed the moment the condition
        // first held, but never fall short of it.
        return System.currentTimeMillis() - start;
    }
}
