/*
 * Keeps text settings in one private SharedPreferences file, reached through App's static context.
 */
package app.ixnolix.android.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's persistent settings and state, as text values by key.
 */
public class Prefs {

    private static SharedPreferences prefs() {
        // Looked up on every call, so App.appContext must already be set, which App.onCreate does.
        return App.appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when the key is not set. */
    public static String getPref(String key) {
        return prefs().getString(key, "");
    }

    public static void putPref(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a getPref right
        // after sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean hasPref(String key) {
        return prefs().contains(key);
    }

    public static void removePref(String key) {
        prefs().edit().remove(key).apply();
    }
}
