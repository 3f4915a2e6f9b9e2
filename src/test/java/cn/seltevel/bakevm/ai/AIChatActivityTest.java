/*
 * Drives AIChatActivity, the robot chat, against StandInServer. It covers typed, label-picked and
 * spoken messages with their replies and the notes the server stores, the tap and long-press
 * menus, the saved history, the album and camera buttons, the idle-time topic, and the adapter's
 * sort, reset and picture rebinding. Each test signs in a fresh user through signedInUser and
 * opens the chat for a robot account guid through open. rows flattens the list into "me:"/"ai:"
 * strings that most assertions compare, and waitFor covers replies and server writes that arrive
 * later.
 */
package cn.seltevel.bakevm.ai;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.iflytek.cloud.SpeechSynthesizer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.pojo.AIInfo;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.ui.adapter.AiChatNoteAdapter;
import cn.seltevel.bakevm.ui.ai.AIChatActivity;
import cn.seltevel.bakevm.util.AiTipDialog;
import cn.seltevel.bakevm.util.SharedPrefsStrListUtil;
import cn.seltevel.bakevm.view.LabelDialog;

public class AIChatActivityTest extends AiScreens {
    private static final String WELCOME = "欢迎来到暖聊，很高兴能和你聊天";

    /**
     * Each call makes a uniquely named user, so tests share no chat history or collections. The
     * returned guid is the one robot notes are matched against.
     */
    private static int signedInUser() {
        String name = unique("aichat");
        int guid = newUser(name, true, "1992-06-01");
        signIn(name, PASSWORD);
        return guid;
    }

    private static AIChatActivity open(int robot) {
        // The server's account record is turned into JSON and parsed back as AIInfo through the
        // app's own Gson, so the activity gets the robot in the same form the app parses from the
        // server.
        AIInfo info = App.get().getGson().fromJson(App.get().getGson().toJson(server().accounts.get(robot)), AIInfo.class);
        return start(AIChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), AIChatActivity.class)
                .putExtra("const.extra.data", info));
    }

    /** The chat as shown, a row as "me:" or "ai:" and its text. */
    private static List<String> rows(AIChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerview_chat);
        List<String> rows = new ArrayList<>();
        // Every position goes through row, which lays the list out on a 5000-pixel-tall area, so
        // rows beyond a normal screen still have a bound holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // The sender comes from the holder type: only AiChatNoteAdapter.MyHolder counts as the
            // user's own message, and any other holder is the robot's.
            String who = list.getChildViewHolder(row) instanceof AiChatNoteAdapter.MyHolder ? "me:" : "ai:";
            rows.add(who + ((TextView) row.findViewById(R.id.tv_content)).getText());
        }
        return rows;
    }

    private static void send(AIChatActivity chat, String text) {
        type(chat, R.id.emoji_edittext, text);
        chat.findViewById(R.id.send).performClick();
    }

    private static void waitForRobotNote(int user, int robot, String text) {
        // Matches account, robot and exact text together, so a note left by another test or sent
        // to another robot never ends the wait.
        waitFor("the note to the robot", () -> server().robotNotes.stream()
                .anyMatch(n -> n.AccountID == user && n.RobotID == robot && n.data.equals(text)));
    }

    @Test
    public void aTypedMessageGetsTheChatbotsAndTheRobotsSpokenRepliesAndTheGifItNames() {
        int me = signedInUser();
        runSocketService();
        // Cleared first, so the welcome asserted below must have been spoken by this opening and
        // not left over from an earlier test.
        SpeechSynthesizer.lastSpoken = null;
        AIChatActivity chat = open(441);
        assertEquals(asList("ai:" + WELCOME), rows(chat));
        assertEquals(WELCOME, SpeechSynthesizer.lastSpoken);

        String text = "我家的cat很可爱";
        send(chat, text);
        ImageView head = chat.findViewById(R.id.ai_head);
        // Four rows are expected: the welcome, the message, the chatbot's reply and the robot's
        // reply. The head must also have switched to a GIF, which the test ties to the word the
        // message contains.
        waitFor("the robot's reply and head", () -> rows(chat).size() == 4 && head.getDrawable() instanceof GifDrawable);
        List<String> rows = rows(chat);
        assertEquals("me:" + text, rows.get(1));
        assertTrue(rows.get(2), rows.get(2).startsWith("ai:") && rows.get(2).contains(text));
        // The fourth row begins with the robot's nickname as the server holds it. Its text after
        // the three-character "ai:" prefix must be exactly what was spoken last.
        assertTrue(rows.get(3), rows.get(3).startsWith("ai:" + server().accounts.get(441).nickname) && rows.get(3).contains(text));
        assertEquals(rows.get(3).substring(3), SpeechSynthesizer.lastSpoken);
        waitForRobotNote(me, 441, text);
    }

    @Test
    public void anEmptySendOffersLabelsAndTheHeldRecordButtonSendsWhatIsHeard() {
        int me = signedInUser();
        AIChatActivity chat = open(442);
        // Sending with an empty box opens the LabelDialog popup instead of sending anything.
        // Tapping its third row sends that label from the labels array as a message and closes the
        // popup.
        chat.findViewById(R.id.send).performClick();
        PopupWindow labels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(labels instanceof LabelDialog && labels.isShowing());
        String label = chat.getResources().getStringArray(R.array.labels)[2];
        row((RecyclerView) labels.getContentView(), 2).performClick();
        assertFalse(labels.isShowing());
        // Three rows: the welcome, the label and the reply to it.
        waitFor("the reply to the label", () -> rows(chat).size() == 3);
        assertEquals("me:" + label, rows(chat).get(1));
        waitForRobotNote(me, 442, label);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.voice).performClick();
        View record = chat.findViewById(R.id.record);
        assertEquals(record, ((ViewSwitcher) chat.findViewById(R.id.viewswitch)).getCurrentView());
        String heard = "给我讲个故事";
        // The property holds the words this test expects to be heard while the record button is
        // held. The finally clears it, so later tests don't pick it up.
        System.setProperty("iflytek.heard", heard);
        try {
            // Press and release come 500 ms apart. The listening dialog fragment, tagged
            // "AIChatActivity", must appear in between and be gone once the reply is in.
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            waitFor("the listening dialog", () -> chat.getSupportFragmentManager().findFragmentByTag("AIChatActivity") != null);
            record.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 10, 10, 0));
            // Five rows: the earlier three, plus what was heard and the reply to it.
            waitFor("the reply to what was heard", () -> rows(chat).size() == 5);
        } finally {
            System.clearProperty("iflytek.heard");
        }
        assertNull(chat.getSupportFragmentManager().findFragmentByTag("AIChatActivity"));
        assertEquals("me:" + heard, rows(chat).get(3));
        assertTrue(rows(chat).get(4).contains(heard));
        waitForRobotNote(me, 442, heard);
    }

    @Test
    public void messagesReplayCopyAndCollectAndTheHistoryStaysUntilCleaned() {
        signedInUser();
        AIChatActivity chat = open(138);
        RecyclerView list = chat.findViewById(R.id.recyclerview_chat);
        // Tapping a row opens an AiTipDialog showing that row's text, with a play button that
        // speaks it.
        row(list, 0).performClick();
        AiTipDialog tip = (AiTipDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(WELCOME, ((TextView) tip.findViewById(R.id.tip_text)).getText().toString());
        SpeechSynthesizer.lastSpoken = null;
        tip.findViewById(R.id.tip_play).performClick();
        assertEquals(WELCOME, SpeechSynthesizer.lastSpoken);
        tip.dismiss();

        String text = "记住这句话";
        send(chat, text);
        waitFor("the reply", () -> rows(chat).size() == 3);
        List<String> shown = rows(chat);
        // Long-press menu: copy on the user's row puts its text on the clipboard and closes the
        // menu. Collect on the reply row stores that reply in the "app" string list.
        row(list, 1).performLongClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(menu.isShowing());
        row(list, 2).performLongClick();
        menu.getContentView().findViewById(R.id.tv_collect).performClick();
        // substring(3) strips "ai:", leaving exactly the reply text that collect saved.
        assertEquals(asList(shown.get(2).substring(3)), SharedPrefsStrListUtil.getStrListValue(chat, "app"));

        // Leaving and reopening the same robot shows the saved rows followed by a fresh welcome.
        // After clean_ai_chat the list is empty, and the next opening shows only the welcome.
        chat.onBackPressed();
        AIChatActivity again = open(138);
        List<String> history = new ArrayList<>(shown);
        history.add("ai:" + WELCOME);
        assertEquals(history, rows(again));
        again.findViewById(R.id.clean_ai_chat).performClick();
        assertEquals(Collections.emptyList(), rows(again));
        assertEquals(asList("ai:" + WELCOME), rows(open(138)));
    }

    @Test
    public void theAlbumOffersTheGalleryAndACancelledCameraRequestOpensNothing() {
        signedInUser();
        AIChatActivity chat = open(92);
        chat.findViewById(R.id.album).performClick();
        // The album button starts an activity whose data is the external images content URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nextStarted(chat).getData());

        chat.findViewById(R.id.camera).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(chat).getLastRequestedPermission();
        shadowOf(chat).clearNextStartedActivities(); // the request's own screen
        // An empty grant array answers the request as cancelled. No started activity afterwards
        // shows the camera was not opened.
        chat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void afterFiftyIdleSecondsTheRobotRaisesATopic() {
        signedInUser();
        // Reset so the wait below sees the titles loaded by this opening. Each greeting then takes
        // one title out of the list.
        App.list = new ArrayList<>();
        AIChatActivity chat = open(93);
        waitFor("the topic titles", () -> !App.list.isEmpty());
        assertEquals(server().titles.size(), App.list.size());
        // The ticker starts at 47: the first greeting comes on the third second.
        idle(Duration.ofSeconds(2));
        // After 2 s only the welcome is shown; the next second adds the greeting, which is also
        // the text spoken last.
        assertEquals(1, rows(chat).size());
        idle(Duration.ofSeconds(1));
        assertEquals(2, rows(chat).size());
        String greeting = rows(chat).get(1);
        assertEquals("ai:" + SpeechSynthesizer.lastSpoken, greeting);
        // The titles are compared with their dots removed, since the greeting must contain the
        // title in that form.
        assertTrue(greeting, server().titles.stream().anyMatch(t -> greeting.contains(t.replace(".", ""))));
        // The list is one shorter, showing the greeting used up a title.
        assertEquals(server().titles.size() - 1, App.list.size());

        // Typing restarts the count.
        idle(Duration.ofSeconds(30));
        // Typing at 30 s starts the count again: 49 further seconds add nothing, and the 50th adds
        // the next topic.
        type(chat, R.id.emoji_edittext, "嗯");
        idle(Duration.ofSeconds(49));
        assertEquals(2, rows(chat).size());
        idle(Duration.ofSeconds(1));
        assertEquals(3, rows(chat).size());
    }

    @Test
    public void sortedAndResetNotesAreRedrawn() {
        signedInUser();
        AIChatActivity chat = open(138);
        assertEquals(asList("ai:" + WELCOME), rows(chat));
        AiChatNoteAdapter adapter = (AiChatNoteAdapter) ((RecyclerView) chat.findViewById(R.id.recyclerview_chat)).getAdapter();
        // The note with guid -1 is added after the welcome; sort must move it ahead. reset then
        // replaces every row with the given list.
        adapter.add_ai(note(138, -1, "更早的一句"));
        adapter.sort();
        assertEquals(asList("ai:更早的一句", "ai:" + WELCOME), rows(chat));
        adapter.reset(new ArrayList<>(asList(note(138, 1, "新的一句"))));
        assertEquals(asList("ai:新的一句"), rows(chat));
    }

    @Test
    public void aRecycledRowShowsItsNewNotesPicture() {
        int me = signedInUser();
        AIChatActivity chat = open(138);
        RecyclerView list = chat.findViewById(R.id.recyclerview_chat);
        String uploaded = unique("chatPic_") + ".png";
        // The uploaded picture exists only among the user's files on the server, as a 64-pixel red
        // PNG. The local one is a 12-pixel blue file in the cache dir.
        server().files.computeIfAbsent(me, g -> new ConcurrentHashMap<>()).put(uploaded, png(Color.RED, 64));
        File local = writePng(new File(chat.getCacheDir(), "local.png"), Color.BLUE, 12);
        AiChatNoteAdapter adapter = (AiChatNoteAdapter) list.getAdapter();
        adapter.add(note(me, 1, "{\"fileName\":\"" + uploaded + "\",\"miniType\":1}"));
        adapter.add(note(me, 2, "{\"fileName\":\"" + local.getPath() + "\",\"miniType\":3}"));
        // The row of the picture still downloading is rebound to the one on this device.
        ImageView picture = rebound(list, 1, 2, new File(chat.getExternalCacheDir(), uploaded)).itemView.findViewById(R.id.chat_img);
        // The rebound row must end up with a picture drawn 300 wide, the width the chat shows
        // pictures at, rather than staying empty.
        assertEquals(300, picture.getDrawable().getIntrinsicWidth());
    }

    private static Note note(int account, int guid, String data) {
        // The JSON sets only guid, account and createtime. data goes in afterwards through
        // setData, so picture JSON passed as data needs no escaping.
        Note note = App.get().getGson().fromJson("{\"guid\":" + guid + ",\"AccountID\":" + account
                + ",\"createtime\":\"2024-01-01T08:00:00Z\"}", Note.class);
        note.setData(data);
        return note;
    }

    private static void idle(Duration time) {
        // Advances the main looper's clock by the duration and runs whatever falls due, without
        // any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
