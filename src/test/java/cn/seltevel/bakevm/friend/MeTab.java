package cn.seltevel.bakevm.friend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import cn.seltevel.bakevm.AppTest;
import cn.seltevel.bakevm.ui.main.MainActivity;

/** Opens screens the way the user does: sign in, then tap their entries on the main screen's Me tab. */
public final class MeTab extends AppTest {

    /** Signs in and shows the main screen. */
    public static MainActivity main(String name) {
        // The recommend tab has asked for the location permission; the user granted it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return start(MainActivity.class, signIn(name, PASSWORD));
    }

    /** Taps an entry of the Me tab and shows the screen it opens. */
    public static <T extends Activity> T tap(MainActivity main, int entry, Class<T> screen) {
        waitFor("the Me tab", () -> main.findViewById(entry) != null);
        main.findViewById(entry).performClick();
        Intent next = nextStarted(main);
        while (!next.getComponent().getClassName().equals(screen.getName())) {
            next = nextStarted(main);
        }
        return start(screen, next);
    }

    public static <T extends Activity> T open(String name, int entry, Class<T> screen) {
        return tap(main(name), entry, screen);
    }
}
