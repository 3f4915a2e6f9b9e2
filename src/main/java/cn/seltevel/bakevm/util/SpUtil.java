/*
 * Single settings in one private preferences file, reached through App.get() so callers need no
 * Context. Overloads store strings, ints and booleans; reads without a default give empty string,
 * 0 or false for a missing key.
 */
package cn.seltevel.bakevm.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.seltevel.bakevm.App;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SpUtil {

    private static final String NAME = "bakevm";

    private static SharedPreferences sp() {
        return App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveOrUpdate(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static void saveOrUpdate(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static void saveOrUpdate(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static String findString(String key) {
        // Reading a key that was stored as another type throws ClassCastException.
        return sp().getString(key, "");
    }

    public static int findInt(String key) {
        return sp().getInt(key, 0);
    }

    /**
     * For settings whose missing value must not read as 0.
     */
    public static int findInt(String key, int def) {
        return sp().getInt(key, def);
    }

    public static boolean findBoolean(String key) {
        return sp().getBoolean(key, false);
    }
}
