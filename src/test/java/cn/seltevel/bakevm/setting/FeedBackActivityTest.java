/*
 * Checks that feedback sent from SettingActivity is refused while empty. Once text is typed, the
 * StandInServer must store the feedback under the signed-in user's guid, after which the screen
 * finishes with a success toast.
 */
package cn.seltevel.bakevm.setting;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.ui.setting.FeedBackActivity;
import cn.seltevel.bakevm.ui.setting.SettingActivity;

public class FeedBackActivityTest extends AppTest {

    @Test
    public void theStandInStoresTheFeedbackOfTheSignedInUser() {
        String name = unique("fb");
        int guid = newUser(name, true, "1988-02-02");
        signIn(name, PASSWORD);
        SettingActivity setting = start(SettingActivity.class);
        setting.findViewById(R.id.feedback).performClick();
        FeedBackActivity feedback = start(FeedBackActivity.class, nextStarted(setting));
        feedback.findViewById(R.id.feedback_send).performClick();
        // Sending with an empty box sets an error on the field instead of finishing.
        assertEquals("请输入", ((EditText) feedback.findViewById(R.id.feedback_content)).getError().toString());

        // The user's unique name is appended so this entry can be told apart from feedback stored
        // by other tests on the same server.
        String text = "希望多一些话题 " + name;
        type(feedback, R.id.feedback_content, text);
        feedback.findViewById(R.id.feedback_send).performClick();
        waitFor("the feedback sent", feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> stored = null;
        // The whole list is scanned and the last matching entry kept; if none matches, stored
        // stays null and the assertion fails.
        for (Map<String, String> message : server().feedback) {
            if (text.equals(message.get("content"))) {
                stored = message;
            }
        }
        // The server keeps the guid as text, so the int is converted before comparing.
        assertEquals(String.valueOf(guid), stored.get("guid"));
    }
}
