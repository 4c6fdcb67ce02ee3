package com.melvalia.voice.basseffect;

/**
 * Reports the end of a DBMediaPlayer's playback, or that its file could not be played. Both are
 * called on the main thread.
 */
public interface IDBMediaListener {
    void onMediaError();

    void onMediaCompletion();
}
