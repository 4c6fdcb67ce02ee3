/*
 * Divides pixels by display density and rounds: 45 px at density 1.5 gives 30 dp.
 */
package com.melvalia.voice.utils;

import android.content.Context;

public class Measure {

    public static int pxToDp(int px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }
}
