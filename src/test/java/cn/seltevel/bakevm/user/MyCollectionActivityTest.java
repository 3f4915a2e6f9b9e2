/*
 * Tests the followed-users screen opened from the Me tab. The follows are seeded as a JSON array
 * of accounts under "collection" in a preferences file named after my guid, and rows appear only
 * after a fix at a fixed point is passed to locate, which fix() wraps. The tests check each row's
 * name, sex icon, age and distance, unfollowing from the list and from a search result, searching
 * by account name and by nickname, chat with a friend and with a stranger, and avatar recycling.
 * They also cover a pause before the fix and the lack of location consent. After each change the
 * stored JSON is read back, so removals must reach the preferences and not only the adapter.
 */
package cn.seltevel.bakevm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocationClient;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.friend.Peer;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.MyCollectionActivity;
import cn.seltevel.bakevm.ui.user.MyFriendActivity;
import standin.StandInServer;

public class MyCollectionActivityTest extends AppTest {

    private final String name = unique("lme");
    private final int me = newUser(name, true, "1990-01-01");

    /** Follows the users, as the nearby list does: a JSON list of their accounts in my prefs file. */
    private void follow(int... guids) {
        List<StandInServer.Account> accounts = new ArrayList<>();
        // The tests expect rows in the order of the guids given here when they read rows 0 and 1.
        for (int guid : guids) accounts.add(server().accounts.get(guid));
        RuntimeEnvironment.getApplication().getSharedPreferences(String.valueOf(me), Context.MODE_PRIVATE)
                .edit().putString("collection", new Gson().toJson(accounts)).commit();
    }

    private String stored() {
        // Returns null when nothing has been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(String.valueOf(me), Context.MODE_PRIVATE).getString("collection", null);
    }

    private static RecyclerView rows(MyCollectionActivity follows) {
        return follows.findViewById(R.id.cl_recyclerview);
    }

    private static String rowName(MyCollectionActivity follows, int position) {
        return ((TextView) rows(follows).getChildAt(position).findViewById(R.id.cl_name)).getText().toString();
    }

    private static void fix(MyCollectionActivity follows) {
        // The condition waits for an adapter and at least one attached row, so it suits only tests
        // that have follows.
        locate(48.8566, 2.3522, "the follows", () -> rows(follows).getAdapter() != null && rows(follows).getChildCount() > 0);
    }

    @Test
    public void withoutFollowsTheEmptyViewShows() {
        MyCollectionActivity follows = openFromMeTab(name, R.id.tv_my_follow, MyCollectionActivity.class);
        // No row will ever appear, so the wait is bounded by 4 seconds of wall time instead,
        // giving a fix time to arrive before the empty view is checked.
        long end = System.currentTimeMillis() + 4000;
        locate(48.8566, 2.3522, "the fix", () -> System.currentTimeMillis() > end);
        assertEquals(View.VISIBLE, follows.findViewById(R.id.cl_empty_view).getVisibility());
        assertEquals(0, rows(follows).getChildCount());
    }

    @Test
    public void listsFollowsAfterTheFixAndUnfollowsForGood() {
        int she = locatedWoman();
        int he = newUser(unique("lfo"), true, "1980-01-01");
        follow(she, he);
        MyCollectionActivity follows = openFromMeTab(name, R.id.tv_my_follow, MyCollectionActivity.class);
        fix(follows);
        assertEquals(2, rows(follows).getAdapter().getItemCount());
        View row = rows(follows).getChildAt(0);
        assertEquals(server().accounts.get(she).nickname, rowName(follows, 0));
        // The sex icon is compared by the drawable resource it was created from.
        assertEquals(R.drawable.ic_ai_list_female, shadowOf(((ImageView) row.findViewById(R.id.cl_sex)).getDrawable()).getCreatedFromResId());
        // The age shown is the current year minus the birth year 1995, followed by the 岁 unit.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1995) + "岁", ((TextView) row.findViewById(R.id.cl_year)).getText().toString());
        // She is 0.01 degree of latitude from the fix (48.8666 against 48.8566); at about 111.2 km
        // per degree that gives 1.112 km, printed with three decimals.
        assertEquals("1.112km", ((TextView) row.findViewById(R.id.cl_distance)).getText().toString());
        // The test gives him no position, and his row hides the distance.
        assertEquals(View.GONE, rows(follows).getChildAt(1).findViewById(R.id.cl_distance).getVisibility());

        // The unfollow takes effect at once: its toast is asserted before any wait.
        row.findViewById(R.id.cl_cancle).performClick();
        assertEquals("取关成功", ShadowToast.getTextOfLatestToast());
        waitFor("the unfollowed row to leave", () -> rows(follows).getAdapter().getItemCount() == 1);
        // The trailing comma keeps one guid from matching a longer one; she is gone from storage
        // while he remains.
        assertFalse(stored().contains("\"guid\":" + she + ","));
        assertTrue(stored().contains("\"guid\":" + he + ","));
    }

    @Test
    public void aRecycledRowShowsItsNewAccountsAvatarAndDistance() {
        int she = locatedWoman();
        int he = newUser(unique("lfo"), true, "1980-01-01");
        // His avatar has to be downloaded from the server, while hers is already a 12-pixel file
        // in the cache, named after her guid.
        new Peer(he).upload("user.png", 8);
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        writePng(new File(cache, she + ".png"), Color.BLUE, 12);
        follow(she, he);
        MyCollectionActivity follows = openFromMeTab(name, R.id.tv_my_follow, MyCollectionActivity.class);
        fix(follows);
        // His row, still downloading his avatar, is rebound to her with her avatar at hand.
        View row = rebound(rows(follows), 1, 0, new File(cache, he + ".png")).itemView;
        ImageView head = row.findViewById(R.id.cl_head);
        // A width of 12 shows her cached image rather than his 8-pixel download.
        waitFor("her avatar", () -> head.getDrawable().getIntrinsicWidth() == 12);
        // The distance that his row hid becomes visible again once the row is bound to her.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cl_distance).getVisibility());
        assertEquals("1.112km", ((TextView) row.findViewById(R.id.cl_distance)).getText().toString());
    }

    /** A woman of 1995 about 1.1 km from the fix the tests give. */
    private static int locatedWoman() {
        int she = newUser(unique("lfo"), false, "1995-01-01");
        // Placed 0.01 degree north of the point fix() gives, which yields the 1.112 km shown.
        server().accounts.get(she).latitude = 48.8666;
        server().accounts.get(she).longitude = 2.3522;
        return she;
    }

    @Test
    public void searchesByAccountNameAndByNickname() {
        String account = unique("lsearch");
        int found = newUser(account, false, "1995-01-01");
        // A nickname different from the account name lets the two searches be told apart.
        server().accounts.get(found).nickname = unique("昵称");
        // Only another user is followed, yet the searches below still list the found user, so
        // results are not limited to the follows.
        follow(newUser(unique("lfo"), true, "1980-01-01"));
        MyCollectionActivity follows = openFromMeTab(name, R.id.tv_my_follow, MyCollectionActivity.class);
        fix(follows);
        ((SearchView) follows.findViewById(R.id.searchview)).setQuery(account, true);
        // The first search view matches account names.
        waitFor("the user found by account name", () -> rows(follows).getChildCount() == 1 && rowName(follows, 0).equals(server().accounts.get(found).nickname));
        ((SearchView) follows.findViewById(R.id.searchview)).setQuery(server().accounts.get(found).nickname, true);
        // Searching the nickname in the account-name view finds nobody.
        waitFor("nobody has that account name", () -> rows(follows).getAdapter().getItemCount() == 0);
        ((SearchView) follows.findViewById(R.id.searchview2)).setQuery(server().accounts.get(found).nickname, true);
        // The second search view matches nicknames.
        waitFor("the user found by nickname", () -> rows(follows).getChildCount() == 1 && rowName(follows, 0).equals(server().accounts.get(found).nickname));
    }

    @Test
    public void chatAsksForFriendshipUnlessWeAreFriends() {
        Peer friend = new Peer(newUser(unique("lfr"), false, "1995-01-01"));
        // The friend's side sends a relation naming me with enabled set to 1, which gives my
        // friend list one entry.
        friend.call("Set/Goods/0", "{\"GoodsID\":" + me + ",\"enabled\":1}");
        int stranger = newUser(unique("lst"), false, "1995-01-01");
        follow(friend.guid, stranger);
        MainActivity main = mainScreen(name);
        // The friend list, once seen, tells who my friends are.
        MyFriendActivity friends = tap(main, R.id.tv_my_friend, MyFriendActivity.class);
        // Waits for exactly one friend row, the friend set up above.
        waitFor("my friends", () -> ((RecyclerView) friends.findViewById(R.id.fri_recyclerview)).getChildCount() == 1);
        MyCollectionActivity follows = tap(main, R.id.tv_my_follow, MyCollectionActivity.class);
        fix(follows);

        rows(follows).getChildAt(0).findViewById(R.id.cl_chat).performClick();
        // Row 0 is the friend, because the follows were stored in that order; chat there only
        // shows this toast.
        assertEquals("你们已经是好友了", ShadowToast.getTextOfLatestToast());
        rows(follows).getChildAt(1).findViewById(R.id.cl_chat).performClick();
        // Chatting with the stranger sends a request and removes the row.
        waitFor("the request's row to leave", () -> rows(follows).getAdapter().getItemCount() == 1);
        // The request is a relation from me to the stranger with enabled 0, unlike the friend's
        // enabled 1.
        assertTrue(server().relations.stream().anyMatch(r -> r.AccountID == me && r.GoodsID == stranger && r.enabled == 0));
        assertFalse(stored().contains("\"guid\":" + stranger + ","));
    }

    @Test
    public void unfollowingASearchResultUnfollowsForGood() {
        String account = unique("lsearch");
        int she = newUser(account, false, "1995-01-01");
        int he = newUser(unique("lfo"), true, "1980-01-01");
        follow(she, he);
        MyCollectionActivity follows = openFromMeTab(name, R.id.tv_my_follow, MyCollectionActivity.class);
        fix(follows);
        ((SearchView) follows.findViewById(R.id.searchview)).setQuery(account, true);
        // The row's name is compared with the account name, since this user's nickname was left as
        // newUser set it.
        waitFor("the user found", () -> rows(follows).getChildCount() == 1 && rowName(follows, 0).equals(account));
        rows(follows).getChildAt(0).findViewById(R.id.cl_cancle).performClick();
        waitFor("the unfollowed row to leave", () -> rows(follows).getAdapter().getItemCount() == 0);
        // Unfollowing from a search result also reaches the stored follows, leaving only him.
        assertFalse(stored().contains("\"guid\":" + she + ","));
        assertTrue(stored().contains("\"guid\":" + he + ","));
    }

    /** Opens the follows from the Me tab, keeping the screen's controller. */
    private static ActivityController<MyCollectionActivity> open(MainActivity main) {
        // Waits for the follow entry on the Me tab, then clicks it and builds the screen from the
        // intent that the click started.
        waitFor("the Me tab", () -> main.findViewById(R.id.tv_my_follow) != null);
        main.findViewById(R.id.tv_my_follow).performClick();
        // setup() takes the activity through create, start and resume; returning the controller
        // lets a test drive pause, stop and destroy itself.
        return Robolectric.buildActivity(MyCollectionActivity.class, started(MyCollectionActivity.class)).setup();
    }

    @Test
    public void aPauseBeforeTheFixStillListsTheFollows() {
        follow(newUser(unique("lfo"), true, "1980-01-01"));
        ActivityController<MyCollectionActivity> follows = open(mainScreen(name));
        // Pausing and resuming before any fix must not lose the load that waits for it.
        follows.pause().resume();
        fix(follows.get());
        assertEquals(1, rows(follows.get()).getAdapter().getItemCount());
    }

    @Test
    public void withoutLocationConsentTheScreenStillWorks() {
        MainActivity main = mainScreen(name);
        // Consent is turned off here and restored in finally, so later tests can still get fixes.
        AMapLocationClient.updatePrivacyAgree(main, false);
        try {
            ActivityController<MyCollectionActivity> follows = open(main);
            // Without consent the empty view shows at once, with no fix fed.
            assertEquals(View.VISIBLE, follows.get().findViewById(R.id.cl_empty_view).getVisibility());
            // The whole lifecycle must run without the screen throwing.
            follows.pause().resume().pause().stop().destroy();
        } finally {
            AMapLocationClient.updatePrivacyAgree(main, true);
        }
    }
}
