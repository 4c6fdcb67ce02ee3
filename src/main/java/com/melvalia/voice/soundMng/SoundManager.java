/*
 * Lazily creates one shared instance; getInstance is synchronized, so concurrent first calls still
 * create only one.
 */
package com.melvalia.voice.soundMng;

public class SoundManager {

    private static SoundManager instance;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }
}
