package com.melvalia.voice.utils;

import java.io.File;

/**
 * Events of an AudioRecording.
 */
public interface OnAudioRecordListener {

    /**
     * Called on the thread that starts the recording. Returns the WAV file to record into, or null
     * to record nothing.
     */
    File onAudioStartRecord();

    /**
     * Called on the main thread once the WAV file is complete.
     */
    void onAudioRecordStopped();

    /**
     * Called on the recording thread with each buffer read while not paused.
     */
    void onAudioRecordRunning(AudioChunk audioChunk);

    void onAudioRecordResumed();

    void onAudioRecordPaused();
}
