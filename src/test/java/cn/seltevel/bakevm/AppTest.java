package cn.seltevel.bakevm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import cn.seltevel.bakevm.service.ConnectService;
import cn.seltevel.bakevm.ui.adapter.MainPagerAdapter;
import cn.seltevel.bakevm.ui.login.LoginActivity;
import cn.seltevel.bakevm.ui.main.MainActivity;
import cn.seltevel.bakevm.ui.main.MeFragment;
import standin.StandInServer;

/**
 * What the job tests share: the running stand-in, users on it, signing in through the app's
 * LoginActivity, idling the main looper while the stand-in answers, and a location fix.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    /**
     * newUser gives every user this password, and mainScreen signs in with it.
     */
    protected static final String PASSWORD = "secret1";
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /**
     * Static so services started by any helper are stopped after each test.
     */
    private static final List<ConnectService> SOCKETS = new ArrayList<>();

    /** Stops the socket services a test ran: their threads share the service's static state. */
    @After
    public void stopSockets() {
        for (ConnectService service : SOCKETS) {
            service.onDestroy();
        }
        // Cleared so the next test does not destroy them again.
        SOCKETS.clear();
    }

    protected static StandInServer server() {
        return StandInServer.get();
    }

    /** A name no other test uses. */
    protected static String unique(String prefix) {
        // The last five digits of the time plus a counter: two calls in the same millisecond still
        // differ, e.g. "u12345" then "u12346" before the counter.
        return prefix + System.currentTimeMillis() % 100000 + COUNTER.incrementAndGet();
    }

    /** A user on the stand-in with a complete profile; returns its guid. */
    protected static int newUser(String name, boolean male, String birthday) {
        int guid = server().createUser(name, PASSWORD, name, male, birthday);
        // The profile fields are set on the server's own account record after it is created.
        StandInServer.Account account = server().accounts.get(guid);
        account.favorite = "旅行";
        account.description = "你好";
        return guid;
    }

    /** Idles the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before the check runs posted callbacks, so a condition already met returns
            // without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Real sleep gives the server's and the app's background threads time to answer.
            sleep(50);
        }
    }

    /** Lets real time pass (timers, network) while the main looper runs. */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock by the same 50 ms that pass in real time, so delayed
            // messages fall due.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            sleep(50);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** The next activity that this one started, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        waitFor("an activity started by " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The next started screen of that class, skipping others (the stand-in's pushes start some). */
    protected static Intent started(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor("a started " + screen.getSimpleName(), () -> {
            // Each check drains the app's started-activity queue, dropping screens of other
            // classes for good.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Implicit intents have no component and are skipped.
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A PNG of one colour, size x size. */
    public static byte[] png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the colour survives exactly; the quality argument is ignored for
        // PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** Whether the picture's centre has that colour, give or take what JPEG or RGB_565 change. */
    protected static boolean hasColour(int expected, Bitmap picture) {
        int actual = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        // Each channel may differ by at most 15: RGB_565 keeps 5 or 6 bits per channel, losing up
        // to 7 of 255.
        return Math.abs(Color.red(actual) - Color.red(expected)) < 16
                && Math.abs(Color.green(actual) - Color.green(expected)) < 16
                && Math.abs(Color.blue(actual) - Color.blue(expected)) < 16;
    }

    protected static File writePng(File file, int color, int size) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(color, size));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /**
     * Answers the gallery pick that the host started with a PNG of one colour, then the uCrop
     * screen that follows with the same picture written where uCrop would have written it.
     */
    protected static void pickAndCrop(Activity host, int color) {
        Intent pick = nextStarted(host);
        // The host must have asked for a gallery pick.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = writePng(new File(host.getCacheDir(), "picked.png"), color, 120);
        // Answering the pick with the file's Uri makes the host start the crop.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = nextStarted(host);
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Written at the output Uri the host gave uCrop, then returned in the result as uCrop
        // returns it.
        writePng(new File(output.getPath()), color, 120);
        shadowOf(host).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** Signs in through LoginActivity and returns the screen it opens next. */
    protected static Intent signIn(String name, String password) {
        // Started through resume, so its fields can be typed into.
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_name, name);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_ok).performClick();
        // The intent is returned unstarted; the caller builds the screen from it.
        return nextStarted(login);
    }

    /** Signs in and shows the main screen; the recommend tab's location request was granted. */
    protected static MainActivity mainScreen(String name) {
        // Granted before MainActivity is built, so no permission dialog stops the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return start(MainActivity.class, signIn(name, PASSWORD));
    }

    protected static MeFragment meTab(MainActivity main) {
        // Page 2 of the pager is the Me tab.
        return (MeFragment) ((MainPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(2);
    }

    /** Taps an entry of the Me tab and shows the screen it opens. */
    protected static <T extends Activity> T tap(MainActivity main, int entry, Class<T> screen) {
        // The entry exists only once the pager has made the Me tab's views.
        waitFor("the Me tab", () -> main.findViewById(entry) != null);
        main.findViewById(entry).performClick();
        // started() skips screens opened by server pushes before the wanted one.
        return start(screen, started(screen));
    }

    protected static <T extends Activity> T openFromMeTab(String name, int entry, Class<T> screen) {
        return tap(mainScreen(name), entry, screen);
    }

    /** Runs the socket service that sign-in started, as Android would. */
    protected static ConnectService runSocketService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run services on its own, so the sign-in's service intent is taken
        // from the app's queue.
        Intent intent = shadowOf(app).getNextStartedService();
        ConnectService service = Robolectric.buildService(ConnectService.class, intent).create().get();
        // Called after create, as the platform would, with start id 1.
        service.onStartCommand(intent, 0, 1);
        // Kept so stopSockets destroys it after the test.
        SOCKETS.add(service);
        return service;
    }

    /** Grants the location permission and feeds GPS fixes to the platform until the condition holds. */
    protected static void locate(double latitude, double longitude, String what, BooleanSupplier until) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location and both providers on, so any request the app makes can be served; the fixes
        // themselves are GPS.
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Twenty seconds, twice waitFor's limit, since each round feeds a new fix and waits 250
        // ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(5f);
            // Current wall and elapsed times make each fix new rather than a repeat of an old one.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.simulateLocation(fix);
            // Gives the app 250 ms to handle the fix before the condition is checked again.
            runFor(250);
        }
    }

    /**
     * A new row of the list bound to one position and at once to another, as a fast scroll rebinds
     * a recycled row; waits until the first position's download has written its file, then a
     * second more.
     */
    @SuppressWarnings("unchecked")
    protected static RecyclerView.ViewHolder rebound(RecyclerView list, int first, int second, File firstDownload) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder, not one of the list's own rows, so only these two binds touch it.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(first));
        // Deleted first, so its appearing shows the first bind's download finished.
        firstDownload.delete();
        adapter.bindViewHolder(row, first);
        // Rebinds at once, before the first download completes, as a fast scroll does.
        adapter.bindViewHolder(row, second);
        waitFor("the first position's download", firstDownload::exists);
        // One more second for any late result of the first bind to reach the row.
        runFor(1000);
        return row;
    }
}
