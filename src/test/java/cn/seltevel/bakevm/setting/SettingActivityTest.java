/*
 * Exercises SettingActivity for a new user signed in before every test. The tests cover the update
 * mark driven by the server's version config and the four text pages shown from bundled assets.
 * They also cover the sex and age-band dialogs saved through SpUtil, cache and AI-chat cleaning,
 * and logout. Logout must end the server session, finish the open screens, clear the stored
 * credentials and stop ConnectService. Dialogs are reached through ShadowAlertDialog, and the main
 * looper is idled where the dialog's button handler has to run before its preferences are read.
 */
package cn.seltevel.bakevm.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.service.ConnectService;
import cn.seltevel.bakevm.ui.launch.LauncherActivity;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.setting.AboutActivity;
import cn.seltevel.bakevm.ui.setting.HelpActivity;
import cn.seltevel.bakevm.ui.setting.PrivacyActivity;
import cn.seltevel.bakevm.ui.setting.SettingActivity;
import cn.seltevel.bakevm.ui.setting.UserRuleActivity;
import cn.seltevel.bakevm.util.SpUtil;

public class SettingActivityTest extends AppTest {
    /**
     * Key of the server config entry the settings screen compares with the app's version.
     */
    private static final String VERSION = "Version#Android";
    private int guid;
    private Intent mainScreen;

    /**
     * Runs before each test, so every test works on its own freshly created, signed-in account;
     * mainScreen keeps the Intent sign-in returned for the logout test.
     */
    @Before
    public void signInNewUser() {
        String name = unique("set");
        guid = newUser(name, true, "1990-05-01");
        mainScreen = signIn(name, PASSWORD);
    }

    @Test
    public void theUpdateMarkShowsOnlyWhenTheStandInHasANewerVersion() {
        // The seeded value is kept and put back in finally, so later tests on the same server see
        // the config as it was even if an assertion here fails.
        String seeded = server().config.get(VERSION);
        try {
            server().config.put(VERSION, "2");
            SettingActivity newer = start(SettingActivity.class);
            assertEquals("1.0", ((TextView) newer.findViewById(R.id.version_name)).getText().toString());
            waitFor("the update mark", () -> newer.findViewById(R.id.iv_version_tip).getVisibility() == View.VISIBLE);
            server().config.put(VERSION, "1");
            SettingActivity same = start(SettingActivity.class);
            // The mark's absence can't be polled for, so the test gives the version check 1500 ms
            // to complete before asserting it stayed hidden.
            runFor(1500);
            assertEquals(View.GONE, same.findViewById(R.id.iv_version_tip).getVisibility());
        } finally {
            server().config.put(VERSION, seeded);
        }
    }

    @Test
    public void aboutHelpAgreementAndPrivacyShowTheirText() throws IOException {
        SettingActivity setting = start(SettingActivity.class);
        int[] entries = {R.id.about_us, R.id.help, R.id.law, R.id.privacy_policy};
        Class<?>[] screens = {AboutActivity.class, HelpActivity.class, UserRuleActivity.class, PrivacyActivity.class};
        String[] assets = {"About.txt", "Help.txt", "UserProtocol.txt", "PrivacyPolicy.txt"};
        // The four arrays are read by the same index: entry i must open screens[i], which loads
        // assets[i] into its WebView.
        for (int i = 0; i < entries.length; i++) {
            setting.findViewById(entries[i]).performClick();
            Intent next = nextStarted(setting);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Activity screen = start(screens[i].asSubclass(Activity.class), next);
            WebView web = screen.findViewById(R.id.show);
            assertEquals("file:///android_asset/" + assets[i], shadowOf(web).getLastLoadedUrl());
            try (InputStream text = screen.getAssets().open(assets[i])) {
                // Reading one byte that is not -1 proves the asset exists and is not empty.
                assertTrue(assets[i], text.read() != -1);
            }
        }
    }

    @Test
    public void theSexChoiceIsSavedOnChangeAndTheAgeBandOnOk() {
        SettingActivity setting = start(SettingActivity.class);
        setting.findViewById(R.id.show_sex).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rb_female).performClick();
        // The sex choice is saved as soon as a radio button is clicked, without any OK; the female
        // button is stored as 1.
        assertEquals(1, SpUtil.findInt(Const.Sp.Sex_Setting));

        int[] bands = {R.id.age_free, R.id.age_max_25, R.id.age_max_35, R.id.age_max_50, R.id.age_min_50};
        // bounds[i] holds the Age_Min and Age_Max saved for bands[i]; for example the third band,
        // age_max_35, saves 24 and 35, and the free band saves 0 and 100.
        int[][] bounds = {{0, 100}, {0, 25}, {24, 35}, {34, 51}, {50, 100}};
        int shown = R.id.age_free;
        // The loop runs from the last band down so each reopening must show the band chosen in the
        // previous round; the first opening shows age_free, the default for a new user.
        for (int i = bands.length - 1; i >= 0; i--) {
            AlertDialog dialog = ageDialog(setting);
            assertEquals(shown, ((RadioGroup) dialog.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
            dialog.findViewById(bands[i]).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The OK handler's work is posted to the main looper, so it is idled before the saved
            // values are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, SpUtil.findInt(Const.Sp.Age_Setting));
            assertEquals(bounds[i][0], SpUtil.findInt(Const.Sp.Age_Min));
            assertEquals(bounds[i][1], SpUtil.findInt(Const.Sp.Age_Max));
            shown = bands[i];
        }
        AlertDialog dialog = ageDialog(setting);
        dialog.findViewById(R.id.age_min_50).performClick();
        // Cancelling after picking age_min_50 must leave the last saved band: index 0 with a
        // maximum of 100, from the final loop round.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SpUtil.findInt(Const.Sp.Age_Setting));
        assertEquals(100, SpUtil.findInt(Const.Sp.Age_Max));
    }

    /**
     * Opens the age dialog from its settings row and returns it as the most recent dialog shown.
     */
    private static AlertDialog ageDialog(SettingActivity setting) {
        setting.findViewById(R.id.set_age).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cleaningReportsTheCacheSizeAndEmptiesTheAiChatHistories() throws IOException {
        SettingActivity setting = start(SettingActivity.class);
        File inside = new File(setting.getCacheDir(), "a.bin");
        File outside = new File(setting.getExternalCacheDir(), "dir/b.bin");
        outside.getParentFile().mkdirs();
        write(inside, 3072);
        write(outside, 2048);
        setting.findViewById(R.id.clean_cache).performClick();
        // 3072 bytes in the internal cache plus 2048 in a nested folder of the external cache make
        // 5120 bytes, reported as 5.0KB, and both files must be deleted.
        assertEquals("清除5.0KB", ShadowToast.getTextOfLatestToast());
        assertFalse(inside.exists() || outside.exists());

        SharedPreferences chats = setting.getSharedPreferences(String.valueOf(guid), Context.MODE_PRIVATE);
        // The chat histories live in preferences named by the user's guid; the test expects the
        // keys "92" and "442" to be emptied to "" while "other" keeps its value.
        chats.edit().putString("92", "[{\"text\":\"你好\"}]").putString("442", "[{\"text\":\"在吗\"}]").putString("other", "keep").commit();
        setting.findViewById(R.id.clean_record).performClick();
        assertEquals("已清除聊天记录", ShadowToast.getTextOfLatestToast());
        assertEquals("", chats.getString("92", null));
        assertEquals("", chats.getString("442", null));
        assertEquals("keep", chats.getString("other", null));
    }

    /**
     * Writes size zero bytes, so only the file length matters to the size report.
     */
    private static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void logoutEndsTheSessionClosesTheQueuedScreensAndTheNextLaunchAsksToSignIn() {
        String session = UserManager.getInstance().getLoginEntity().getSession();
        MainActivity main = start(MainActivity.class, mainScreen);
        main.findViewById(R.id.tv_setting).performClick();
        SettingActivity setting = start(SettingActivity.class, nextStarted(main));
        setting.findViewById(R.id.loginout).performClick();
        // Logout queues LoginActivity and shows its toast before the later checks run.
        assertEquals(LoginActivity.class.getName(), nextStarted(setting).getComponent().getClassName());
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertFalse(server().sessions.containsKey(session));
        // Both MainActivity and SettingActivity were open, and both must be finishing after
        // logout.
        assertTrue(main.isFinishing() && setting.isFinishing());
        assertEquals("", SpUtil.findString(" const.name"));
        assertEquals("", SpUtil.findString("const.password"));
        // The first stopped service recorded by the application must be ConnectService.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ConnectService.class.getName(), stopped.getComponent().getClassName());

        LauncherActivity launcher = start(LauncherActivity.class);
        // With the stored credentials cleared, the launcher goes to sign-in instead of the main
        // screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
    }
}
