// A plain stand-in of the ExoPlayer 2.9-era API for this project (no registry serves that version):
// only the members PayNewActivity calls. The player keeps its state and plays and draws nothing.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_READY = 3;

    int REPEAT_MODE_ONE = 1;

    int getPlaybackState();

    boolean getPlayWhenReady();

    void stop(boolean reset);

    void release();
}
