package cn.seltevel.bakevm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.Const;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.friend.Peer;
import cn.seltevel.bakevm.ui.ai.AiUserActivity;
import cn.seltevel.bakevm.ui.user.PicWallActivity;
import cn.seltevel.bakevm.ui.user.ReportActivity;
import cn.seltevel.bakevm.util.SpUtil;
import standin.StandInServer;

public class AiUserActivityTest extends AppTest {

    // Far from every other test's users (the empty-view test locates me elsewhere), so mine come first.
    private static final double LAT = -33.8688, LON = 151.2093;
    private final String name = unique("ame");
    private final int me = newUser(name, false, "1995-01-01");

    /**
     * Places a new user 0.001 degree of latitude north of LAT, LON, about 111 m away, so it ranks
     * among the nearest to my fix.
     */
    private int nearby(boolean male, String birthday) {
        int guid = newUser(unique("anb"), male, birthday);
        server().accounts.get(guid).latitude = LAT + 0.001;
        server().accounts.get(guid).longitude = LON;
        return guid;
    }

    private void follow(List<StandInServer.Account> accounts) {
        // commit() writes before it returns, so the screen opened next already reads these
        // follows; any earlier value under the key is replaced, not added to.
        RuntimeEnvironment.getApplication().getSharedPreferences(String.valueOf(me), Context.MODE_PRIVATE)
                .edit().putString("collection", new Gson().toJson(accounts)).commit();
    }

    private String followed() {
        // Returns the empty string when nothing is stored, so the contains checks below need no
        // null test.
        return RuntimeEnvironment.getApplication().getSharedPreferences(String.valueOf(me), Context.MODE_PRIVATE).getString("collection", "");
    }

    /** The nicknames on the rows on screen (the nearest users). */
    private static List<String> shown(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only attached child views are read, so rows scrolled off screen are left out and index 0
        // is the top row shown.
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    private String nick(int guid) {
        return server().accounts.get(guid).nickname;
    }

    private static PopupWindow popup() {
        // Each call fetches the latest popup window, so after a second long click it returns the
        // new popup rather than the closed one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void listsNearbyUsersByMyPreferencesAndFollowsOnChat() {
        int woman = nearby(false, "1995-01-01");
        int man = nearby(true, "1995-01-01");
        int older = nearby(false, "1960-01-01");
        int followedOne = nearby(false, "1996-01-01");
        // Following this user beforehand is what keeps her off the list even though her birthday
        // is close to mine.
        follow(List.of(server().accounts.get(followedOne)));
        // The list filters by these saved preferences; with these values the test expects the man
        // and the woman born in 1960 to be left out.
        SpUtil.saveOrUpdate(Const.Sp.Sex_Setting, 1);
        SpUtil.saveOrUpdate(Const.Sp.Age_Setting, 2);

        AiUserActivity nearby = openFromMeTab(name, R.id.tv_ai_user, AiUserActivity.class);
        RecyclerView list = nearby.findViewById(R.id.recyclerview);
        locate(LAT, LON, "the nearby users", () -> list.getAdapter() != null && list.getChildCount() > 0);
        // The fix is also stored as my position on the server, to within 0.0001 degree.
        assertEquals(LAT, server().accounts.get(me).latitude, 0.0001);
        // My neighbours are the nearest: only the woman of my age band who is not followed yet is listed.
        assertEquals(nick(woman), shown(list).get(0));
        for (int other : new int[]{me, man, older, followedOne}) assertFalse(shown(list).contains(nick(other)));
        View row = list.getChildAt(0);

        row.findViewById(R.id.head).performClick();
        Intent wall = nextStarted(nearby);
        assertEquals(PicWallActivity.class.getName(), wall.getComponent().getClassName());
        // The picture wall receives the row's guid under the "const.extra.data" extra; 0 is only
        // the fallback when the extra is missing.
        assertEquals(woman, wall.getIntExtra("const.extra.data", 0));

        row.performLongClick();
        popup().getContentView().findViewById(R.id.collect_report).performClick();
        // Choosing report closes the popup before the report screen starts.
        assertFalse(popup().isShowing());
        assertEquals(ReportActivity.class.getName(), nextStarted(nearby).getComponent().getClassName());
        row.performLongClick();
        popup().getContentView().findViewById(R.id.collect_cancel).performClick();
        assertFalse(popup().isShowing());

        int before = list.getAdapter().getItemCount();
        row.findViewById(R.id.chat).performClick();
        // Chatting follows the user, so her row leaves the list; the wait lets the removal land
        // after the click returns.
        waitFor("the followed row to leave", () -> list.getAdapter().getItemCount() == before - 1);
        // The trailing comma in the pattern keeps guid 12 from matching 123; finding both guids
        // shows the new follow is added to the earlier list rather than replacing it.
        assertTrue(followed().contains("\"guid\":" + woman + ","));
        assertTrue(followed().contains("\"guid\":" + followedOne + ","));
    }

    @Test
    public void anAccountWithoutABirthdayIsLeftOutAndTheOthersListed() {
        // Elsewhere again, so no other test's users come first.
        double lat = -31.9523, lon = 115.8613;
        int noBirthday = newUser(unique("anb"), false, "");
        int other = newUser(unique("anb"), true, "1990-01-01");
        // Both accounts are placed 0.001 degree north of the point given to locate, making them my
        // nearest neighbours; only the one with a birthday is expected on screen.
        for (int guid : new int[]{noBirthday, other}) {
            server().accounts.get(guid).latitude = lat + 0.001;
            server().accounts.get(guid).longitude = lon;
        }
        try {
            AiUserActivity nearby = openFromMeTab(name, R.id.tv_ai_user, AiUserActivity.class);
            RecyclerView list = nearby.findViewById(R.id.recyclerview);
            locate(lat, lon, "the nearby users", () -> list.getAdapter() != null && list.getChildCount() > 0);
            assertEquals(nick(other), shown(list).get(0));
            assertFalse(shown(list).contains(nick(noBirthday)));
        } finally {
            // Later tests' nearby lists would get it too.
            server().accounts.remove(noBirthday);
        }
    }

    @Test
    public void aRecycledRowShowsItsNewUsersAvatar() {
        int fetched = nearby(false, "1995-01-01");
        // The 8-pixel avatar uploaded for this user is told apart from the 12-pixel one cached for
        // the next user by its intrinsic width.
        new Peer(fetched).upload("user.png", 8);
        int cached = nearby(false, "1995-01-01");
        // Elsewhere, as I am then located there, so the other test's neighbours stay the nearest.
        double lat = -37.8136, lon = 144.9631;
        for (int guid : new int[]{fetched, cached}) {
            server().accounts.get(guid).latitude = lat + 0.001;
            server().accounts.get(guid).longitude = lon;
        }
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // The PNG named after the guid in the external cache is the avatar the row is expected to
        // use without a download.
        writePng(new File(cache, cached + ".png"), Color.BLUE, 12);
        SpUtil.saveOrUpdate(Const.Sp.Sex_Setting, 1);
        SpUtil.saveOrUpdate(Const.Sp.Age_Setting, 2);
        AiUserActivity nearby = openFromMeTab(name, R.id.tv_ai_user, AiUserActivity.class);
        RecyclerView list = nearby.findViewById(R.id.recyclerview);
        // Waits until both nicknames are on screen, because rebound needs the positions of both
        // rows.
        locate(lat, lon, "both users", () -> list.getAdapter() != null && shown(list).contains(nick(fetched)) && shown(list).contains(nick(cached)));
        // The row of the one still downloading an avatar is rebound to the one whose avatar is
        // at hand.
        View row = rebound(list, shown(list).indexOf(nick(fetched)), shown(list).indexOf(nick(cached)), new File(cache, fetched + ".png")).itemView;
        ImageView head = row.findViewById(R.id.head);
        // A width of 12 shows the cached image; if the first binding's download replaced it, the
        // width would be 8.
        waitFor("the avatar at hand", () -> head.getDrawable().getIntrinsicWidth() == 12);
    }

    @Test
    public void whenNobodyIsLeftTheEmptyViewShows() {
        List<StandInServer.Account> everyone = new ArrayList<>();
        for (StandInServer.Account account : server().accounts.values()) {
            // Only accounts with the USER role are collected, so every such user on the server,
            // created by any test, becomes a follow.
            if (account.acter == StandInServer.USER) everyone.add(account);
        }
        follow(everyone);
        AiUserActivity nearby = openFromMeTab(name, R.id.tv_ai_user, AiUserActivity.class);
        // The fix is placed away from the other tests' points, and the wait ends when the empty
        // view turns visible.
        locate(-34.9285, 138.6007, "the empty view", () -> nearby.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        // While the empty view shows, the list is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, nearby.findViewById(R.id.recyclerview).getVisibility());
    }
}
