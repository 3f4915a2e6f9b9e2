/*
 * Checks MessageCollect, the collected-sentences screen opened from MainActivity's sentence entry.
 * Two unique sentences are put in the "app" string-list preference before opening. rows reads each
 * row's text, clip reads the first clipboard item, and choose taps an entry in the latest
 * AlertDialog's list. A tap shows the sentence in an AiTipDialog that copies and can speak it. The
 * long-press list copies with item 0 and deletes with item 1, and the deletion carries over to a
 * newly started MessageCollect.
 */
package cn.seltevel.bakevm.ai;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.cloud.SpeechSynthesizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.collect.MessageCollect;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.util.AiTipDialog;
import cn.seltevel.bakevm.util.SharedPrefsStrListUtil;

public class MessageCollectTest extends AiScreens {

    private static List<String> rows(MessageCollect collect) {
        RecyclerView list = collect.findViewById(R.id.recyclerview_collect);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(list, i).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    private static String clip(Context context) {
        // Reads the first item of the primary clip; this throws if nothing has been copied yet,
        // which is why the tap's copy is waited for.
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void choose(int item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so the adapter builds one. The index is passed as
        // both position and id.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    @Test
    public void collectedSentencesReplayCopyAndDelete() {
        String name = unique("collect");
        newUser(name, true, "1991-09-09");
        MainActivity main = start(MainActivity.class, signIn(name, PASSWORD));
        String first = unique("早安句子"), second = unique("晚安句子");
        SharedPrefsStrListUtil.putStrListValue(main, "app", asList(first, second));
        main.findViewById(R.id.tv_my_sentence).performClick();
        MessageCollect collect = start(MessageCollect.class, started(MessageCollect.class));
        assertEquals(asList(first, second), rows(collect));

        RecyclerView list = collect.findViewById(R.id.recyclerview_collect);
        row(list, 1).performClick();
        AiTipDialog tip = (AiTipDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(second, ((TextView) tip.findViewById(R.id.tip_text)).getText().toString());
        // Waited for rather than asserted straight away, so a copy that lands after the click
        // returns is still seen.
        waitFor("the copy", () -> second.equals(clip(collect)));
        tip.findViewById(R.id.tip_play).performClick();
        assertEquals(second, SpeechSynthesizer.lastSpoken);
        tip.dismiss();

        row(list, 0).performLongClick();
        // Item 0 copies the first sentence; after the second long-press, item 1 deletes it.
        choose(0);
        assertEquals(first, clip(collect));
        row(list, 0).performLongClick();
        choose(1);
        assertEquals(asList(second), rows(collect));
        // A fresh MessageCollect shows only the remaining sentence, so the deletion reached the
        // stored list and not just the adapter.
        assertEquals(asList(second), rows(start(MessageCollect.class)));
    }
}
