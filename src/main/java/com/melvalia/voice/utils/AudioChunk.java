package com.melvalia.voice.utils;

/**
 * One buffer of 16-bit samples read from the microphone.
 */
public class AudioChunk {

    private final short[] samples;

    public AudioChunk(short[] samples) {
        this.samples = samples;
    }

    /**
     * The peak absolute sample value of the buffer (0 to 32768).
     */
    public int maxAmplitude() {
        int max = 0;
        for (short sample : samples) {
            int value = Math.abs(sample);
            if (value > max) {
                max = value;
            }
        }
        return max;
    }
}
