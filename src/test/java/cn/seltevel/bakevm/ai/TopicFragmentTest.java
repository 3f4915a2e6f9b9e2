package cn.seltevel.bakevm.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.cloud.SpeechSynthesizer;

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

    @Test
    public void theTopicTabStacksTheRobotsWithTheirPicturesAndACardOpensItsChat() {
        String name = unique("topic");
        newUser(name, false, "1994-03-02");
        MainActivity main = start(MainActivity.class, signIn(name, PASSWORD));
        List<StandInServer.Account> robots = new ArrayList<>();
        for (StandInServer.Account a : server().accounts.values()) {
            if (a.acter == StandInServer.ROBOT) {
                robots.add(a);
            }
        }
        RecyclerView stack = main.findViewById(R.id.recyclerview_vertical);
        waitFor("the robots", () -> stack.getAdapter() != null && stack.getAdapter().getItemCount() == robots.size());
        assertTrue(stack.getLayoutManager() instanceof StackLayoutManager);

        View front = row(stack, 0);
        assertEquals(robots.get(0).nickname, ((TextView) front.findViewById(R.id.tv_topic)).getText().toString());
        StandInServer.Account first = robots.get(0);
        byte[] seeded = server().files.get(first.guid).get("RobotImage_" + first.guid + ".png");
        int colour = BitmapFactory.decodeByteArray(seeded, 0, seeded.length).getPixel(0, 0);
        assertTrue(colour != 0);
        ImageView icon = front.findViewById(R.id.iv_topic);
        waitFor("the robot's picture", () -> icon.getDrawable() instanceof BitmapDrawable
                && hasColour(colour, ((BitmapDrawable) icon.getDrawable()).getBitmap()));
        front.performClick();
        Intent intent = started(AIChatActivity.class);
        AIInfo robot = intent.getParcelableExtra("const.extra.data");
        assertEquals(robots.get(0).guid, robot.getGuid());
        assertEquals(robots.get(0).nickname, robot.getNickname());
        SpeechSynthesizer.lastSpoken = null;
        start(AIChatActivity.class, intent);
        assertEquals("欢迎来到暖聊，很高兴能和你聊天", SpeechSynthesizer.lastSpoken);
    }
}
