/*
 * Tests the match flow that starts when two users post to the same robot through the StandInServer
 * API while the signed-in user's socket is bound. The later post makes the app open
 * MatchResultActivity with the topic and both avatars. There, tapping the other user's head opens
 * their picture wall. OK records an accepted relation on the server, with enabled 1, and Cancel a
 * refused one, with enabled 2. The helpers seed one-colour avatars, read a head's pixel, and look
 * up relations by sender and receiver.
 */
package cn.seltevel.bakevm.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.ui.ai.MatchResultActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.user.PicWallActivity;
import standin.StandInServer;

public class MatchResultActivityTest extends AppTest {

    @Test
    public void postingToTheSameRobotOpensTheMatchToAgreeOrRefuse() {
        String me = unique("match");
        int myGuid = newUser(me, true, "1990-05-01");
        // Red for the signed-in user and blue for the other, so each head view can be told apart
        // by colour.
        avatar(myGuid, Color.RED);
        Intent next = signIn(me, PASSWORD);
        runSocketService();
        start(MainActivity.class, next);
        waitFor("the binding", () -> server().conns.stream().anyMatch(c -> c.guid == myGuid));

        int first = newUser(unique("other"), false, "1992-03-04");
        avatar(first, Color.BLUE);
        postToRobot(first, 442);
        // The other user posts first and the signed-in user second, both to 442; the match then
        // opens on this device with the other user in head_1.
        postToRobot(myGuid, 442);
        MatchResultActivity match = start(MatchResultActivity.class, started(MatchResultActivity.class));
        assertEquals("游戏运动话题", match.<TextView>findViewById(R.id.topic).getText().toString());
        // Avatars load asynchronously, so the test polls until head_1 shows blue and head_2 red.
        waitFor("both avatars", () -> color(match, R.id.head_1) == Color.BLUE && color(match, R.id.head_2) == Color.RED);
        match.findViewById(R.id.head_1).performClick();
        Intent wall = shadowOf(match).getNextStartedActivity();
        assertEquals(PicWallActivity.class.getName(), wall.getComponent().getClassName());
        // The picture wall is opened for the other user's guid, passed as an int extra.
        assertEquals(first, wall.getIntExtra("const.extra.data", 0));

        match.findViewById(R.id.ok).performClick();
        assertTrue(match.isFinishing());
        // OK finishes the screen at once; the relation is written later, so the test polls for
        // enabled 1.
        waitFor("the accepted relation", () -> relation(myGuid, first) != null && relation(myGuid, first).enabled == 1);
        waitFor("the toast", () -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));

        int second = newUser(unique("other"), false, "1993-03-04");
        postToRobot(second, 442);
        postToRobot(myGuid, 442);
        MatchResultActivity refused = start(MatchResultActivity.class, started(MatchResultActivity.class));
        refused.findViewById(R.id.cancel).performClick();
        assertTrue(refused.isFinishing());
        // Cancel also finishes at once, and records the relation to the second user with enabled
        // 2.
        waitFor("the refusal", () -> relation(myGuid, second) != null && relation(myGuid, second).enabled == 2);
    }

    /** The user posts a note to the robot through the stand-in's API, with a session of its own. */
    public static void postToRobot(int guid, int robot) {
        String session = unique("session");
        // Mapping a new session to the guid lets any user post without being the signed-in one.
        server().sessions.put(session, guid);
        Map<String, Object> note = new HashMap<>();
        note.put("RobotID", robot);
        note.put("data", "你好");
        ServiceBuilder.getService().postAiNote(session, note).blockingFirst();
    }

    /** A one-colour PNG as the user's head picture on the stand-in. */
    private static void avatar(int guid, int color) {
        // The Map.of result is copied into a ConcurrentHashMap because Map.of is immutable, while
        // the server's file map for a guid may be written to later.
        server().files.put(guid, new ConcurrentHashMap<>(Map.of("user.png", png(color, 8))));
    }

    private static int color(MatchResultActivity match, int head) {
        ImageView view = match.findViewById(head);
        // Reads pixel (4, 4), the middle of the 8-pixel PNG; gives 0 until the view holds a
        // BitmapDrawable, so a poll keeps waiting rather than failing.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(4, 4) : 0;
    }

    private static StandInServer.Relation relation(int from, int to) {
        // Returns the first relation from one guid to the other, or null while the server has none
        // yet.
        return server().relations.stream().filter(r -> r.AccountID == from && r.GoodsID == to).findFirst().orElse(null);
    }
}
