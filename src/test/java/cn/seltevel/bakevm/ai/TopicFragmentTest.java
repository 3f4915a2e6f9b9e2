/*
 * Tests the topic tab of MainActivity: a RecyclerView with a StackLayoutManager holding one card
 * per robot account on the server. stack signs in a fresh user, gathers every account whose acter
 * is ROBOT into robots, and waits until the adapter has that many items. The tests then take
 * robots' order as the order of the cards. They check a card's nickname and downloaded picture,
 * and the AIChatActivity a tap starts. They also check what a card shows when it is rebound to
 * another robot while pictures are still loading or have none.
 */
package cn.seltevel.bakevm.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.cloud.SpeechSynthesizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.pojo.AIInfo;
import cn.seltevel.bakevm.ui.ai.AIChatActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.view.StackLayout.StackLayoutManager;
import standin.StandInServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicFragmentTest extends AiScreens {

    /**
     * Filled by stack() in the order the server's accounts map yields, and compared position by
     * position with the cards.
     */
    private final List<StandInServer.Account> robots = new ArrayList<>();

    /** Signs in and shows the topic tab's stack once it holds every robot. */
    private RecyclerView stack() {
        String name = unique("topic");
        newUser(name, false, "1994-03-02");
        MainActivity main = start(MainActivity.class, signIn(name, PASSWORD));
        for (StandInServer.Account a : server().accounts.values()) {
            if (a.acter == StandInServer.ROBOT) {
                robots.add(a);
            }
        }
        RecyclerView stack = main.findViewById(R.id.recyclerview_vertical);
        // The adapter may be missing or partly filled until the robots have loaded, so both are
        // checked.
        waitFor("the robots", () -> stack.getAdapter() != null && stack.getAdapter().getItemCount() == robots.size());
        return stack;
    }

    @Test
    public void theTopicTabStacksTheRobotsWithTheirPicturesAndACardOpensItsChat() {
        RecyclerView stack = stack();
        assertTrue(stack.getLayoutManager() instanceof StackLayoutManager);

        View front = row(stack, 0);
        assertEquals(robots.get(0).nickname, ((TextView) front.findViewById(R.id.tv_topic)).getText().toString());
        StandInServer.Account first = robots.get(0);
        // Takes the seeded picture's top-left pixel as its colour. Being non-zero lets hasColour
        // tell the downloaded bitmap apart from a blank one.
        byte[] seeded = server().files.get(first.guid).get("RobotImage_" + first.guid + ".png");
        int colour = BitmapFactory.decodeByteArray(seeded, 0, seeded.length).getPixel(0, 0);
        assertTrue(colour != 0);
        ImageView icon = front.findViewById(R.id.iv_topic);
        waitFor("the robot's picture", () -> icon.getDrawable() instanceof BitmapDrawable
                && hasColour(colour, ((BitmapDrawable) icon.getDrawable()).getBitmap()));
        front.performClick();
        Intent intent = started(AIChatActivity.class);
        // The started intent carries the robot as a parcelable AIInfo under const.extra.data,
        // holding the first card's guid and nickname.
        AIInfo robot = intent.getParcelableExtra("const.extra.data");
        assertEquals(robots.get(0).guid, robot.getGuid());
        assertEquals(robots.get(0).nickname, robot.getNickname());
        SpeechSynthesizer.lastSpoken = null;
        start(AIChatActivity.class, intent);
        assertEquals("欢迎来到暖聊，很高兴能和你聊天", SpeechSynthesizer.lastSpoken);
    }

    @Test
    public void aRecycledCardShowsItsNewRobotsPictureOrNone() {
        RecyclerView stack = stack();
        File cache = stack.getContext().getExternalCacheDir();
        // At least three robots are needed; with fewer, get throws IndexOutOfBoundsException.
        int first = robots.get(0).guid, second = robots.get(1).guid, third = robots.get(2).guid;
        // The stack's own cards show their pictures first, so none of their downloads or loads is
        // still running to rewrite the files below or to be joined by the loads of the new card.
        for (int i = 0; i < 3; i++) {
            ImageView shown = row(stack, i).findViewById(R.id.iv_topic);
            waitFor("the stack's pictures", () -> shown.getDrawable() != null);
        }
        // A 12-pixel blue file cached for the second robot makes its picture available without a
        // download. The width of 12 checked below proves this file was the one shown.
        writePng(new File(cache, "RobotImage_" + second + ".png"), Color.BLUE, 12);
        // The first robot's card, still downloading its picture, is rebound to the second, whose
        // picture is at hand.
        RecyclerView.ViewHolder card = rebound(stack, 0, 1, new File(cache, "RobotImage_" + first + ".png"));
        ImageView icon = card.itemView.findViewById(R.id.iv_topic);
        waitFor("the second robot's picture", () -> icon.getDrawable() != null && icon.getDrawable().getIntrinsicWidth() == 12);

        // Rebound to the second again and at once to the third, which has no picture anywhere.
        byte[] picture = server().files.get(third).remove("RobotImage_" + third + ".png");
        // With the third robot's picture gone from both the server and the cache, binding the card
        // to the second robot and straight on to the third must leave it empty after a second. The
        // second robot's load must not land on a card that now shows the third. The finally puts
        // the server bytes back for later tests.
        try {
            new File(cache, "RobotImage_" + third + ".png").delete();
            stack.getAdapter().bindViewHolder(card, 1);
            stack.getAdapter().bindViewHolder(card, 2);
            runFor(1000);
            assertNull(icon.getDrawable());
        } finally {
            server().files.get(third).put("RobotImage_" + third + ".png", picture);
        }
    }
}
