package ru.ZalteVio.JCP.tools.pref_store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ZalteVio CSP's settings store (the CSP can't be had here): writes to a
 * SharedPreferences file of its own.
 */
public class AndroidPrefStore {
    public static final String PREFERENCES_NAME = "zaltevio_csp_prefs";

    private final SharedPreferences preferences;

    public AndroidPrefStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
