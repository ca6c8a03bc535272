/*
 * Reads and writes strings in one private preferences file named by PREFS_NAME.
 */
package com.example.decode.shakereport.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the library's own preferences, such as the Slack token under "O_AUTH_TOKEN".
 */
public class SharedPrefsUtil {

    private static final String PREFS_NAME = "shake_report";

    public static void saveString(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a loadString
        // right after sees the value; a null value removes the key.
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Null when nothing is saved under the key.
     */
    public static String loadString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
