/*
 * Writes one int into the default shared preferences through apply(), using the application
 * context.
 */
package com.melvalia.voice.utils;

import android.content.Context;

public class Utils {

    public static void setSharedPreference(String key, int value, Context context) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit().putInt(key, value).apply();
    }
}
