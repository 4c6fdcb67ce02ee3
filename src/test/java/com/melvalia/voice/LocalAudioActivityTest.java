/*
 * Runs LocalAudioActivity against a fake MediaStore provider registered under
 * MediaStore.AUTHORITY, with storage permissions granted and ShadowMediaPlayer told the length of
 * one file. The provider answers zebra before apple, so apple leading the list shows the activity
 * reorders them, and durations in milliseconds show as mm:ss. Clicks on a row start and pause the
 * adapter's MediaPlayer, the seek bar moves it, the effect icon opens EffectsActivity with the
 * file's path, and after destroy SORT_STATE_I holds 1.
 */
package com.melvalia.voice;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Local audio: the device's audio from MediaStore, sorted by name, played with MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAudioActivityTest {

    /**
     * These paths are the rows' _data values and also the key under which ShadowMediaPlayer finds
     * apple's length.
     */
    private final String zebra = new File(Environment.getExternalStorageDirectory(), "Music/zebra.mp3").getPath();
    private final String apple = new File(Environment.getExternalStorageDirectory(), "Music/apple.mp3").getPath();

    /** MediaStore with two audio files, the later name first. */
    private final ContentProvider mediaStore = new ContentProvider() {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query ignores its URI, projection, selection and order, so every query gets the
            // same two rows.
            MatrixCursor c = new MatrixCursor(new String[]{"_data", "title", "duration", "date_added"});
            // 185000 ms is 3 min 5 s, shown as "03:05"; apple's 2000 ms shows as "00:02".
            c.addRow(new Object[]{zebra, "zebra", 185000L, 1700000000L});
            c.addRow(new Object[]{apple, "apple", 2000L, 1700000100L});
            return c;
        }

        // The remaining abstract methods of ContentProvider return empty answers.
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    };

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(LocalAudioActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsByNamePlaysPausesSeeksOpensEffectsAndSavesTheSort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Content queries for the MediaStore authority now reach the fake provider above.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // Both storage permissions are granted before start, so the query isn't held up by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ShadowMediaPlayer needs registered info to play a source: 2000 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(apple), new ShadowMediaPlayer.MediaInfo(2000, 0));

        Intent intent = new Intent(app, LocalAudioActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityController<LocalAudioActivity> controller = Robolectric.buildActivity(LocalAudioActivity.class, intent).setup();
        LocalAudioActivity a = controller.get();
        RecyclerView list = a.findViewById(R.id.rcv_audio);
        // The rows load asynchronously, so the test waits for both children before reading them.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("apple", text(list.getChildAt(0), R.id.tv_effect));
        assertEquals("00:02", text(list.getChildAt(0), R.id.tv_time));
        assertEquals("zebra", text(list.getChildAt(1), R.id.tv_effect));
        assertEquals("03:05", text(list.getChildAt(1), R.id.tv_time));

        // The adapter's own player is read directly so its shadow state can be checked.
        MediaPlayer player = a.audioAdapter.mediaPlayer;
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_footer).getVisibility());
        assertEquals(R.drawable.ic_baseline_pause_24, icon(a));
        TestSupport.screenshot(a, "local_audio");

        // A second click on the playing row pauses it.
        list.getChildAt(0).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(a));
        SeekBar seekBar = a.findViewById(R.id.seek_bar);
        // This seek bar counts milliseconds, unlike the effects player's seconds: progress 1600
        // puts the player at 1600 ms.
        seekBar.setProgress(1600);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, player.getCurrentPosition());
        assertEquals("00:02", text(a.getWindow().getDecorView(), R.id.tv_time_total));

        // The effect icon of the zebra row hands its path to EffectsActivity.
        list.getChildAt(1).findViewById(R.id.iv_effect).performClick();
        Intent effects = shadowOf(a).getNextStartedActivity();
        assertEquals(EffectsActivity.class.getName(), effects.getComponent().getClassName());
        assertEquals(zebra, effects.getStringExtra("KEY_PATH_AUDIO"));

        // The stored sort value is read only after the full teardown.
        controller.pause().stop().destroy();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("SORT_STATE_I", 0));
    }
}
