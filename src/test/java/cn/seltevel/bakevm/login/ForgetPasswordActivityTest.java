/*
 * Drives the code sign-in screen through Robolectric. Each test reaches the screen from the login
 * screen, fills the phone field and clicks the get-code and confirm buttons. It then checks either
 * the screen's own state or the intent the screen starts. The tests share the server object
 * returned by server() and read its accounts and sessions directly. The failure test holds that
 * object's monitor so the confirm request gets no answer. A successful sign-in must match the
 * session held by UserManager with the server's session table and with the extra on the next
 * started service.
 */
package cn.seltevel.bakevm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.ui.forgetPassword.ForgetPasswordActivity;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.UserEditActivity;
import cn.seltevel.bakevm.util.SpUtil;
import standin.StandInServer;

public class ForgetPasswordActivityTest extends AppTest {

    /** A short phone is flagged; "get code" fills the code and counts down 60 s. */
    @Test
    public void getCodeChecksThePhoneFillsTheCodeAndCountsDown() {
        ForgetPasswordActivity screen = openFromLogin();
        EditText code = screen.findViewById(R.id.fg_verify_code);
        TextView getCode = screen.findViewById(R.id.fg_get_code);
        // Five digits are rejected: the field gets an error and no code is filled in, while six
        // digits, below, are accepted.
        type(screen, R.id.fg_phone, "12345");
        getCode.performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.fg_phone)).getError());
        assertEquals("", code.getText().toString());

        type(screen, R.id.fg_phone, "123456");
        getCode.performClick();
        // Running the main looper lets the code's answer reach the field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(code.getText().length() > 0);
        // Either 60 or 59 is accepted because the first tick of the countdown may already have run
        // when the label is read.
        assertTrue(getCode.getText().toString().matches("(60|59)秒后重发"));
        assertFalse(getCode.isEnabled());
        // Ten seconds of looper time move the label down by ten, so it reads 50 or 49.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(getCode.getText().toString().matches("(50|49)秒后重发"));
        // Another 51 s takes the total past 60 s, so the button must be back to its default label
        // and enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
    }

    /** A new phone creates the account on the stand-in, signs in and opens the profile edit. */
    @Test
    public void aNewPhoneCreatesTheAccountAndOpensTheProfileEdit() {
        String phone = unique("139");
        Intent next = signInWithCode(phone);
        assertEquals(UserEditActivity.class.getName(), next.getComponent().getClassName());
        // The new account is found by a name equal to the phone, so get() fails the test if none
        // was created.
        StandInServer.Account created = server().accounts.values().stream()
                .filter(a -> phone.equals(a.name)).findFirst().get();
        String session = UserManager.getInstance().getLoginEntity().getSession();
        // The session the client holds must map to the new account's guid in the server's session
        // table.
        assertEquals(created.guid, (int) server().sessions.get(session));
        assertEquals(created.guid, UserManager.getInstance().getAccount().getGuid());
        // The key keeps its leading space and must be read exactly as the screen stores it.
        assertEquals(phone, SpUtil.findString(" const.name"));
        // The next started service carries the session as an extra, which must equal the client's
        // session.
        Intent socket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(session, socket.getStringExtra("CONST.SESSTION"));
    }

    /** A known phone with a complete profile opens the main screen. */
    @Test
    public void aCompleteAccountOpensTheMainScreen() {
        String phone = unique("138");
        int guid = newUser(phone, true, "1990-01-01");
        assertEquals(MainActivity.class.getName(), signInWithCode(phone).getComponent().getClassName());
        assertEquals(guid, UserManager.getInstance().getAccount().getGuid());
    }

    /** A check the stand-in does not answer in time stops the progress and says so. */
    @Test
    public void aCheckThatFailsStopsTheProgressAndSaysSo() {
        ForgetPasswordActivity screen = openFromLogin();
        type(screen, R.id.fg_phone, unique("137"));
        screen.findViewById(R.id.fg_get_code).performClick();
        // While the test holds the stand-in's lock it answers nothing, so the check times out.
        synchronized (server()) {
            screen.findViewById(R.id.fg_ok).performClick();
            // The progress dialog must already show once confirm is clicked.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Ten seconds run while the lock is held, so the request cannot be answered in them;
            // the toast is awaited still inside the lock.
            runFor(10000);
            waitFor("the failure", () -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
        }
        // Once the lock is released the failure path must already have dismissed the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Clicks the code sign-in entry on a fresh login screen, then starts the code screen with the
     * intent the login screen started.
     */
    private static ForgetPasswordActivity openFromLogin() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_code).performClick();
        return start(ForgetPasswordActivity.class, nextStarted(login));
    }

    /**
     * Get-code is clicked before confirm so the code field is filled; the returned intent is
     * whatever the screen starts next.
     */
    private static Intent signInWithCode(String phone) {
        ForgetPasswordActivity screen = openFromLogin();
        type(screen, R.id.fg_phone, phone);
        screen.findViewById(R.id.fg_get_code).performClick();
        screen.findViewById(R.id.fg_ok).performClick();
        return nextStarted(screen);
    }
}
