/*
 * Each test writes a synthetic tone through TestSupport, renders it through save, and measures the
 * output: pitch by counting zero crossings, length by counting samples, loudness by RMS over a
 * range. Every save call overwrites the same take.wav and out.wav in external storage, so renders
 * run one after another.
 */
package com.melvalia.voice;

import android.os.Environment;

import com.melvalia.voice.basseffect.DBMediaPlayer;
import com.melvalia.voice.basseffect.IDBMediaListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The effect rules, rendered as EffectsActivity's save renders them: initMediaToSave, the setters, saveToFile. */
@RunWith(RobolectricTestRunner.class)
public class DBMediaPlayerTest {
    private final File dir = Environment.getExternalStorageDirectory();

    private short[] save(short[] take, Consumer<DBMediaPlayer> effect) throws Exception {
        DBMediaPlayer player = new DBMediaPlayer(TestSupport.writeWav(new File(dir, "take.wav"), take).getPath());
        assertTrue(player.initMediaToSave());
        effect.accept(player);
        File out = new File(dir, "out.wav");
        player.saveToFile(out.getPath());
        player.releaseAudio();
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 24 of the header holds the sample rate and offset 22 the channel count; the
        // output must be 44100 Hz mono.
        assertEquals(44100, b.getInt(24));
        assertEquals(1, b.getShort(22));
        // The data size at offset 40, halved, is the sample count; the samples are read from
        // offset 44.
        short[] s = new short[b.getInt(40) / 2];
        b.position(44);
        b.asShortBuffer().get(s);
        return s;
    }

    /**
     * A tone crosses zero twice per cycle: 880 sign changes over 44100 samples give 880 / 2 / 1 s
     * = 440 Hz.
     */
    private static double hz(short[] s) {
        int crossings = 0;
        for (int i = 1; i < s.length; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                crossings++;
            }
        }
        return crossings / 2.0 / (s.length / 44100.0);
    }

    private static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) s[i] * s[i];
        }
        // Root mean square over [from, to); a range with from equal to to gives NaN.
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void pitchRaisesTheTone_rateShortens_reverseReverses() throws Exception {
        short[] take = TestSupport.tone(1, 440, false);
        short[] up = save(take, p -> p.setAudioPitch(12));
        // 12 semitones doubles the frequency, 440 to 880 Hz, while the length stays within 441
        // samples, which is 10 ms.
        assertEquals(880, hz(up), 20);
        assertEquals(take.length, up.length, 441);

        short[] fast = save(take, p -> p.setAudioRate(50));
        // A rate of 50 per cent plays 1.5 times as fast: 44100 samples become about 29400, and the
        // pitch stays near 440 Hz.
        assertEquals(take.length * 2 / 3.0, fast.length, 441);
        assertEquals(440, hz(fast), 15);

        short[] back = save(TestSupport.tone(1, 440, true), p -> p.setReverse(true));
        assertEquals(take.length, back.length);
        int q = back.length / 4;
        // Passes when the reversed output's first quarter is more than three times as loud as its
        // last quarter.
        assertTrue(rms(back, 0, q) > 3 * rms(back, 3 * q, back.length));
    }

    @Test
    public void echoAndReverbSoundAfterTheEnd_unreadableFileReportsError() throws Exception {
        short[] take = TestSupport.tone(0.5, 440, false);
        short[] echo = save(take, p -> p.setAudioEcho(true));
        short[] reverb = save(take, p -> p.setAudioReverb(new float[]{0, -3, 2500}));
        for (short[] out : new short[][]{echo, reverb}) {
            // The output must run more than a quarter second, 11025 samples, past the take, and
            // the span from 0.1 s to 0.25 s after its end must carry sound above RMS 300.
            assertTrue(out.length > take.length + 44100 / 4);
            assertTrue(rms(out, take.length + 4410, take.length + 44100 / 4) > 300);
        }

        File text = new File(dir, "notes.wav");
        Files.write(text.toPath(), "not audio".getBytes());
        DBMediaPlayer player = new DBMediaPlayer(text.getPath());
        boolean[] error = new boolean[1];
        // prepareAudio comes before the listener is set; the error flag is checked only after
        // startAudio.
        player.prepareAudio();
        player.setOnDBMediaListener(new IDBMediaListener() {
            @Override
            public void onMediaError() {
                error[0] = true;
            }

            @Override
            public void onMediaCompletion() {
            }
        });
        player.startAudio();
        assertTrue(error[0]);
        // The same non-audio file must also make initMediaToSave return false.
        assertFalse(player.initMediaToSave());
    }
}
