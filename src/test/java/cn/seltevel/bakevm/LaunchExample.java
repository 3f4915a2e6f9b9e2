/*
 * Takes a screenshot of the launch screen under Robolectric, using native graphics on a 360x640 dp
 * mdpi screen. The test sets up LauncherActivity and then, fifty times, advances the main looper
 * by 100 ms and sleeps 100 ms of real time. It then draws the decor view into an ARGB bitmap,
 * paints any showing dialog over a dimmed layer, and writes the bitmap out as a PNG.
 */
package cn.seltevel.bakevm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.seltevel.bakevm.ui.launch.LauncherActivity;

/**
 * The start: the host's part only. Launches LauncherActivity, runs its main looper for about
 * five seconds and writes a PNG of the screen to target/screens/launch.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        try (ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup()) {
            // Fifty rounds of 100 ms make the five seconds. The real sleep gives threads outside
            // the looper real time to finish while the looper's virtual clock moves in step.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            View root = controller.get().getWindow().getDecorView().getRootView();
            // At mdpi one dp is one pixel, so the bitmap is about 360x640. The root must already
            // be laid out by setup(): a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // a dialog is a window of its own, drawn centred over the screen as it shows
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                // 0x66000000 is black at alpha 0x66, about 40%, dimming the screen behind the
                // dialog.
                canvas.drawColor(0x66000000);
                // Centres the dialog: a 300-wide dialog on the 360-wide root shifts right by (360
                // - 300) / 2 = 30 px.
                canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
            }
            File out = new File("target/screens/launch.png");
            // Creates target/screens if it is absent; the path is relative to the working
            // directory of the test run.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("wrote " + out.getAbsolutePath());
        }
    }
}
