/*
 * Checks password sign-in on the login screen against the test server. Each test types a name and
 * password, clicks confirm, and reads the started intent to see which screen follows. A success
 * must leave the session in UserManager and map that session to the account in the server's
 * sessions. It must also store the name and password in shared preferences under the keys used
 * here and pass the session to the started service. The refusal test makes an account with the
 * shared PASSWORD and types a different one.
 */
package cn.seltevel.bakevm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.UserEditActivity;
import cn.seltevel.bakevm.util.SpUtil;

public class LoginActivityTest extends AppTest {

    /** The right password stores the session, saves name and password, starts the socket, opens the main screen. */
    @Test
    public void theRightPasswordOpensTheMainScreen() {
        String name = unique("login");
        int guid = newUser(name, true, "1990-05-01");
        Intent next = signIn(name, PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String session = UserManager.getInstance().getLoginEntity().getSession();
        assertEquals(guid, (int) server().sessions.get(session));
        assertEquals(guid, UserManager.getInstance().getAccount().getGuid());
        assertEquals(name, SpUtil.findString(" const.name"));
        assertEquals(PASSWORD, SpUtil.findString("const.password"));
        Intent socket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(session, socket.getStringExtra("CONST.SESSTION"));
    }

    /** Empty fields are flagged, a wrong password is refused with a message and the screen stays. */
    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        String name = unique("wrong");
        newUser(name, false, "1991-06-02");
        LoginActivity login = start(LoginActivity.class);
        EditText nameField = login.findViewById(R.id.login_name);
        EditText passwordField = login.findViewById(R.id.login_password);
        // With both fields empty each gets its own error, so both are checked and not only the
        // first.
        login.findViewById(R.id.login_ok).performClick();
        assertNotNull(nameField.getError());
        assertNotNull(passwordField.getError());

        type(login, R.id.login_name, name);
        // Prefixing the shared password gives one that cannot match.
        type(login, R.id.login_password, "not" + PASSWORD);
        login.findViewById(R.id.login_ok).performClick();
        waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // The password key reads as empty, so a refused sign-in must save no password.
        assertEquals("", SpUtil.findString("const.password"));
    }

    /** A profile without favorite or description is completed first. */
    @Test
    public void anIncompleteProfileOpensTheProfileEdit() {
        String name = unique("bare");
        // Created straight on the server instead of through newUser; the test expects this account
        // to count as incomplete.
        server().createUser(name, PASSWORD, name, true, "1993-07-03");
        assertEquals(UserEditActivity.class.getName(), signIn(name, PASSWORD).getComponent().getClassName());
    }
}
