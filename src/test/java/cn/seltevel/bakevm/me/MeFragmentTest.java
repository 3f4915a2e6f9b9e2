/*
 * Tests the me tab of the main screen: the account header and avatar, its entries to other
 * screens, and the photo grid that uploads and deletes pictures on the test server. Native
 * graphics mode gives bitmaps real pixels, so the test can read colours such as the transparent
 * corner of the round avatar. Files are seeded and checked in the server's files map, keyed by
 * guid. Grid cells are found by adapter position after a short run of the clock. Each upload
 * through pickAndCrop uses its own colour, so each stored picture can be matched to its cell.
 */
package cn.seltevel.bakevm.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.R;
import cn.seltevel.bakevm.collect.MessageCollect;
import cn.seltevel.bakevm.ui.ai.AiUserActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.setting.SettingActivity;
import cn.seltevel.bakevm.ui.user.MyCollectionActivity;
import cn.seltevel.bakevm.ui.user.MyFriendActivity;
import cn.seltevel.bakevm.ui.user.MytopicActivity;
import cn.seltevel.bakevm.ui.user.UserEditActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeFragmentTest extends AppTest {

    @Test
    public void showsTheAccountWithARoundAvatarAndOpensEachEntry() throws IOException {
        String name = unique("me");
        int guid = newUser(name, true, "1990-05-01");
        // The avatar is seeded as a blue user.png before sign-in, so the tab loads it on open.
        server().files.computeIfAbsent(guid, g -> new ConcurrentHashMap<>()).put("user.png", png(Color.BLUE, 40));
        MainActivity main = start(MainActivity.class, signIn(name, PASSWORD));
        View me = meTab(main).getView();
        assertEquals(name, ((TextView) me.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("你好", ((TextView) me.findViewById(R.id.tv_content)).getText().toString());
        ImageView head = me.findViewById(R.id.iv_head);
        waitFor("the avatar", () -> {
            Bitmap avatar = ((BitmapDrawable) head.getDrawable()).getBitmap();
            // The centre pixel turns blue once the image loads, while the corner checked below
            // must be fully transparent, which shows the avatar is cut round.
            return avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2) == Color.BLUE;
        });
        assertEquals(0, Color.alpha(((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(0, 0)));

        // entries and screens are parallel arrays: clicking entries[i] must start screens[i].
        int[] entries = {R.id.tv_my_friend, R.id.tv_my_follow, R.id.tv_my_sentence, R.id.tv_my_topic,
                R.id.tv_setting, R.id.tv_me, R.id.tv_ai_user};
        Class<?>[] screens = {MyFriendActivity.class, MyCollectionActivity.class, MessageCollect.class,
                MytopicActivity.class, SettingActivity.class, UserEditActivity.class, AiUserActivity.class};
        for (int i = 0; i < entries.length; i++) {
            me.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }
    }

    @Test
    public void theAddCellUploadsUnderAFreeNameAndALongPressDeletes() throws IOException {
        String name = unique("album");
        int guid = newUser(name, false, "1995-03-02");
        MainActivity main = start(MainActivity.class, signIn(name, PASSWORD));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView grid = meTab(main).getView().findViewById(R.id.recyclerview);
        // A new account's grid shows a single cell, the add cell.
        assertEquals(1, grid.getAdapter().getItemCount());

        cell(grid, 0).performClick();
        pickAndCrop(main, Color.GREEN);
        waitFor("the upload", () -> "已上传".equals(ShadowToast.getTextOfLatestToast()));
        // The first upload is stored as lifePic_0.png and the grid grows to two cells.
        assertTrue(server().files.get(guid).containsKey("lifePic_0.png"));
        assertEquals(2, grid.getAdapter().getItemCount());
        // A photo's cell is tagged with its file name without the extension.
        waitFor("the photo in its cell", () -> "lifePic_0".equals(cell(grid, 0).getTag()));

        // After an upload the add cell is last, here at position 1.
        cell(grid, 1).performClick();
        pickAndCrop(main, Color.RED);
        waitFor("the second upload", () -> grid.getAdapter().getItemCount() == 3);

        // A long press asks for confirmation; its positive button deletes lifePic_0 on the server
        // and the grid drops back to two cells.
        cell(grid, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> !server().files.get(guid).containsKey("lifePic_0.png"));
        assertEquals(2, grid.getAdapter().getItemCount());

        // An upload after the delete takes a name that no remaining picture holds.
        cell(grid, 1).performClick();
        pickAndCrop(main, Color.BLUE);
        waitFor("the third upload", () -> grid.getAdapter().getItemCount() == 3);
        Map<String, byte[]> files = server().files.get(guid);
        // With only lifePic_1 left, the new upload takes lifePic_0 again; the colours show which
        // file holds which picture.
        assertEquals(Set.of("lifePic_0.png", "lifePic_1.png"), files.keySet());
        assertTrue(hasColour(Color.RED, BitmapFactory.decodeByteArray(files.get("lifePic_1.png"), 0, files.get("lifePic_1.png").length)));
        assertTrue(hasColour(Color.BLUE, BitmapFactory.decodeByteArray(files.get("lifePic_0.png"), 0, files.get("lifePic_0.png").length)));
        int[] colours = {Color.RED, Color.BLUE};
        // The grid must show lifePic_1 and then the reused lifePic_0, so cells 0 and 1 show red
        // and then blue.
        for (int i = 0; i < colours.length; i++) {
            ImageView photo = (ImageView) cell(grid, i);
            // Once Glide has loaded the image the view holds a GlideBitmapDrawable, which ends the
            // wait.
            waitFor("photo " + i, () -> photo.getDrawable() instanceof GlideBitmapDrawable);
            assertTrue(hasColour(colours[i], ((GlideBitmapDrawable) photo.getDrawable()).getBitmap()));
        }
    }

    @Test
    public void aDeleteAnsweredAfterTheUserLeftDoesNotCrash() {
        String name = unique("leave");
        int guid = newUser(name, true, "1990-05-01");
        // One seeded photo makes the album two cells, the photo and the add cell.
        server().files.computeIfAbsent(guid, g -> new ConcurrentHashMap<>()).put("lifePic_0.png", png(Color.GREEN, 40));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signIn(name, PASSWORD)).setup();
        RecyclerView grid = meTab(controller.get()).getView().findViewById(R.id.recyclerview);
        waitFor("the album", () -> grid.getAdapter().getItemCount() == 2);
        // One-element arrays let the observer and handler lambdas record into locals.
        boolean[] removed = {false};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] = true;
            }
        });
        Throwable[] crash = {null};
        // The previous default handler is kept and put back in finally, so a crash on another
        // thread is caught only during this test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // The stand-in answers the delete only once the test lets go of its lock.
            synchronized (server()) {
                cell(grid, 0).performLongClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The activity is destroyed while the delete is still unanswered, so its answer
                // arrives after the user left.
                controller.pause().stop().destroy();
            }
            // The wait ends on either outcome, the item removed or a crash caught by the handler.
            waitFor("the delete answered", () -> removed[0] || crash[0] != null);
            assertNull(crash[0]);
            // The server must still have carried out the delete.
            assertFalse(server().files.get(guid).containsKey("lifePic_0.png"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static View cell(RecyclerView grid, int position) {
        // The short run lets pending layout happen, since findViewHolderForAdapterPosition returns
        // null for a position not yet laid out.
        runFor(100);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }
}
