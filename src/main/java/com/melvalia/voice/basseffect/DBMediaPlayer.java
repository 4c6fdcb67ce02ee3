package com.melvalia.voice.basseffect;

import android.os.Handler;
import android.os.Looper;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASS_FX;

import java.nio.ByteBuffer;

/**
 * Plays or saves one audio file through BASS: a decoding stream of the file, a reverse stream over
 * it and a tempo stream (tempo and pitch) over that, with the DX8 effects set on the tempo stream.
 * prepareAudio builds the chain for playback, initMediaToSave for saving; the setters serve both.
 * Positions and the duration are whole seconds of the file, also when reversed.
 */
public class DBMediaPlayer {
    private final String mPath;
    private int mChanStream;
    private int mChanReverse;
    private int mChanPlay;
    private int mFxReverb;
    private int mFxEQ;
    private int mFxFlanger;
    private int mFxEcho;
    private boolean mReverse;
    private IDBMediaListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DBMediaPlayer(String path) {
        mPath = path;
    }

    public void setOnDBMediaListener(IDBMediaListener listener) {
        mListener = listener;
    }

    /** Opens the file for playback; if it can't be opened, startAudio reports onMediaError. */
    public void prepareAudio() {
        if (createChannels(0)) {
            BASS.BASS_ChannelSetSync(mChanPlay, BASS.BASS_SYNC_END, 0, new BASS.SYNCPROC() {
                @Override
                public void SYNCPROC(int handle, int channel, int data, Object user) {
                    // BASS may call a sync on its own thread; the listener updates views
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onMediaCompletion();
                            }
                        }
                    });
                }
            }, null);
        }
    }

    /** Opens the file as a decoding channel for saveToFile; false if it can't be opened. */
    public boolean initMediaToSave() {
        return createChannels(BASS.BASS_STREAM_DECODE);
    }

    private boolean createChannels(int flags) {
        releaseAudio();
        mChanStream = BASS.BASS_StreamCreateFile(mPath, 0, 0, BASS.BASS_STREAM_DECODE);
        if (mChanStream == 0) {
            return false;
        }
        mChanReverse = BASS_FX.BASS_FX_ReverseCreate(mChanStream, 2f, BASS.BASS_STREAM_DECODE | BASS_FX.BASS_FX_FREESOURCE);
        mChanPlay = BASS_FX.BASS_FX_TempoCreate(mChanReverse, flags | BASS_FX.BASS_FX_FREESOURCE);
        setReverse(false);
        return mChanPlay != 0;
    }

    public void setReverse(boolean reverse) {
        mReverse = reverse;
        BASS.BASS_ChannelSetAttribute(mChanReverse, BASS_FX.BASS_ATTRIB_REVERSE_DIR,
                reverse ? BASS_FX.BASS_FX_RVS_REVERSE : BASS_FX.BASS_FX_RVS_FORWARD);
    }

    public void setAudioPitch(int semitones) {
        BASS.BASS_ChannelSetAttribute(mChanPlay, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, semitones);
    }

    /** Tempo change in percent: 50 plays half as fast again, -50 at half speed. */
    public void setAudioRate(int rate) {
        BASS.BASS_ChannelSetAttribute(mChanPlay, BASS_FX.BASS_ATTRIB_TEMPO, rate);
    }

    /** {input gain dB, reverb mix dB, reverb time ms}, or null for no reverb. */
    public void setAudioReverb(float[] reverb) {
        mFxReverb = setEffect(mFxReverb, BASS.BASS_FX_DX8_REVERB, 1, reverb != null);
        if (mFxReverb != 0) {
            BASS.BASS_DX8_REVERB params = new BASS.BASS_DX8_REVERB();
            params.fInGain = reverb[0];
            params.fReverbMix = reverb[1];
            params.fReverbTime = reverb[2];
            params.fHighFreqRTRatio = 0.001f;
            BASS.BASS_FXSetParameters(mFxReverb, params);
        }
    }

    /** {centre Hz, bandwidth in semitones, gain dB}, or null for no EQ. */
    public void setAudioEQ(float[] eq) {
        mFxEQ = setEffect(mFxEQ, BASS.BASS_FX_DX8_PARAMEQ, 4, eq != null);
        if (mFxEQ != 0) {
            BASS.BASS_DX8_PARAMEQ params = new BASS.BASS_DX8_PARAMEQ();
            params.fCenter = eq[0];
            params.fBandwidth = eq[1];
            params.fGain = eq[2];
            BASS.BASS_FXSetParameters(mFxEQ, params);
        }
    }

    public void setFlangerEffect(boolean flanger) {
        mFxFlanger = setEffect(mFxFlanger, BASS.BASS_FX_DX8_FLANGER, 3, flanger);
        if (mFxFlanger != 0) {
            BASS.BASS_DX8_FLANGER params = new BASS.BASS_DX8_FLANGER();
            params.fWetDryMix = 50f;
            params.fDepth = 100f;
            params.fFeedback = -50f;
            params.fFrequency = 0.25f;
            params.fDelay = 2f;
            BASS.BASS_FXSetParameters(mFxFlanger, params);
        }
    }

    public void setAudioEcho(boolean echo) {
        mFxEcho = setEffect(mFxEcho, BASS.BASS_FX_DX8_ECHO, 2, echo);
        if (mFxEcho != 0) {
            BASS.BASS_DX8_ECHO params = new BASS.BASS_DX8_ECHO();
            params.fWetDryMix = 40f;
            params.fFeedback = 50f;
            params.fLeftDelay = 300f;
            params.fRightDelay = 300f;
            BASS.BASS_FXSetParameters(mFxEcho, params);
        }
    }

    /** Sets the effect on the channel once (higher priority runs first), or removes it; returns its handle or 0. */
    private int setEffect(int fx, int type, int priority, boolean on) {
        if (!on) {
            if (fx != 0) {
                BASS.BASS_ChannelRemoveFX(mChanPlay, fx);
            }
            return 0;
        }
        return fx != 0 ? fx : BASS.BASS_ChannelSetFX(mChanPlay, type, priority);
    }

    /** Plays on from a pause; a stopped or finished channel starts at its beginning (the end when reversed). */
    public void startAudio() {
        if (BASS.BASS_ChannelIsActive(mChanPlay) == BASS.BASS_ACTIVE_STOPPED) {
            rewind();
        }
        if (mChanPlay == 0 || !BASS.BASS_ChannelPlay(mChanPlay, false)) {
            if (mListener != null) {
                mListener.onMediaError();
            }
        }
    }

    private void rewind() {
        BASS.BASS_ChannelSetPosition(mChanPlay, mReverse ? BASS.BASS_ChannelGetLength(mChanPlay, BASS.BASS_POS_BYTE) : 0,
                BASS.BASS_POS_BYTE);
    }

    public void pauseAudio() {
        BASS.BASS_ChannelPause(mChanPlay);
    }

    public void resumeAudio() {
        BASS.BASS_ChannelPlay(mChanPlay, false);
    }

    public boolean isPlaying() {
        return mChanPlay != 0 && BASS.BASS_ChannelIsActive(mChanPlay) == BASS.BASS_ACTIVE_PLAYING;
    }

    /** Moves to a whole second of the file; past the end goes to the end. */
    public void seekTo(int seconds) {
        long pos = Math.min(BASS.BASS_ChannelSeconds2Bytes(mChanPlay, Math.max(0, seconds)),
                BASS.BASS_ChannelGetLength(mChanPlay, BASS.BASS_POS_BYTE));
        BASS.BASS_ChannelSetPosition(mChanPlay, pos, BASS.BASS_POS_BYTE);
    }

    /** The file's length in whole seconds, rounded up so that seekTo(getDuration()) reaches the end. */
    public int getDuration() {
        if (mChanPlay == 0) {
            return 0;
        }
        return (int) Math.ceil(BASS.BASS_ChannelBytes2Seconds(mChanPlay, BASS.BASS_ChannelGetLength(mChanPlay, BASS.BASS_POS_BYTE)));
    }

    public int getCurrrentPostion() {
        if (mChanPlay == 0) {
            return 0;
        }
        return (int) BASS.BASS_ChannelBytes2Seconds(mChanPlay, BASS.BASS_ChannelGetPosition(mChanPlay, BASS.BASS_POS_BYTE));
    }

    /** Decodes the whole take through the effects into a WAV file at path. */
    public void saveToFile(String path) {
        if (mChanPlay == 0) {
            return;
        }
        rewind();
        if (BASSenc.BASS_Encode_Start(mChanPlay, path, BASSenc.BASS_ENCODE_PCM | BASSenc.BASS_ENCODE_AUTOFREE, null, null) == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(65536);
        while (BASS.BASS_ChannelGetData(mChanPlay, buffer, buffer.capacity()) > 0) {
            // the encoder takes each block as it is read
        }
        BASSenc.BASS_Encode_Stop(mChanPlay);
    }

    /** Frees the channels (the tempo stream frees its sources) and drops a completion not yet delivered. */
    public void releaseAudio() {
        mHandler.removeCallbacksAndMessages(null);
        BASS.BASS_StreamFree(mChanPlay != 0 ? mChanPlay : mChanStream);
        mChanStream = 0;
        mChanReverse = 0;
        mChanPlay = 0;
        mFxReverb = 0;
        mFxEQ = 0;
        mFxFlanger = 0;
        mFxEcho = 0;
    }
}
