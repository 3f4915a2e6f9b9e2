/*
 * A friend uploads a 64-pixel PNG and sends me a note naming it with miniType 1. The test loads
 * that note the way my chat does and opens the picture viewer with it. It checks four things: the
 * picture is drawn at screen width and copied into the external cache, a long press offers a
 * dialog whose positive button saves and toasts, and a tap finishes the viewer. After the friend's
 * file is deleted on the server, a second viewer still shows the picture from the cached copy.
 */
package cn.seltevel.bakevm.friend;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.App;
import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.pojo.Note;
import cn.seltevel.bakevm.ui.chat.ChatPicActivity;

// Saving to the gallery decodes the file with ImageDecoder, which needs the real graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPicActivityTest extends AppTest {

    @Test
    public void showsThePictureFullWidthClosesOnTapAndSavesOnLongPress() {
        String name = unique("pme");
        int me = newUser(name, true, "1990-01-01");
        Peer friend = new Peer(newUser(unique("pfr"), false, "1995-01-01"));
        String fileName = unique("chatPic_") + ".png";
        friend.upload(fileName, 64);
        // The data field is itself a JSON string, hence the doubled escaping; it names the
        // uploaded file and repeats the 64 passed to upload.
        friend.call("set/GoodNotes/0", "{\"GoodsID\":" + me + ",\"data\":\"{\\\"fileName\\\":\\\"" + fileName + "\\\",\\\"miniType\\\":1,\\\"size\\\":64}\"}");
        signIn(name, PASSWORD);
        // The note as my chat holds it (loaded with list/GoodNotes) and hands it over on a tap.
        Note note = App.get().getGson().fromJson(new Peer(me).call("list/GoodNotes", "{\"GoodsID\":" + me + ",\"AccountID\":" + friend.guid + "}"), Note[].class)[0];
        // The same intent is reused for the second start below, so both viewers receive the
        // identical note.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatPicActivity.class).putExtra("const.extra.data", note);

        ChatPicActivity viewer = start(ChatPicActivity.class, intent);
        ImageView picture = viewer.findViewById(R.id.iv_chat_pic);
        int screenWidth = viewer.getWindowManager().getDefaultDisplay().getWidth();
        // The drawable's own width matching the screen shows the viewer scaled the 64-pixel
        // picture rather than showing it as is.
        waitFor("the downloaded picture, full width", () -> picture.getDrawable().getIntrinsicWidth() == screenWidth);
        assertTrue(new File(viewer.getExternalCacheDir(), fileName).exists());

        picture.performLongClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the saved message", () -> "已保存".equals(ShadowToast.getTextOfLatestToast()));
        picture.performClick();
        assertTrue(viewer.isFinishing());

        // Gone from the stand-in, it still opens from the cache.
        friend.call("Delfiles/Account/" + friend.guid, "[\"" + fileName + "\"]");
        ChatPicActivity again = start(ChatPicActivity.class, intent);
        ImageView cached = again.findViewById(R.id.iv_chat_pic);
        waitFor("the cached picture, full width", () -> cached.getDrawable().getIntrinsicWidth() == screenWidth);
    }
}
