// A plain stand-in of the ExoPlayer 2.9-era API for this project (no registry serves that version):
// only the members PayNewActivity calls. The player keeps its state and plays and draws nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

public class SimpleExoPlayer implements Player {
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private int repeatMode;
    private int windowIndex;
    private long positionMs;
    private ExtractorMediaSource mediaSource;

    SimpleExoPlayer() {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setVideoScalingMode(int videoScalingMode) {
        this.videoScalingMode = videoScalingMode;
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /** Takes the source; with nothing to load, the stand-in is ready at once. */
    public void prepare(ExtractorMediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        playbackState = STATE_READY;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    /** Stops playback: the player goes idle; with reset it also forgets the source and position. */
    @Override
    public void stop(boolean reset) {
        playbackState = STATE_IDLE;
        if (reset) {
            mediaSource = null;
            windowIndex = 0;
            positionMs = 0;
        }
    }

    /** Frees the player: it goes idle and lets go of its source. */
    @Override
    public void release() {
        stop(true);
    }
}
