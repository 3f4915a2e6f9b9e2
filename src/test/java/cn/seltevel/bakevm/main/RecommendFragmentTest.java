/*
 * Exercises the recommend tab of the main screen: the location prompt and permission, the barrage
 * of nearby users, refresh and filter, following a user from the picture wall, and the message
 * list. Nearby users are made on the test server at a random latitude between -30 and -20 and a
 * longitude fixed per test. Their ages are set through a birthday counted back from YEAR.
 * Positions are fed through locate, and checks on the screen poll with waitFor until the answers
 * show. Filters live in SpUtil keys, and the followed list lives as JSON in preferences named by
 * the user's guid, read back by collection.
 */
package cn.seltevel.bakevm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.manager.UserManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Account;
import cn.seltevel.bakevm.socket.MatchResultActivityTest;
import cn.seltevel.bakevm.ui.adapter.MessageAdapter;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.MyFriendActivity;
import cn.seltevel.bakevm.ui.user.PicWallActivity;
import cn.seltevel.bakevm.util.SpUtil;
import cn.seltevel.bakevm.view.MYBarrageView;
import standin.StandInServer;

public class RecommendFragmentTest extends AppTest {
    /**
     * Turns an age into a birthday: age 30 gives (YEAR - 30)-06-01.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    @Test
    public void asksForTheLocationThenShowsTheNearbyUsersThatPassTheFilters() {
        String me = unique("near");
        int myGuid = newUser(me, true, "1990-05-01");
        double lat = -20 - Math.random() * 10, lon = 140;
        // Only this woman aged 30 passes every filter set below: female, ages 24 to 35, not
        // followed and with a birthday.
        String shown = nearby("woman", false, 30, lat, lon);
        String man = nearby("man", true, 30, lat, lon);
        String older = nearby("older", false, 40, lat, lon);
        String followed = nearby("followed", false, 30, lat, lon);
        String noBirthday = nearby("nobirthday", false, 30, lat, lon);
        // An empty birthday gives no age, and the test expects such a user to be left out.
        server().accounts.get(guidOf(noBirthday)).birthday = "";
        Intent next = signIn(me, PASSWORD);
        // Sex setting 1 is the value the filter popup saves for the female button, as the refresh
        // test checks.
        SpUtil.saveOrUpdate(Const.Sp.Sex_Setting, 1);
        SpUtil.saveOrUpdate(Const.Sp.Age_Min, 24);
        SpUtil.saveOrUpdate(Const.Sp.Age_Max, 35);
        // The followed list is JSON under collection in preferences named by the user's guid; one
        // entry holding only a guid marks that user followed.
        RuntimeEnvironment.getApplication().getSharedPreferences(String.valueOf(myGuid), 0).edit()
                .putString("collection", "[{\"guid\":" + guidOf(followed) + "}]").commit();

        MainActivity main = start(MainActivity.class, next);
        // The prompt comes first, and only its positive button leads to the permission request.
        MainActivityTest.dialogSaying("需要获取您的地理位置信息，为您推荐附近的用户").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // calls the result callback by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the granted toast", () -> "获取位置权限成功".equals(ShadowToast.getTextOfLatestToast()));

        // The wait ends when the server has stored exactly this latitude on the user's account.
        locate(lat, lon, "my position on the stand-in", () -> server().accounts.get(myGuid).latitude == lat);
        assertEquals(lon, server().accounts.get(myGuid).longitude, 1e-9);
        // Waiting for the one user who should show, then reading the list once, keeps the
        // exclusions from being checked on an unfilled barrage.
        waitFor("the barrage", () -> barrage(main).contains(shown));
        List<String> names = barrage(main);
        assertFalse(names.contains(me));
        assertFalse(names.contains(man));
        assertFalse(names.contains(older));
        assertFalse(names.contains(followed));
        assertFalse(names.contains(noBirthday));
        // started at the right edge, the items cross to the left
        assertTrue(main.<MYBarrageView>findViewById(R.id.myBarrageView).getChildAt(0).getTranslationX() < 0);
    }

    @Test
    public void aPositionReportThatFailsIsHandled() {
        String me = unique("report");
        newUser(me, true, "1990-05-01");
        // Errors RxJava cannot deliver go to this list instead of the default handler, so an
        // unhandled failure is recorded rather than thrown.
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            mainScreen(me);
            // While the test holds the stand-in's lock it answers nothing, so the report times out.
            synchronized (server()) {
                // The wait ends either when an error reaches the Rx handler or when the fragment
                // logs a line starting with setAccount.
                locate(-20 - Math.random() * 10, 143, "the report's failure", () -> !unhandled.isEmpty()
                        || ShadowLog.getLogsForTag("RecommendFragment").stream().anyMatch(l -> l.msg.startsWith("setAccount")));
            }
            // An empty list shows the failure was handled inside the fragment.
            assertEquals(List.of(), unhandled);
        } finally {
            // Resetting to null restores RxJava's default handling for later tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void refreshQueriesOnceIn3SecondsAndTheFilterSavesAndRefreshes() {
        String me = unique("refresh");
        newUser(me, true, "1990-05-01");
        double lat = -20 - Math.random() * 10, lon = 141;
        String woman = nearby("woman", false, 30, lat, lon);
        String man = nearby("man", true, 30, lat, lon);
        // Before any filter is saved, the man must show in the barrage as well as the woman.
        MainActivity main = located(me, lat, lon, woman);
        assertTrue(barrage(main).contains(man));

        // the second click comes while the first is answered (a running barrage moves Robolectric's clock on)
        String later = nearby("later", false, 30, lat, lon);
        main.findViewById(R.id.tv_refresh).performClick();
        // One second after the first refresh the 3 s window is still open, so the next click is
        // refused with a toast.
        sleep(1000);
        String tooSoon = nearby("soon", false, 30, lat, lon);
        main.findViewById(R.id.tv_refresh).performClick();
        assertEquals("3秒内请勿多次刷新", ShadowToast.getTextOfLatestToast());
        waitFor("the refreshed barrage", () -> barrage(main).contains(later));
        // One more second after the refreshed barrage confirms the refused click brought no new
        // query.
        runFor(1000);
        assertFalse(barrage(main).contains(tooSoon));

        main.findViewById(R.id.tv_filter).performClick();
        // The popup is read from Robolectric's latest popup window; its views are set directly and
        // confirm saves them.
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(filter.isShowing());
        View pop = filter.getContentView();
        pop.<RadioButton>findViewById(R.id.filter_sex_female).setChecked(true);
        pop.<EditText>findViewById(R.id.filter_age_min).setText("24");
        pop.<EditText>findViewById(R.id.filter_age_max).setText("35");
        pop.findViewById(R.id.filter_confirm).performClick();
        assertFalse(filter.isShowing());
        assertEquals(1, SpUtil.findInt(Const.Sp.Sex_Setting));
        assertEquals(24, SpUtil.findInt(Const.Sp.Age_Min));
        assertEquals(35, SpUtil.findInt(Const.Sp.Age_Max));
        // Confirm also refreshes: the user made during the refused window now shows and the man is
        // filtered out.
        waitFor("the filtered barrage", () -> barrage(main).contains(tooSoon) && !barrage(main).contains(man));

        // opened again it shows the saved choices; cancelling keeps them
        main.findViewById(R.id.tv_filter).performClick();
        // The earlier pop reference is read again, so the popup must reuse its content view when
        // reopened.
        assertTrue(pop.<RadioButton>findViewById(R.id.filter_sex_female).isChecked());
        assertEquals("24", pop.<EditText>findViewById(R.id.filter_age_min).getText().toString());
        pop.<RadioButton>findViewById(R.id.filter_sex_male).setChecked(true);
        pop.findViewById(R.id.filter_cancel).performClick();
        assertEquals(1, SpUtil.findInt(Const.Sp.Sex_Setting));
    }

    @Test
    public void tappingAUserOpensThePicWallAndFollowingStoresIt() {
        String me = unique("follow");
        int myGuid = newUser(me, true, "1990-05-01");
        double lat = -20 - Math.random() * 10, lon = 142;
        String woman = nearby("woman", false, 30, lat, lon);
        MainActivity main = located(me, lat, lon, woman);

        // Tapping a barrage item starts the picture wall for a result with request code 100.
        barrageItem(main, woman).performClick();
        ShadowActivity.IntentForResult wall = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, wall.requestCode);
        assertEquals(PicWallActivity.class.getName(), wall.intent.getComponent().getClassName());
        PicWallActivity picWall = start(PicWallActivity.class, wall.intent);
        waitFor("the profile", () -> woman.contentEquals(picWall.<TextView>findViewById(R.id.pic_wall_name).getText()));
        // tv_right is read as a field of the activity; before the click it shows the follow label.
        assertEquals("关注", picWall.tv_right.getText().toString());
        picWall.tv_right.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picWall).getResultCode());
        Intent followed = shadowOf(picWall).getResultIntent();

        // The wall's result intent is handed to the main screen's onActivityResult by hand.
        shadowOf(main).callOnActivityResult(100, Activity.RESULT_OK, followed);
        assertEquals("关注成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(guidOf(woman)), collection(myGuid));
        // once more: already followed, nothing happens
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).callOnActivityResult(100, Activity.RESULT_OK, followed);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(List.of(guidOf(woman)), collection(myGuid));

        // a friend cannot be followed
        String friend = nearby("friend", false, 30, lat, lon);
        // matchInDirect is called on the service directly with the friend's guid as GoodsID and
        // enabled 1, and blocks until it answers.
        Map<String, Object> accept = new HashMap<>();
        accept.put("GoodsID", guidOf(friend));
        accept.put("enabled", 1);
        ServiceBuilder.getService().matchInDirect(UserManager.getInstance().getLoginEntity().getSession(), accept).blockingFirst();
        // Opening the friend screen fills FriendManager's list; the wait ends when the friend is
        // in it.
        start(MyFriendActivity.class);
        waitFor("the friend list", () -> FriendManager.getInstance().getList() != null
                && FriendManager.getInstance().getList().stream().anyMatch(f -> f.getGoodsID() == guidOf(friend)));
        // The result holds an id extra and an Account parsed from JSON carrying only the guid.
        Intent friendResult = new Intent().putExtra("id", guidOf(friend))
                .putExtra("friInfo", App.get().getGson().fromJson("{\"guid\":" + guidOf(friend) + "}", Account.class));
        shadowOf(main).callOnActivityResult(100, Activity.RESULT_OK, friendResult);
        assertEquals("你们已经是好友了，无法关注", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(guidOf(woman)), collection(myGuid));
    }

    @Test
    public void othersRobotNotesAndMatchesShowInTheMessageList() {
        String me = unique("list");
        int myGuid = newUser(me, true, "1990-05-01");
        Intent next = signIn(me, PASSWORD);
        // The socket service is run so the server gets a connection for this user.
        runSocketService();
        MainActivity main = start(MainActivity.class, next);
        // conns holds the server's connections, and the wait ends when one is bound to this guid.
        waitFor("the socket binding", () -> server().conns.stream().anyMatch(c -> c.guid == myGuid));

        String first = unique("poster"), second = unique("poster");
        // Two other users post to robot 442; the list must show a topic row for each and also a
        // match row, which rows reports as pair.
        MatchResultActivityTest.postToRobot(newUser(first, false, "1995-01-01"), 442);
        MatchResultActivityTest.postToRobot(newUser(second, true, "1995-01-01"), 442);
        RecyclerView list = main.findViewById(R.id.message_list);
        waitFor("two topic rows and a match row", () -> rows(list).contains(first + " 游戏运动话题")
                && rows(list).contains(second + " 游戏运动话题") && rows(list).contains("pair"));
    }

    @Test
    public void theMessageListAnnouncesAnAddedRowAtItsPlaceAndRedrawsAResetList() {
        String me = unique("list");
        newUser(me, true, "1990-05-01");
        MainActivity main = start(MainActivity.class, signIn(me, PASSWORD));
        RecyclerView list = main.findViewById(R.id.message_list);
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        List<Integer> inserted = new ArrayList<>();
        // The observer records only the start of each insert, so 0 then 1 shows each add is
        // announced at the end of the list.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        // topicMessage builds the JSON that add takes: a RobotNotes path, a nickname and robot id
        // 442.
        adapter.add(topicMessage("小明"));
        adapter.add(topicMessage("小红"));
        assertEquals(List.of(0, 1), inserted);
        assertEquals(List.of("小明", "小红"), shownNames(list));

        // reset replaces the whole list, and laying it out again must show only the new row.
        adapter.reset(new ArrayList<>(List.of(topicMessage("小刚"))));
        assertEquals(List.of("小刚"), shownNames(list));
    }

    private static String topicMessage(String nickname) {
        return "{\"path\":\"Account/RobotNotes\",\"nickname\":\"" + nickname + "\",\"RobotID\":442}";
    }

    /** Lays the message list out and returns the names on its rows. */
    private static List<String> shownNames(RecyclerView list) {
        // An explicit measure and layout at 1080 by 1000 makes the list create rows for its
        // current data before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_msg_name)).getText().toString());
        }
        return names;
    }

    /** A user near the given place, of the given age; returns the nickname. */
    private static String nearby(String prefix, boolean male, int age, double lat, double lon) {
        String name = unique(prefix);
        // newUser returns the guid, which fetches the server account so it can be moved 0.001
        // degrees north of the given point.
        StandInServer.Account account = server().accounts.get(newUser(name, male, (YEAR - age) + "-06-01"));
        account.latitude = lat + 0.001;
        account.longitude = lon;
        return name;
    }

    private static int guidOf(String name) {
        // Finds the account by nickname; get() fails the test if no such account exists.
        return server().accounts.values().stream().filter(a -> a.nickname.equals(name)).findFirst().get().guid;
    }

    /** Signs in with the location allowed and waits for the barrage to show the user. */
    private static MainActivity located(String me, double lat, double lon, String shown) {
        Intent next = signIn(me, PASSWORD);
        // The permission is granted before start, so the test answers no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = start(MainActivity.class, next);
        locate(lat, lon, "the barrage", () -> barrage(main).contains(shown));
        return main;
    }

    private static List<String> barrage(MainActivity main) {
        List<String> names = new ArrayList<>();
        MYBarrageView view = main.findViewById(R.id.myBarrageView);
        // Each child of the barrage view is read as a TextView holding one nickname.
        for (int i = 0; i < view.getChildCount(); i++) {
            names.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static View barrageItem(MainActivity main, String name) {
        MYBarrageView view = main.findViewById(R.id.myBarrageView);
        for (int i = 0; i < view.getChildCount(); i++) {
            // Fails the test with the name when no item shows it, so callers need no null check.
            if (name.contentEquals(((TextView) view.getChildAt(i)).getText())) return view.getChildAt(i);
        }
        throw new AssertionError("no barrage item " + name);
    }

    private static List<Integer> collection(int guid) {
        // Reads the followed list from preferences named by the guid; a missing key reads as an
        // empty array.
        String json = RuntimeEnvironment.getApplication().getSharedPreferences(String.valueOf(guid), 0).getString("collection", "[]");
        List<Integer> guids = new ArrayList<>();
        for (Account account : App.get().getGson().fromJson(json, Account[].class)) guids.add(account.getGuid());
        return guids;
    }

    /** The message list's rows as its adapter draws them: "name topic", or "pair" for two avatars. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound apart from the layout, so rows beyond the visible area
            // are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            TextView name = row.findViewById(R.id.tv_msg_name);
            // Rows with a name view are topic rows; other rows count as pair only when both
            // avatars hold a drawable, and the rest are skipped.
            if (name != null) {
                rows.add(name.getText() + " " + row.<TextView>findViewById(R.id.tv_msg_ai_name).getText());
            } else if (row.<ImageView>findViewById(R.id.img_msg2_head).getDrawable() != null
                    && row.<ImageView>findViewById(R.id.img_msg2_head2).getDrawable() != null) {
                rows.add("pair");
            }
        }
        return rows;
    }
}
