/*
 * Drives the profile screen end to end through Robolectric and checks what reaches the
 * StandInServer and the me tab. The first test follows the verification-code sign-in of a phone
 * number through ForgetPasswordActivity to UserEditActivity, saves the profile and expects
 * MainActivity next. The second test opens the editor from the me tab of a live MainActivity,
 * uploads a cropped avatar and saves a new description. It then resumes MainActivity so the tab is
 * seen to refresh. Each screen is started from the Intent its predecessor queued, so the order of
 * clicks and starts below is the order the app navigates.
 */
package cn.seltevel.bakevm.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.ui.forgetPassword.ForgetPasswordActivity;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.UserEditActivity;
import standin.StandInServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserEditActivityTest extends AppTest {

    @Test
    public void aNewAccountFromTheCodeSignInSavesItsProfileAndEndsOnTheMainScreen() {
        // The number goes through unique so each run signs in with a number no earlier test used,
        // which is what sends the code sign-in down the new-account path.
        String phone = unique("139");
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_code).performClick();
        ForgetPasswordActivity code = start(ForgetPasswordActivity.class, nextStarted(login));
        type(code, R.id.fg_phone, phone);
        type(code, R.id.fg_verify_code, "1234");
        code.findViewById(R.id.fg_ok).performClick();
        Intent next = nextStarted(code);
        // A new account is routed to the profile editor, not to the main screen, and the editor
        // opens with the phone number already filled in as nickname.
        assertEquals(UserEditActivity.class.getName(), next.getComponent().getClassName());

        UserEditActivity edit = start(UserEditActivity.class, next);
        assertEquals(phone, ((TextView) edit.findViewById(R.id.edit_nickname)).getText().toString());
        type(edit, R.id.edit_nickname, "小雨");
        // Choosing male is what the account.sex check below expects to be true.
        edit.findViewById(R.id.edit_male).performClick();
        type(edit, R.id.edit_birthday, "1992-07-15");
        type(edit, R.id.edit_favorite, "爬山");
        type(edit, R.id.edit_description, "周末见");
        // Saving from the title bar's right button both queues MainActivity and finishes the
        // editor, so there is no way back to it.
        edit.tv_right.performClick();
        next = nextStarted(edit);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(edit.isFinishing());

        // The account is found by the guid the code sign-in left in UserManager; name keeps the
        // phone while nickname takes the typed value.
        StandInServer.Account account = server().accounts.get(UserManager.getInstance().getLoginEntity().getGuid());
        assertEquals(phone, account.name);
        assertEquals("小雨", account.nickname);
        assertTrue(account.sex);
        assertEquals("1992-07-15", account.birthday);
        assertEquals("爬山", account.favorite);
        assertEquals("周末见", account.description);
        View me = meTab(start(MainActivity.class, next)).getView();
        assertEquals("小雨", ((TextView) me.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("周末见", ((TextView) me.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void anEditFromTheMeTabWithANewAvatarShowsThereOnReturn() throws IOException {
        String name = unique("edit");
        int guid = newUser(name, false, "1996-01-20");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signIn(name, PASSWORD)).setup();
        MainActivity main = controller.get();
        View me = meTab(main).getView();
        me.findViewById(R.id.tv_me).performClick();
        // MainActivity is paused before the editor starts so that the resume below runs its return
        // path, which is where the me tab must pick up the new description and avatar.
        controller.pause();
        UserEditActivity edit = start(UserEditActivity.class, nextStarted(main));

        edit.findViewById(R.id.edit_head).performClick();
        pickAndCrop(edit, Color.GREEN);
        // The upload finishes off the main thread, so the test polls for its toast before checking
        // that user.png is stored under this guid.
        waitFor("the avatar upload", () -> "已上传".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server().files.get(guid).containsKey("user.png"));
        type(edit, R.id.edit_description, "换了头像");
        edit.tv_right.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        assertEquals("换了头像", server().accounts.get(guid).description);

        // The same View found before the edit is checked, so the tab must be refreshed in place
        // rather than rebuilt.
        controller.resume();
        assertEquals("换了头像", ((TextView) me.findViewById(R.id.tv_content)).getText().toString());
        ImageView head = me.findViewById(R.id.iv_head);
        waitFor("the new avatar", () -> {
            Bitmap avatar = ((BitmapDrawable) head.getDrawable()).getBitmap();
            int centre = avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
            // The centre pixel is checked with a tolerance instead of an exact match to
            // Color.GREEN (0, 255, 0), since cropping, scaling and PNG decoding may shift the
            // channel values a little.
            return Color.green(centre) > 200 && Color.red(centre) < 60;
        });
    }
}
