package com.melvalia.voice.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide preferences (the intro screens' "already shown" flags) in the app's default shared
 * preferences, set up once by App.
 */
public class PreferenceManager {

    private static PreferenceManager instance;

    private final SharedPreferences preferences;

    private PreferenceManager(Context context) {
        preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized void init(Context context) {
        instance = new PreferenceManager(context);
    }

    public static synchronized PreferenceManager getInstance() {
        return instance;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
