/*
 * A working replacement of the BASS_FX add-on (tempo and reverse streams) of the BASS audio library for
 * this project, written from its caller basseffect.DBMediaPlayer, with only the members it calls. A tempo
 * stream's position and length count in its source's terms; its output is time-stretched (WSOLA) and
 * pitch-shifted (stretch, then resample) here when the channel is decoded. The sound device is a stand-in
 * (see BASS).
 */
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_FX_FREESOURCE = 0x10000;
    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;
    public static final int BASS_ATTRIB_REVERSE_DIR = 0x11000;
    public static final int BASS_FX_RVS_REVERSE = -1;
    public static final int BASS_FX_RVS_FORWARD = 1;

    public static int BASS_FX_TempoCreate(int chan, int flags) {
        BASS.Chan src = BASS.chan(chan);
        return src == null ? 0 : BASS.add(new BASS.Chan(src, flags));
    }

    /** A reverse stream plays its source backwards from its end until its direction is set forward. */
    public static int BASS_FX_ReverseCreate(int chan, float dec_block, int flags) {
        BASS.Chan src = BASS.chan(chan);
        if (src == null) {
            return 0;
        }
        BASS.Chan c = new BASS.Chan(src, flags);
        c.dir = BASS_FX_RVS_REVERSE;
        c.root().pos = c.length();
        return BASS.add(c);
    }

    /** Plays x at speed times its tempo with its pitch raised by the factor shift, keeping the new length. */
    static float[][] tempo(float[][] x, int rate, double speed, double shift) {
        float[][] y = stretch(x, rate, shift / speed);
        if (shift != 1) {
            int n = (int) (y[0].length / shift);
            for (int ch = 0; ch < y.length; ch++) {
                float[] r = new float[n];
                for (int i = 0; i < n; i++) {
                    double at = i * shift;
                    int j = (int) at;
                    r[i] = (float) (y[ch][j] + (j + 1 < y[ch].length ? (y[ch][j + 1] - y[ch][j]) * (at - j) : 0));
                }
                y[ch] = r;
            }
        }
        return y;
    }

    /**
     * WSOLA: 40 ms Hann frames overlap-added every 20 ms of output; each frame is taken near its nominal
     * input place (within 10 ms) where it best continues the frame before it.
     */
    static float[][] stretch(float[][] x, int rate, double factor) {
        int n = x[0].length, w = rate / 25 & ~1, hop = w / 2, tol = rate / 100;
        int len = (int) (n * factor);
        float[][] y = new float[x.length][len + w];
        float[] mono = new float[n];
        for (float[] ch : x) {
            for (int i = 0; i < n; i++) {
                mono[i] += ch[i];
            }
        }
        double[] win = new double[w];
        for (int i = 0; i < w; i++) {
            win[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / w);
        }
        int prev = 0;
        for (int k = 0; k * hop < len; k++) {
            int nominal = (int) (k * hop / factor), best = nominal;
            if (k > 0) {
                int next = prev + hop;
                double most = Double.NEGATIVE_INFINITY;
                for (int c = Math.max(0, nominal - tol); c <= Math.min(n - w, nominal + tol); c++) {
                    double s = 0;
                    for (int i = 0; i < w && next + i < n; i += 4) {
                        s += mono[next + i] * mono[c + i];
                    }
                    if (s > most) {
                        most = s;
                        best = c;
                    }
                }
            }
            for (int ch = 0; ch < x.length; ch++) {
                for (int i = 0; i < w && best + i < n; i++) {
                    y[ch][k * hop + i] += (float) (x[ch][best + i] * win[i]);
                }
            }
            prev = best;
        }
        for (int ch = 0; ch < x.length; ch++) {
            y[ch] = java.util.Arrays.copyOf(y[ch], len);
        }
        return y;
    }
}
