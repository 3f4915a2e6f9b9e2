/*
 * Tests ChatActivity, the chat between two users, against StandInServer. Each test instance
 * creates me and a friend. openChat has the friend enable me, optionally lets the friend write
 * first through a Peer, signs me in, and opens the chat with a Friend row parsed from JSON, as the
 * friend list would. Helpers read and count the chat list's rows, check which rows are on screen,
 * and count the non-robot notes the server stores for me. The tests cover history order, sending
 * and receiving over the socket, pictures, location, hiding, speech, sorting, cleaning and a
 * failed history load.
 */
package cn.seltevel.bakevm.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.cloud.SpeechSynthesizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.pojo.Friend;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.ui.adapter.NoteAdapter;
import cn.seltevel.bakevm.ui.chat.ChatActivity;
import cn.seltevel.bakevm.ui.chat.ChatPicActivity;
import standin.StandInServer;

public class ChatActivityTest extends AppTest {

    /**
     * Fields initialise in declaration order, and JUnit makes a new instance for each test, so
     * every test gets its own pair of users. me holds the guid newUser returns.
     */
    private final String name = unique("cme");
    private final int me = newUser(name, true, "1990-01-01");
    private final Peer friend = new Peer(newUser(unique("cfr"), false, "1995-01-01"));

    /** Signs me in and opens the chat with my friend (who befriended me) as the friend list does. */
    private ChatActivity openChat(String... friendSaysFirst) {
        friend.call("Set/Goods/0", "{\"GoodsID\":" + me + ",\"enabled\":1}");
        for (String text : friendSaysFirst) say(friend, me, text);
        signIn(name, PASSWORD);
        return chat();
    }

    /** Opens the chat with my friend, signed in already. */
    private ChatActivity chat() {
        // The Friend row's guid 1 and nickname are fixed; only AccountID and GoodsID tie it to the
        // two users. The LatLng extra supplies the coordinates a location note later carries.
        Friend row = App.get().getGson().fromJson("{\"guid\":1,\"AccountID\":" + friend.guid + ",\"GoodsID\":" + me
                + ",\"enabled\":1,\"nickname\":\"小红\",\"sex\":false,\"birthday\":\"1995-01-01\"}", Friend.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("const.extra.data", row).putExtra("position", 0).putExtra("LatLng", new LatLng(48.8566, 2.3522));
        ChatActivity chat = start(ChatActivity.class, intent);
        RecyclerView list = chat.findViewById(R.id.chat_recyclerview_chat);
        // Once the list has an adapter, the history has been handled, whether or not it holds any
        // rows.
        waitFor("the history", () -> list.getAdapter() != null);
        return chat;
    }

    private static void say(Peer from, int to, String text) {
        // Double quotes in the text are escaped so that it stays a valid JSON string for the data
        // field.
        from.call("set/GoodNotes/0", "{\"GoodsID\":" + to + ",\"data\":\"" + text.replace("\"", "\\\"") + "\"}");
    }

    private static RecyclerView.ViewHolder row(Activity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.chat_recyclerview_chat);
        // Waits until the position exists and has a bound holder, since history and pushed notes
        // arrive later.
        waitFor("row " + position, () -> list.getAdapter().getItemCount() > position && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(Activity chat, int position) {
        return ((TextView) row(chat, position).itemView.findViewById(R.id.tv_content)).getText().toString();
    }

    private static int count(Activity chat) {
        return ((RecyclerView) chat.findViewById(R.id.chat_recyclerview_chat)).getAdapter().getItemCount();
    }

    /** How many of my notes (not robot notes) on the stand-in hold the text. */
    private long stored(String text) {
        // Counts notes in either direction and skips robot notes. The text is matched as a
        // substring, so fragments of JSON data can be searched for.
        return server().notes.stream().filter(n -> (n.AccountID == me || n.GoodsID == me) && !n.robot && n.data.contains(text)).count();
    }

    /** Whether a row on screen shows the text. */
    private static boolean shows(Activity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.chat_recyclerview_chat);
        // Only attached children are checked, so a row that is not on screen never counts.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_content)).getText().toString().equals(text)) return true;
        }
        return false;
    }

    @Test
    public void historyInOrderAndTextsBothWays() throws IOException {
        say(friend, me, "早上好");
        // Sent directly as me through a Peer with my guid. Together with the note sent in
        // openChat, the history holds three notes in server order.
        say(new Peer(me), friend.guid, "你好");
        ChatActivity chat = openChat("最近怎么样");
        waitFor("the history", () -> count(chat) == 3);
        assertEquals("早上好", text(chat, 0));
        assertEquals("你好", text(chat, 1));
        // View type 0 is my own row and type 1 the friend's, as rows 1 and 2 show.
        assertEquals(0, row(chat, 1).getItemViewType());
        assertEquals(1, row(chat, 2).getItemViewType());
        assertEquals("最近怎么样", text(chat, 2));

        runSocketService();
        BufferedReader friendsSocket = friend.listen();
        ((TextView) chat.findViewById(R.id.emoji_edittext)).setText("挺好的");
        chat.findViewById(R.id.send).performClick();
        // The sent note is asserted without waiting: it must appear before the server has stored
        // it.
        assertEquals(4, count(chat));
        assertEquals("挺好的", text(chat, 3));
        waitFor("the sent note on the stand-in", () -> stored("挺好的") == 1);
        String pushed = friendsSocket.readLine();
        assertTrue(pushed, pushed.contains("Add/GoodNotes") && pushed.contains("挺好的"));

        // My own socket must be registered before the friend writes, so that the note can be
        // pushed to my open chat.
        waitFor("my socket", () -> server().conns.stream().anyMatch(c -> c.guid == me));
        say(friend, me, "那就好");
        waitFor("the friend's note", () -> shows(chat, "那就好"));
    }

    @Test
    public void aPickedAndCroppedPictureIsUploadedAndSent() throws IOException {
        ChatActivity chat = openChat();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.findViewById(R.id.chat_album).performClick();
        // The album flow picks and crops a red picture, after READ_EXTERNAL_STORAGE has been
        // granted.
        pickAndCrop(chat, Color.RED);

        waitFor("the picture note", () -> stored("\"miniType\":1") == 1);
        StandInServer.Note note = server().notes.stream().filter(n -> n.AccountID == me && n.data.contains("miniType")).findFirst().get();
        // Pulls the fileName value out of the note's JSON with a regex, then checks that the
        // upload is among my files on the server.
        String fileName = note.data.replaceFirst(".*\"fileName\":\"([^\"]+)\".*", "$1");
        assertTrue(server().files.get(me).containsKey(fileName));
        ImageView mine = row(chat, 0).itemView.findViewById(R.id.chat_img);
        assertEquals(View.VISIBLE, mine.getVisibility());
        waitFor("my picture, 300 wide", () -> mine.getDrawable().getIntrinsicWidth() == 300);

        // The friend's picture, pushed to my open chat, shows too; a tap opens it.
        runSocketService();
        waitFor("my socket", () -> server().conns.stream().anyMatch(c -> c.guid == me));
        String theirs = unique("chatPic_") + ".png";
        // The friend uploads a 64-pixel picture and sends a note naming it with miniType 1. My
        // open chat receives the note over the socket and draws it 300 wide, like my own.
        friend.upload(theirs, 64);
        say(friend, me, "{\"fileName\":\"" + theirs + "\",\"miniType\":1,\"size\":64}");
        ImageView picture = row(chat, 1).itemView.findViewById(R.id.chat_img);
        waitFor("the friend's picture, 300 wide", () -> picture.getDrawable().getIntrinsicWidth() == 300);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        Intent viewer = nextStarted(chat);
        assertEquals(ChatPicActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void locationLinkAndHidingTheMessages() {
        ChatActivity chat = openChat("你在哪");
        chat.findViewById(R.id.chat_location).performClick();
        TextView link = row(chat, 1).itemView.findViewById(R.id.tv_content);
        assertEquals("您发出一条地理位置消息", link.getText().toString());
        assertEquals(chat.getResources().getColor(R.color.blue), link.getCurrentTextColor());
        // The location note stores the coordinates from the LatLng extra as
        // &lat=48.8566&lon=2.3522.
        waitFor("the location note", () -> stored("&lat=48.8566&lon=2.3522") == 1);
        link.performClick();
        // Tapping the blue link starts a map activity with an androidamap viewMap URI.
        assertTrue(nextStarted(chat).getData().toString().startsWith("androidamap://viewMap"));

        chat.findViewById(R.id.chat_rob_set).performClick();
        assertEquals("隐藏聊天内容", ShadowToast.getTextOfLatestToast());
        // Hiding sets both rows to view type 2 with their content gone. Showing again returns the
        // friend's row 0 to type 1 with its text.
        waitFor("hidden rows", () -> row(chat, 0).getItemViewType() == 2 && row(chat, 1).getItemViewType() == 2);
        assertEquals(View.GONE, row(chat, 0).itemView.findViewById(R.id.tv_content).getVisibility());
        chat.findViewById(R.id.chat_rob_set).performClick();
        assertEquals("恢复聊天内容显示", ShadowToast.getTextOfLatestToast());
        waitFor("shown rows", () -> row(chat, 0).getItemViewType() == 1);
        assertEquals("你在哪", text(chat, 0));
    }

    @Test
    public void heardWordsAreSentAndRobotNotesSpoken() {
        ChatActivity chat = openChat("说句话");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.voice).performClick();
        View record = chat.findViewById(R.id.record);
        System.setProperty("iflytek.heard", "今天天气不错");
        try {
            // Down and up are separated by runFor(300), so the press is held long enough to
            // record.
            record.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
            runFor(300);
            record.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
            waitFor("the heard words", () -> count(chat) == 2);
        } finally {
            System.clearProperty("iflytek.heard");
        }
        assertEquals("今天天气不错", text(chat, 1));
        waitFor("the heard words on the stand-in", () -> stored("今天天气不错") >= 1);

        // The friend, who last wrote to me, posts to a robot: the stand-in pushes it to me as a robot note.
        runSocketService();
        waitFor("my socket", () -> server().conns.stream().anyMatch(c -> c.guid == me));
        friend.call("Set/RobotNotes/0", "{\"RobotID\":92,\"data\":\"我想去旅行\"}");
        // lastSpoken is not reset here, so only this exact text ends the wait.
        waitFor("the robot note", () -> "我想去旅行".equals(SpeechSynthesizer.lastSpoken));
        waitFor("the robot note on screen", () -> shows(chat, "我想去旅行"));
    }

    @Test
    public void sortedAndResetNotesAreRedrawn() {
        ChatActivity chat = openChat("第一句", "第二句");
        waitFor("the history", () -> count(chat) == 2);
        assertEquals("第一句", text(chat, 0));
        NoteAdapter adapter = (NoteAdapter) ((RecyclerView) chat.findViewById(R.id.chat_recyclerview_chat)).getAdapter();
        // After sort the note with guid -1 must lead the list, ahead of the history's first note.
        adapter.add_ai(friendsNote(-1, "第零句"));
        adapter.sort();
        waitFor("the sorted rows", () -> "第零句".equals(text(chat, 0)) && "第一句".equals(text(chat, 1)));
        adapter.reset(new ArrayList<>(List.of(friendsNote(1, "新的一句"))));
        waitFor("the new list's row", () -> count(chat) == 1 && "新的一句".equals(text(chat, 0)));
    }

    private Note friendsNote(int guid, String text) {
        // The text is placed into the JSON unescaped, so it must not contain quotes. Every note
        // made here carries the same createtime.
        return App.get().getGson().fromJson("{\"guid\":" + guid + ",\"AccountID\":" + friend.guid + ",\"GoodsID\":" + me
                + ",\"data\":\"" + text + "\",\"createtime\":\"2024-01-01T08:00:00Z\"}", Note.class);
    }

    @Test
    public void cleaningEmptiesTheConversation() {
        ChatActivity chat = openChat("第一句", "第二句");
        waitFor("the history", () -> count(chat) == 2);
        // The add button reveals clean_chat. Cleaning must also delete on the server every note to
        // or from me.
        chat.findViewById(R.id.add).performClick();
        chat.findViewById(R.id.clean_chat).performClick();
        waitFor("the empty conversation", () -> count(chat) == 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server().notes.stream().filter(n -> n.AccountID == me || n.GoodsID == me).count());
    }

    @Test
    public void aHistoryThatFailsToLoadStillLetsMeWrite() {
        signIn(name, PASSWORD);
        // Removing my sessions from the server makes the history load fail. The chat must still
        // accept a message and show it as its only row.
        server().sessions.values().removeIf(guid -> guid == me);
        ChatActivity chat = chat();
        ((TextView) chat.findViewById(R.id.emoji_edittext)).setText("还在吗");
        chat.findViewById(R.id.send).performClick();
        assertEquals(1, count(chat));
        assertEquals("还在吗", text(chat, 0));
    }
}
