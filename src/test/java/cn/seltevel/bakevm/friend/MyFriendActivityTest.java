/*
 * Drives the friend list screen against the local server. Every test first runs withFriend, which
 * creates me and a friend who accepted me and sets the friend 0.01 degrees of latitude north of
 * the position used for me. Most tests open the screen from the Me tab. The tests cover row
 * contents and distance, the request popup with agree and reject, and row actions with the
 * long-press menu. They also cover avatars on a rebound row, the unread mark from a pushed
 * message, requests that load after the popup opens, and listing without location consent.
 * relation() reads the server's relations to confirm what agree, reject and delete did.
 */
package cn.seltevel.bakevm.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocationClient;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.ui.adapter.UserFriendAdapter;
import cn.seltevel.bakevm.ui.chat.ChatActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.MyFriendActivity;
import cn.seltevel.bakevm.ui.user.PicWallActivity;
import cn.seltevel.bakevm.ui.user.ReportActivity;
import standin.StandInServer;

public class MyFriendActivityTest extends AppTest {

    /**
     * Set by withFriend and read by the tests and relation(), so it is only meaningful after
     * withFriend has run.
     */
    private int me;

    private String name;

    /** Me (the app's account) and a friend who befriended me; returns the friend. */
    private Peer withFriend() {
        name = unique("fme");
        me = newUser(name, true, "1990-01-01");
        Peer friend = new Peer(newUser(unique("ffr"), false, "1995-01-01"));
        // The friend's position is written straight onto the server account, 0.01 degrees north of
        // the 48.8566 later passed to locate, which yields the 1.112 km asserted below.
        StandInServer.Account account = server().accounts.get(friend.guid);
        account.latitude = 48.8666;
        account.longitude = 2.3522;
        // With enabled 1 the relation is an accepted friendship; the askers below call without
        // enabled and show up as pending requests instead.
        friend.call("Set/Goods/0", "{\"GoodsID\":" + me + ",\"enabled\":1}");
        return friend;
    }

    private static RecyclerView friends(MyFriendActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fri_recyclerview);
        // The list loads asynchronously, so this waits for an adapter and at least one bound row;
        // callers that need more rows wait again.
        waitFor("the friend list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static PopupWindow popup() {
        // Each call returns whichever popup opened last, the request popup or a row's long-press
        // menu, so tests call it again after every action.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void listsFriendsAndAnswersRequests() {
        Peer friend = withFriend();
        // An 8-pixel avatar lets the later wait recognise the downloaded picture by its width
        // alone.
        friend.upload("user.png", 8);
        Peer asker = new Peer(newUser(unique("fask"), true, "1992-01-01"));
        Peer other = new Peer(newUser(unique("foth"), true, "1992-01-01"));
        asker.call("Set/Goods/0", "{\"GoodsID\":" + me + "}");
        other.call("Set/Goods/0", "{\"GoodsID\":" + me + "}");
        // Neither my own request nor a refused one shows anywhere.
        new Peer(me).call("Set/Goods/0", "{\"GoodsID\":" + newUser(unique("fto"), true, "1992-01-01") + "}");
        new Peer(newUser(unique("fno"), true, "1992-01-01")).call("Set/Goods/0", "{\"GoodsID\":" + me + ",\"enabled\":2}");

        MyFriendActivity activity = openFromMeTab(name, R.id.tv_my_friend, MyFriendActivity.class);
        RecyclerView list = friends(activity);
        // locate supplies my position 48.8566, 2.3522 and then waits for the first row's distance
        // view to become visible.
        locate(48.8566, 2.3522, "the distance", () -> list.getChildAt(0).findViewById(R.id.fri_distance).getVisibility() == View.VISIBLE);
        View row = list.getChildAt(0);
        // Only the accepted friend is listed; the two pending requests, my outgoing request and
        // the refused one all stay out of the list.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(server().accounts.get(friend.guid).nickname, ((TextView) row.findViewById(R.id.fri_name)).getText().toString());
        assertEquals(R.drawable.ic_ai_list_female, shadowOf(((ImageView) row.findViewById(R.id.fri_sex)).getDrawable()).getCreatedFromResId());
        // The age is the current year minus the birth year 1995, so the expected text follows the
        // calendar.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1995) + "岁", ((TextView) row.findViewById(R.id.fri_year)).getText().toString());
        // 0.01 degrees of latitude at equal longitude is about 1.112 km, shown with three
        // decimals.
        assertEquals("1.112km", ((TextView) row.findViewById(R.id.fri_distance)).getText().toString());
        // The avatar is cached under the friend's guid plus .png, not under the user.png name it
        // was uploaded with.
        assertTrue(new File(activity.getExternalCacheDir(), friend.guid + ".png").exists());
        ImageView head = row.findViewById(R.id.fri_head);
        waitFor("the avatar", () -> head.getDrawable() instanceof BitmapDrawable && head.getDrawable().getIntrinsicWidth() == 8);

        // The two requests open the request popup by themselves.
        RecyclerView requests = popup().getContentView().findViewById(R.id.apply_recyclerview);
        assertTrue(popup().isShowing());
        waitFor("the request rows", () -> requests.getChildCount() == 2);
        // Agreeing removes the row from the popup and turns the asker's relation into enabled 1.
        requests.getChildAt(0).findViewById(R.id.apply_agree).performClick();
        waitFor("the agreed row to leave", () -> requests.getAdapter().getItemCount() == 1);
        assertEquals(1, relation(asker.guid).enabled);
        // After the agreed row left, the remaining request sits at index 0; rejecting removes its
        // relation entirely instead of marking it.
        requests.getChildAt(0).findViewById(R.id.apply_reject).performClick();
        waitFor("the refused row to leave", () -> requests.getAdapter().getItemCount() == 0);
        assertEquals(null, relation(other.guid));
    }

    @Test
    public void rowActionsReportDeleteChatAndPictures() {
        Peer friend = withFriend();
        // A friendship I asked for is recorded the other way round.
        int accepted = newUser(unique("fac"), true, "1992-01-01");
        // Because this relation has me as AccountID and the other user as GoodsID, relation()
        // matches both orders.
        new Peer(me).call("Set/Goods/0", "{\"GoodsID\":" + accepted + ",\"enabled\":1}");
        MyFriendActivity activity = openFromMeTab(name, R.id.tv_my_friend, MyFriendActivity.class);
        RecyclerView list = friends(activity);
        waitFor("both friends", () -> list.getChildCount() == 2);
        // Row 0 is the friend from withFriend, as the guid checks on the chat and wall intents
        // confirm.
        View row = list.getChildAt(0);

        row.findViewById(R.id.fri_chat).performClick();
        Intent chat = nextStarted(activity);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend.guid, ((Friend) chat.getParcelableExtra("const.extra.data")).getAccountID());
        // Besides the Friend, the chat intent carries the row's position and a LatLng.
        assertEquals(0, chat.getIntExtra("position", -1));
        assertTrue(chat.getParcelableExtra("LatLng") instanceof LatLng);
        row.findViewById(R.id.fri_head).performClick();
        Intent wall = nextStarted(activity);
        assertEquals(PicWallActivity.class.getName(), wall.getComponent().getClassName());
        assertEquals(friend.guid, wall.getIntExtra("const.extra.data", 0));
        // The second row's head opens the wall for the accepted friend, showing that each row
        // passes its own friend's guid.
        list.getChildAt(1).findViewById(R.id.fri_head).performClick();
        assertEquals(accepted, nextStarted(activity).getIntExtra("const.extra.data", 0));

        row.performLongClick();
        popup().getContentView().findViewById(R.id.fri_report).performClick();
        // Each menu item dismisses the popup; cancel leaves both rows, and only delete removes a
        // row and its relation.
        assertFalse(popup().isShowing());
        assertEquals(ReportActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        row.performLongClick();
        popup().getContentView().findViewById(R.id.fri_cancel).performClick();
        assertFalse(popup().isShowing());
        assertEquals(2, list.getAdapter().getItemCount());
        row.performLongClick();
        popup().getContentView().findViewById(R.id.fri_delete).performClick();
        waitFor("the deleted row to leave", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(null, relation(friend.guid));
    }

    @Test
    public void aRecycledRowShowsItsNewFriendsAvatarAndAnAdapterWithoutLocationBindsRows() {
        Peer friend = withFriend();
        friend.upload("user.png", 8);
        int cached = newUser(unique("fca"), true, "1992-01-01");
        new Peer(me).call("Set/Goods/0", "{\"GoodsID\":" + cached + ",\"enabled\":1}");
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // A 12-pixel blue PNG is already in the cache under the second friend's guid, so that
        // avatar needs no download and differs in width from the 8-pixel upload.
        writePng(new File(cache, cached + ".png"), Color.BLUE, 12);
        MyFriendActivity activity = openFromMeTab(name, R.id.tv_my_friend, MyFriendActivity.class);
        RecyclerView list = friends(activity);
        waitFor("both friends", () -> list.getChildCount() == 2);
        // The first friend's row, still downloading the avatar, is rebound to the second, whose
        // avatar is at hand.
        ImageView head = rebound(list, 0, 1, new File(cache, friend.guid + ".png")).itemView.findViewById(R.id.fri_head);
        waitFor("the avatar at hand", () -> head.getDrawable().getIntrinsicWidth() == 12);

        // An adapter built like the screen's placeholder, with no location given, binds its rows.
        UserFriendAdapter noLocation = new UserFriendAdapter(activity, FriendManager.getInstance().getList());
        // createViewHolder and bindViewHolder run the adapter's own create and bind steps with
        // view type 0, without a laid-out list.
        RecyclerView.ViewHolder row = noLocation.createViewHolder(list, 0);
        noLocation.bindViewHolder(row, 0);
        assertEquals(server().accounts.get(friend.guid).nickname, ((TextView) row.itemView.findViewById(R.id.fri_name)).getText().toString());
        // Without a location, the distance view is hidden rather than showing a value.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.fri_distance).getVisibility());
    }

    @Test
    public void aPushedMessageMarksTheFriendsRow() {
        Peer friend = withFriend();
        MyFriendActivity activity = openFromMeTab(name, R.id.tv_my_friend, MyFriendActivity.class);
        // The socket service must run so my push connection binds; the mark is confirmed absent
        // before any note is sent.
        runSocketService();
        View tip = friends(activity).getChildAt(0).findViewById(R.id.fri_tip);
        assertEquals(View.GONE, tip.getVisibility());
        // The note is only sent once the server lists a connection with my guid, so the push has a
        // connection to reach.
        waitFor("my socket", () -> server().conns.stream().anyMatch(c -> c.guid == me));
        friend.call("set/GoodNotes/0", "{\"GoodsID\":" + me + ",\"data\":\"在吗\"}");
        // The first row is looked up again on every poll instead of reusing tip.
        waitFor("the unread mark", () -> friends(activity).getChildAt(0).findViewById(R.id.fri_tip).getVisibility() == View.VISIBLE);
    }

    @Test
    public void requestsThatLoadAfterThePopupOpenedShowInIt() {
        withFriend();
        new Peer(newUser(unique("fask"), true, "1992-01-01")).call("Set/Goods/0", "{\"GoodsID\":" + me + "}");
        MainActivity main = mainScreen(name);
        // Holding the stand-in keeps the lists from loading until the request popup is open.
        synchronized (server()) {
            // The friend screen is opened and its request-list button clicked while the lock is
            // still held.
            tap(main, R.id.tv_my_friend, MyFriendActivity.class).findViewById(R.id.check_applylist).performClick();
        }
        RecyclerView requests = popup().getContentView().findViewById(R.id.apply_recyclerview);
        waitFor("the request row", () -> requests.getChildCount() == 1);
        // A request that arrives after opening makes the list visible and hides the empty view, so
        // the popup updates both when data lands.
        assertEquals(View.VISIBLE, requests.getVisibility());
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.apply_empty_view).getVisibility());
    }

    @Test
    public void withoutLocationConsentFriendsStillList() {
        withFriend();
        MainActivity main = mainScreen(name);
        // Consent is revoked before the screen is built; the finally restores it so later tests
        // start with consent again.
        AMapLocationClient.updatePrivacyAgree(main, false);
        try {
            // Built directly rather than from the Me tab; setup runs create through resume and
            // makes it visible.
            ActivityController<MyFriendActivity> activity = Robolectric.buildActivity(MyFriendActivity.class).setup();
            assertEquals(1, friends(activity.get()).getAdapter().getItemCount());
            // The lifecycle is ended inside the try, before consent is restored.
            activity.pause().stop().destroy();
        } finally {
            AMapLocationClient.updatePrivacyAgree(main, true);
        }
    }

    /** The stand-in's relation between me and the other, or null. */
    private StandInServer.Relation relation(int other) {
        for (StandInServer.Relation r : server().relations) {
            // && binds tighter than ||, so this matches the pair in either direction.
            if (r.AccountID == other && r.GoodsID == me || r.AccountID == me && r.GoodsID == other) return r;
        }
        // Null means no relation in either direction, as after a reject or a delete.
        return null;
    }
}
