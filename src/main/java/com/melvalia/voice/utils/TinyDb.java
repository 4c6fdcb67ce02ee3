/*
 * An unset key reads as false. apply() writes to disk asynchronously, so putBoolean returns before
 * the value is saved, though getBoolean sees it at once.
 */
package com.melvalia.voice.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value store over the app's default shared preferences ("purchased", "effect_<name>").
 */
public class TinyDb {

    private final SharedPreferences preferences;

    public TinyDb(Context context) {
        preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
