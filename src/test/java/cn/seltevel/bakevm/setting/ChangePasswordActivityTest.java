/*
 * Checks the change-password flow from SettingActivity for a freshly created user. A mismatched
 * confirmation is refused with a field error first. A matching one must update both the
 * StandInServer account and the locally saved password before the screen finishes. A later login
 * with the old password is then refused with a toast and no next screen, while the new password
 * reaches MainActivity.
 */
package cn.seltevel.bakevm.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.setting.ChangePasswordActivity;
import cn.seltevel.bakevm.ui.setting.SettingActivity;
import cn.seltevel.bakevm.util.SpUtil;

public class ChangePasswordActivityTest extends AppTest {

    @Test
    public void theNextLoginTakesTheNewPasswordAndRefusesTheOldOne() {
        String name = unique("pw");
        int guid = newUser(name, false, "1993-09-09");
        signIn(name, PASSWORD);
        SettingActivity setting = start(SettingActivity.class);
        setting.findViewById(R.id.change_password).performClick();
        ChangePasswordActivity change = start(ChangePasswordActivity.class, nextStarted(setting));
        type(change, R.id.cp_password, "fresh22");
        type(change, R.id.cp_password_again, "fresh23");
        change.findViewById(R.id.cp_ok).performClick();
        // With "fresh22" against "fresh23" the error lands on the confirmation field, and nothing
        // is sent, so the server password stays as created.
        assertEquals("两次密码不一致", ((EditText) change.findViewById(R.id.cp_password_again)).getError().toString());
        type(change, R.id.cp_password_again, "fresh22");
        change.findViewById(R.id.cp_ok).performClick();
        waitFor("the change", change::isFinishing);
        assertEquals("fresh22", server().accounts.get(guid).password);
        // The local copy must change too, or a stored sign-in would keep presenting the old
        // password.
        assertEquals("fresh22", SpUtil.findString("const.password"));

        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_name, name);
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.login_ok).performClick();
        waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts no activity, so the queue of started activities is empty.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), signIn(name, "fresh22").getComponent().getClassName());
    }
}
