package com.melvalia.voice.utils;

import android.os.Environment;

public class MemoryUtils {

    /**
     * Free space a take needs at least: 10 MB, about two minutes of 44.1 kHz 16-bit mono WAV.
     */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    /**
     * True when the external storage has less usable space than MIN_FREE_BYTES.
     */
    public static boolean isInsufficientStorageAvailable() {
        return Environment.getExternalStorageDirectory().getUsableSpace() < MIN_FREE_BYTES;
    }
}
