/*
 * Keeps whole string lists in one private preferences file, serialised to and from JSON with the
 * App's shared Gson. Removing an item reads the full list, edits it and writes all of it back.
 */
package cn.seltevel.bakevm.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.seltevel.bakevm.App;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * String lists kept in the SharedPreferences file "str_list", each as a JSON array under its key.
 */
public class SharedPrefsStrListUtil {

    private static final String NAME = "str_list";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static List<String> getStrListValue(Context context, String key) {
        String json = sp(context).getString(key, null);
        // A key never written gives a new empty list, not null, so callers can add to it directly.
        if (json == null) {
            return new ArrayList<>();
        }
        return App.get().getGson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public static void putStrListValue(Context context, String key, List<String> list) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so an immediate read sees the new list.
        sp(context).edit().putString(key, App.get().getGson().toJson(list)).apply();
    }

    public static void removeStrListItem(Context context, String key, String value) {
        List<String> list = getStrListValue(context, key);
        // Only the first equal entry goes. An absent value leaves the list as it was, and it is
        // still rewritten.
        list.remove(value);
        putStrListValue(context, key, list);
    }
}
