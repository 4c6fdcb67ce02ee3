package com.melvalia.voice.utils;

/**
 * The app's debug-log switch.
 */
public class DBLog {

    private static boolean debug = true;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }
}
