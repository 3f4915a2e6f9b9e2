/*
 * Opens the picture wall for one user, with the user's guid and my position in the intent. The
 * test checks the profile fields, the distance and the pager of life pictures. The first test
 * builds the activity step by step so the album answer is handled before the window is visible. It
 * then checks for one dot per picture and a square pager. The other tests cover a user with no
 * stored position, and a recreated activity that reloads its restored page.
 */
package cn.seltevel.bakevm.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.pojo.LatLng;
import cn.seltevel.bakevm.ui.user.PicWallActivity;
import standin.StandInServer;

public class PicWallActivityTest extends AppTest {

    /**
     * My position travels in its own extra; the account's stored position comes from the server.
     */
    private static Intent intent(int guid, LatLng mine) {
        return new Intent(RuntimeEnvironment.getApplication(), PicWallActivity.class)
                .putExtra("const.extra.data", guid).putExtra("const.extra.data.location", mine);
    }

    private static String text(PicWallActivity wall, int id) {
        return ((TextView) wall.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndAPageWithADotPerLifePicture() {
        Peer user = new Peer(newUser(unique("wall"), false, "1995-01-01"));
        StandInServer.Account account = server().accounts.get(user.guid);
        account.latitude = 48.8666;
        account.longitude = 2.3522;
        user.upload("user.png", 16);
        // Only the lifePic uploads become pages; user.png is the avatar, which is why the page
        // count below is 2, not 3.
        user.upload("lifePic_1.png", 40);
        user.upload("lifePic_2.png", 40);

        // The album answer is handled before the window is shown, so before any layout pass.
        ActivityController<PicWallActivity> controller = Robolectric.buildActivity(PicWallActivity.class,
                intent(user.guid, new LatLng(48.8566, 2.3522))).create().start().postCreate(null).resume();
        PicWallActivity wall = controller.get();
        ViewPager pager = wall.findViewById(R.id.pic_viewpager);
        waitFor("the pictures", () -> pager.getAdapter() != null);
        controller.visible();
        waitFor("the profile", () -> text(wall, R.id.pic_wall_name).equals(account.nickname));
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1995) + "岁", text(wall, R.id.pic_wall_year));
        // The same 0.01-degree latitude gap as in the friend list gives 1.112 km, here after a
        // label prefix.
        assertEquals("距离1.112km", text(wall, R.id.pic_wall_distance));
        assertEquals(View.VISIBLE, wall.findViewById(R.id.pic_wall_distance).getVisibility());
        assertEquals("旅行", text(wall, R.id.pic_wall_favorite));
        assertEquals("你好", text(wall, R.id.pic_wall_description));
        assertEquals(R.drawable.ic_sex_female, shadowOf(((ImageView) wall.findViewById(R.id.pic_wall_sex)).getDrawable()).getCreatedFromResId());

        assertEquals(2, pager.getAdapter().getCount());
        // The circle layout holds one indicator dot per page.
        assertEquals(2, ((LinearLayout) wall.findViewById(R.id.circle)).getChildCount());
        waitFor("the first picture", () -> {
            ImageView page = pager.findViewById(R.id.pic_show);
            return page != null && page.getDrawable() != null && page.getDrawable().getIntrinsicWidth() == 40;
        });
        assertTrue(pager.getWidth() > 0);
        // A positive width equal to the height shows the pager is laid out square.
        assertEquals(pager.getWidth(), pager.getHeight());
    }

    @Test
    public void withoutPositionsTheDistanceIsHidden() {
        // No coordinates are set on this account, so only my position is known and the distance
        // stays hidden.
        int user = newUser(unique("wall"), true, "1990-01-01");
        PicWallActivity wall = start(PicWallActivity.class, intent(user, new LatLng(48.8566, 2.3522)));
        waitFor("the profile", () -> text(wall, R.id.pic_wall_name).equals(server().accounts.get(user).nickname));
        assertEquals(View.GONE, wall.findViewById(R.id.pic_wall_distance).getVisibility());
        // The true flag passed to newUser gives the male icon, where false in the first test gave
        // the female one.
        assertEquals(R.drawable.ic_sex_male, shadowOf(((ImageView) wall.findViewById(R.id.pic_wall_sex)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRecreatedWallStillShowsItsPictures() {
        Peer user = new Peer(newUser(unique("wall"), false, "1995-01-01"));
        user.upload("lifePic_1.png", 40);
        ActivityController<PicWallActivity> controller = Robolectric.buildActivity(PicWallActivity.class,
                intent(user.guid, new LatLng(48.8566, 2.3522))).setup();
        waitFor("the pictures", () -> ((ViewPager) controller.get().findViewById(R.id.pic_viewpager)).getAdapter() != null);
        // As after a rotation: the pager's restored page loads its picture for the new screen.
        controller.recreate();
        PicWallActivity wall = controller.get();
        // Width 40 identifies the uploaded life picture on the restored page.
        waitFor("the restored picture", () -> {
            ImageView page = wall.findViewById(R.id.pic_show);
            return page != null && page.getDrawable() != null && page.getDrawable().getIntrinsicWidth() == 40;
        });
    }
}
