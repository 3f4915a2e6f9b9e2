/*
 * Tests ConnectService, the socket client that binds to the StandInServer with the session of the
 * signed-in user. Pushed chat notes come back out as ACTION_CHAT_MESSAGE broadcasts. Each test
 * first uses bound to create and sign in a user, start the service and wait until the server lists
 * a connection for that guid. It then either posts a note through the HTTP API, writes raw lines
 * to the user's socket, or changes the session and closes the socket. Server state is read through
 * server().conns and sessions. Broadcasts are gathered by a receiver from chatNotes into a list
 * the waits poll.
 */
package cn.seltevel.bakevm.socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.reflect.TypeToken;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.manager.FriendManager;
import cn.seltevel.bakevm.manager.MessageManager;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.service.ConnectService;
import standin.StandInServer;

public class ConnectServiceTest extends AppTest {
    /**
     * The service from the latest bound call, kept so a test can send it new start commands or
     * change its fields.
     */
    private ConnectService service;

    @Test
    public void bindsWithTheSessionAndDeliversAPushedNoteAsABroadcast() {
        int myGuid = bound("socket");

        List<Note> received = chatNotes();
        int other = newUser(unique("sender"), false, "1992-03-04");
        String otherSession = unique("session");
        // The sender gets a session of its own, so its post leaves the signed-in user's session
        // and socket untouched.
        server().sessions.put(otherSession, other);
        Map<String, Object> note = new HashMap<>();
        note.put("GoodsID", myGuid);
        note.put("data", "你好呀");
        // blockingFirst waits until the server has accepted the post, after which the note reaches
        // the socket on its own time.
        ServiceBuilder.getService().postMessage(otherSession, note).blockingFirst();

        // The note arrives through the socket and a broadcast, so the test polls for it.
        waitFor("the note", () -> !received.isEmpty());
        assertEquals(other, received.get(0).getAccountID());
        assertEquals(myGuid, received.get(0).getGoodsID());
        assertEquals("你好呀", received.get(0).getData());
    }

    @Test
    public void aBatchDeliversEachLineAndMarksItsSenderUnreadOnce() throws Exception {
        int myGuid = bound("batch");
        List<Note> received = chatNotes();
        int friend = newUser(unique("friend"), false, "1992-03-04");
        // The sender is made a friend of the signed-in user through FriendManager before the push,
        // which the unread marking checks.
        FriendManager.getInstance().setList(App.get().getGson().fromJson(
                "[{\"AccountID\":" + friend + ",\"GoodsID\":" + myGuid + "}]", new TypeToken<List<Friend>>() {}.getType()));

        // A match with a friend is not shown, and the lines after it in the same read still are.
        String note = "{\"url\":\"Add/GoodNotes\",\"data\":{\"AccountID\":" + friend + ",\"GoodsID\":" + myGuid + ",\"data\":\"在吗\"}}\n";
        push(myGuid, "{\"url\":\"Match/Account\",\"data\":{\"guid\":" + friend + ",\"AccountID\":" + myGuid + "},\"title\":\"旅行\"}\n" + note + note);

        waitFor("both notes", () -> received.size() == 2);
        // Two notes from one friend must leave the friend's guid only once in the unread list.
        assertEquals(1, Collections.frequency(MessageManager.getInstance().getmList(), friend));
    }

    @Test
    public void aNewSessionClosesTheOldSocketAndAServerCloseReconnects() throws Exception {
        int myGuid = bound("first");

        int next = newUser(unique("next"), false, "1992-03-04");
        String nextSession = unique("session");
        server().sessions.put(nextSession, next);
        // A second start command with another session and startId 2 stands for a new sign-in on
        // the running service.
        service.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), ConnectService.class)
                .putExtra("CONST.SESSTION", nextSession).putExtra("const.extra.bool", true), 0, 2);
        // The wait only passes once the new guid is bound and no connection for the old guid
        // remains, which shows the old socket was closed.
        waitFor("only the new binding", () -> server().conns.stream().anyMatch(c -> c.guid == next)
                && server().conns.stream().noneMatch(c -> c.guid == myGuid));

        // The field is set before the close so its value applies when the service reacts to the
        // lost socket.
        service.mReConnectTime = 1;
        StandInServer.Conn closed = server().conns.stream().filter(c -> c.guid == next).findFirst().get();
        closed.socket.close();
        // A connection for the same guid that is not the closed one proves the service
        // reconnected.
        waitFor("a new binding", () -> server().conns.stream().anyMatch(c -> c.guid == next && c != closed));
    }

    /** Signs a new user in, runs the socket service and waits for its binding; returns the user's guid. */
    private int bound(String prefix) {
        String me = unique(prefix);
        int guid = newUser(me, true, "1990-05-01");
        signIn(me, PASSWORD);
        service = runSocketService();
        waitFor("the binding", () -> server().conns.stream().anyMatch(c -> c.guid == guid));
        return guid;
    }

    /** Writes the text to the user's push socket in one write, as one batch. */
    private static void push(int guid, String text) throws Exception {
        StandInServer.Conn conn = server().conns.stream().filter(c -> c.guid == guid).findFirst().get();
        // The write runs under the Conn's lock, so no other code synchronizing on the same Conn
        // can write between these bytes and the lines stay in one batch.
        synchronized (conn) {
            conn.socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            conn.socket.getOutputStream().flush();
        }
    }

    private static List<Note> chatNotes() {
        // The list is copy-on-write since the receiver may add to it on a different thread from
        // the one waitFor reads it on.
        List<Note> received = new CopyOnWriteArrayList<>();
        ContextCompat.registerReceiver(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries its Note as a parcelable extra.
                received.add(intent.getParcelableExtra("const.extra.data"));
            }
        }, new IntentFilter("ACTION_CHAT_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        return received;
    }

    @Test
    public void anUnknownSessionStopsTheService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectService.class)
                .putExtra("CONST.SESSTION", unique("nosuch")).putExtra("const.extra.bool", true);
        // The service is built from an Intent whose session the server has never seen, and no user
        // is signed in for it.
        service = Robolectric.buildService(ConnectService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // A rejected session makes the service stop itself, which may happen after onStartCommand
        // returns, so the test polls for it.
        waitFor("the service to stop itself", () -> shadowOf(service).isStoppedBySelf());
    }
}
