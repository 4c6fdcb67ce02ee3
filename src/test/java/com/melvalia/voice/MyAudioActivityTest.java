/*
 * Fills the FunnyVoice folder with two WAV voices of known length and modification time plus a
 * text file, then opens MyAudioActivity as RecordingActivity does. The @Before hook makes
 * Robolectric's metadata retriever key each file descriptor by its file's size, and voice
 * registers the matching duration under that key, so the list can show lengths. The main test
 * checks newest-first order, play, pause, seeking in seconds, the end of playback, the hand-off to
 * effects and the delayed back; the other checks that an empty folder hides the list.
 */
package com.melvalia.voice;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Audio: the saved voices of FunnyVoice, newest first, played through the effect player; back through the ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAudioActivityTest {

    private final File folder = new File(Environment.getExternalStorageDirectory(), "FunnyVoice");

    @Before
    public void keyRetrieverByFileSize() {
        // Robolectric's MediaMetadataRetriever answers only for registered sources, and the app hands it a
        // FileDescriptor: name that descriptor by its file's size, so the test can register each voice's duration.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "size:" + new FileInputStream(fd).getChannel().size();
            } catch (IOException e) {
                // The lambda can't throw a checked exception, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }

    /** A saved voice: a 16-bit mono 44.1 kHz tone of the given seconds, last modified at the given time. */
    private File voice(String name, int seconds, long modified) throws Exception {
        File file = TestSupport.writeWav(new File(folder, name + ".wav"), TestSupport.tone(seconds, 440, false));
        // Modification time sets the order: 2_000_000_000 is later than 1_000_000_000, so
        // chipmunk2000 is listed first.
        file.setLastModified(modified);
        // The key is built in the same "size:" form the descriptor transform produces, and the
        // duration is given in milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("size:" + file.length()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return file;
    }

    private static Activity openAsRecordingDoes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAudioActivity.class);
        // CLEAR_TOP matches how RecordingActivity opens this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return TestSupport.open(intent);
    }

    private static int icon(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestFirstPlaysPausesSeeksOpensEffectsAndLeavesThroughTheAds() throws Exception {
        folder.mkdirs();
        voice("robot1000", 2, 1_000_000_000L);
        File newest = voice("chipmunk2000", 4, 2_000_000_000L);
        // A non-WAV file in the folder; only two rows appear, so it is skipped.
        Files.write(new File(folder, "notes.txt").toPath(), "not a voice".getBytes());

        Activity a = openAsRecordingDoes();
        RecyclerView list = a.findViewById(R.id.rcv_audio);
        // The list fills asynchronously, so the test waits for both rows.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("chipmunk2000", text(list.getChildAt(0), R.id.tv_effect));
        assertEquals("00:04", text(list.getChildAt(0), R.id.tv_time));
        assertEquals("robot1000", text(list.getChildAt(1), R.id.tv_effect));
        assertEquals("00:02", text(list.getChildAt(1), R.id.tv_time));

        View row = list.getChildAt(0);
        row.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_footer).getVisibility());
        assertEquals(R.drawable.ic_baseline_pause_24, icon(a));
        TestSupport.screenshot(a, "my_audio");

        // A second click on the playing row pauses it.
        row.performClick();
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(a));
        SeekBar seekBar = a.findViewById(R.id.seek_bar);
        // Here progress counts seconds: 2 lands the voice at 2 s.
        seekBar.setProgress(2);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("00:02", text(a.getWindow().getDecorView(), R.id.tv_time_total));
        // resumed from 2 s, the 4 s voice shows 3 s a second later and ends a second after that
        a.findViewById(R.id.ivPlay).performClick();
        assertEquals(R.drawable.ic_baseline_pause_24, icon(a));
        // 1.5 s after resuming from 2 s is 3.5 s, shown as 3 in both the text and the progress;
        // the next second passes the 4 s end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:03", text(a.getWindow().getDecorView(), R.id.tv_time_total));
        assertEquals(3, seekBar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, a.findViewById(R.id.bottom_footer).getVisibility());

        // The effect icon of the newest row hands that voice's path to EffectsActivity.
        row.findViewById(R.id.iv_effect).performClick();
        Intent effects = shadowOf(a).getNextStartedActivity();
        assertEquals(EffectsActivity.class.getName(), effects.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), effects.getStringExtra("KEY_PATH_AUDIO"));

        a.findViewById(R.id.iv_back).performClick();
        // Back shows the toast and doesn't finish at once; finishing waits for work posted on the
        // main looper.
        assertEquals("please wait", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void anEmptyFolderHidesTheList() throws Exception {
        // No voices are written, so the folder holds nothing to list.
        Activity a = openAsRecordingDoes();
        View list = a.findViewById(R.id.rcv_audio);
        TestSupport.waitUntil(() -> list.getVisibility() == View.GONE);
    }
}
