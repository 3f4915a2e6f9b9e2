package cn.seltevel.bakevm;

import android.app.Application;
import android.os.Environment;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * sApp is set only in onCreate, so get() returns null to anything that runs before the Application
 * is created.
 */
public class App extends Application {

    private static App sApp;

    /**
     * Topic titles from the server, consumed by the AI chat greetings.
     */
    public static List<String> list = new ArrayList<>();

    private Gson mGson;

    public static App get() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        mGson = new Gson();
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * Creates the public Pictures/tuji folder where the chat screens save pictures.
     */
    public static void createFile() {
        // mkdirs also creates a missing Pictures folder, and its result is not checked.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tuji");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
