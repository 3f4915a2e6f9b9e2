package cn.seltevel.bakevm.socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.net.ServiceBuilder;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.service.ConnectService;

public class ConnectServiceTest extends AppTest {
    private ConnectService service;

    @Test
    public void bindsWithTheSessionAndDeliversAPushedNoteAsABroadcast() {
        String me = unique("socket");
        int myGuid = newUser(me, true, "1990-05-01");
        signIn(me, PASSWORD);
        service = runSocketService();
        waitFor("the binding", () -> server().conns.stream().anyMatch(c -> c.guid == myGuid));

        List<Note> received = new CopyOnWriteArrayList<>();
        ContextCompat.registerReceiver(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getParcelableExtra("const.extra.data"));
            }
        }, new IntentFilter("ACTION_CHAT_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        int other = newUser(unique("sender"), false, "1992-03-04");
        String otherSession = unique("session");
        server().sessions.put(otherSession, other);
        Map<String, Object> note = new HashMap<>();
        note.put("GoodsID", myGuid);
        note.put("data", "你好呀");
        ServiceBuilder.getService().postMessage(otherSession, note).blockingFirst();

        waitFor("the note", () -> !received.isEmpty());
        assertEquals(other, received.get(0).getAccountID());
        assertEquals(myGuid, received.get(0).getGoodsID());
        assertEquals("你好呀", received.get(0).getData());
    }

    @Test
    public void anUnknownSessionStopsTheService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectService.class)
                .putExtra("CONST.SESSTION", unique("nosuch")).putExtra("const.extra.bool", true);
        service = Robolectric.buildService(ConnectService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        waitFor("the service to stop itself", () -> shadowOf(service).isStoppedBySelf());
    }
}
