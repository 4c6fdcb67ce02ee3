/*
 * Drives EffectsActivity under Robolectric on a take written as a WAV file, checking the effects
 * grid, the unlocking of a locked effect, the playback footer and saving. setUp clears the effect
 * list held by TotalDataManager and writes the take. Each test then calls open, which builds the
 * activity from an intent carrying the take's path. Rows are read through row, which forces a
 * layout pass so the RecyclerView binds holders that index can then find by position. Unlock state
 * lives in default SharedPreferences under "effect_" plus the effect name: unlock writes it and
 * unlocked reads it.
 */
package com.melvalia.voice;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvalia.voice.dataMng.TotalDataManager;
import com.melvalia.voice.object.EffectObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The effects grid on a take, as RecordingActivity hands it over. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class EffectsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by setUp; the second test overwrites it with a three-second take before opening.
     */
    private File take;
    /**
     * open replaces these four, and the first test re-reads activity and grid after recreate, so
     * later lookups reach the current activity.
     */
    private ActivityController<EffectsActivity> controller;
    private EffectsActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives each test, so its list is cleared to keep effects left by an
        // earlier test from carrying over.
        TotalDataManager.getInstance().setListEffectObjects(null); // fresh effects, as after a start
        take = TestSupport.writeWav(new File(Environment.getExternalStorageDirectory(),
                "FunnyVoice/records/record_1.wav"), TestSupport.tone(2, 440, false));
    }

    private void open(String path) {
        // The path travels in the "KEY_PATH_AUDIO" extra, the same key the save test later expects
        // to be forwarded to PayNewActivity.
        Intent intent = new Intent(app, EffectsActivity.class).putExtra("KEY_PATH_AUDIO", path);
        // setup() runs the activity to the resumed, visible state, but the adapter may arrive
        // later, which is why each test waits for it after open.
        controller = Robolectric.buildActivity(EffectsActivity.class, intent).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.rcv_effect);
    }

    /**
     * Gives an effect's position by exact name in the shared list, which the grid is read through
     * as the same order; exact matching keeps "Squirrel " and "Squirrel" apart. An unknown name
     * throws an AssertionError carrying that name, so a typo fails with a readable message.
     */
    private int index(String name) {
        List<EffectObject> effects = TotalDataManager.getInstance().getListEffectObjects();
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** The bound row of an effect, after a layout pass. */
    private View row(String name) {
        // Pending main-looper work, such as adapter updates, runs first so the layout below sees
        // current data.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at its own size makes the RecyclerView create
        // and bind holders; without this pass, findViewHolderForAdapterPosition returns null for
        // rows never laid out.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(index(name));
        // The @Config screen size decides how many rows fit, and a row that got no holder fails
        // here with its name.
        assertNotNull(name + " not laid out", holder);
        return holder.itemView;
    }

    private static int resId(View image) {
        // Robolectric records which resource a drawable was created from, so icons can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private void unlock(String name) {
        // commit() writes synchronously, so the flag is stored before open starts the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("effect_" + name, true).commit();
    }

    private boolean unlocked(String name) {
        // The false default means an effect with no stored flag counts as locked.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("effect_" + name, false);
    }

    @Test
    public void gridShowsEffects_lockedTapUnlocks_missingFileCloses() throws Exception {
        open(take.getAbsolutePath());
        TestSupport.waitUntil(() -> grid.getAdapter() != null);
        // Expected names come from the shipped asset itself, so the loop follows its order instead
        // of a hard-coded list.
        try (InputStream in = app.getAssets().open("effects.dat")) {
            JSONArray effects = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            assertEquals(12, grid.getAdapter().getItemCount());
            for (int i = 0; i < effects.length(); i++) {
                String name = effects.getJSONObject(i).getString("name");
                View row = row(name);
                assertEquals(name, ((TextView) row.findViewById(R.id.tv_effect)).getText().toString());
                // No flags are stored in this test, so every row must show its lock icon.
                assertEquals(View.VISIBLE, row.findViewById(R.id.iv_lock).getVisibility());
            }
        }
        TestSupport.screenshot(activity, "effects_grid");

        // Tapping a locked effect stores its unlock flag and shows EffectUnlockDialog, found below
        // by that tag.
        row("Cave").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unlocked("Cave"));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EffectUnlockDialog");
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        TestSupport.screenshot(dialog.getDialog().getWindow().getDecorView(), "effects_unlock_dialog");
        // re-created (a rotation): the dialog closes, and the screen plays again
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("EffectUnlockDialog"));
        // The recreated activity has a new view tree, so the grid must be looked up again instead
        // of using the detached one.
        grid = activity.findViewById(R.id.rcv_effect);
        // Cave's flag was stored by the first tap, so this tap plays instead of opening the
        // dialog: the footer shows and the button turns to pause.
        row("Cave").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_footer).getVisibility());
        assertEquals(R.drawable.ic_baseline_pause_24, resId(activity.findViewById(R.id.ivPlay)));

        // A file in the same folder that was never written: the activity shows the toast and
        // finishes.
        open(new File(take.getParentFile(), "gone.wav").getAbsolutePath());
        assertEquals("File not found exception", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlockedEffectPlaysPausesSeeksAndCompletes() throws Exception {
        TestSupport.writeWav(take, TestSupport.tone(3, 440, false));
        // Only Call is unlocked, before the activity starts, so its tap plays at once.
        unlock("Call");
        open(take.getAbsolutePath());
        TestSupport.waitUntil(() -> grid.getAdapter() != null);
        View footer = activity.findViewById(R.id.bottom_footer);
        ImageView play = activity.findViewById(R.id.ivPlay);
        SeekBar seek = activity.findViewById(R.id.seek_bar);
        TextView time = activity.findViewById(R.id.tv_time_total);

        row("Call").performClick();
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(R.drawable.ic_baseline_pause_24, resId(play));
        play.performClick(); // pause: no time passes for the take
        assertEquals(R.drawable.ic_baseline_play_arrow_24, resId(play));
        // Five seconds of clock pass while paused, and the footer stays, so a paused take doesn't
        // run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, footer.getVisibility());

        // The drag is replayed through the listener the seek bar holds: start tracking, set
        // progress, stop tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(2);
        drag.onStopTrackingTouch(seek);
        assertEquals("00:02", time.getText().toString()); // progress is seconds, not milliseconds
        drag.onStartTrackingTouch(seek);
        seek.setProgress(1);
        drag.onStopTrackingTouch(seek);
        assertEquals("00:01", time.getText().toString());

        play.performClick(); // resume from 1 s: two seconds are left, and the time moves on
        assertEquals(R.drawable.ic_baseline_pause_24, resId(play));
        // One second after resuming from 1 s, text and progress both read 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:02", time.getText().toString());
        assertEquals(2, seek.getProgress());
        // 900 ms more puts playback at 2.9 s, short of the 3 s end, so the footer still shows; 200
        // ms later, at 3.1 s, playback has ended, the footer hides, the time resets to 00:00 and
        // the icon returns to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.VISIBLE, footer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("00:00", time.getText().toString());
        assertEquals(R.drawable.ic_baseline_play_arrow_24, resId(play));
    }

    @Test
    public void saveWritesTheVoice_lockedSaveOpensSubscription() throws Exception {
        // Giant is unlocked and Monster is not, giving one save of each kind.
        unlock("Giant");
        open(take.getAbsolutePath());
        TestSupport.waitUntil(() -> grid.getAdapter() != null);
        // Saved voices land in FunnyVoice itself, not in its records folder where the take lives.
        File dir = new File(Environment.getExternalStorageDirectory(), "FunnyVoice");

        row("Giant").findViewById(R.id.iv_save).performClick();
        // Saving finishes in the background, so the test waits for the "Success" toast before
        // listing files.
        TestSupport.waitUntil(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        // A saved file is named after the effect with digits before .wav, and exactly one must
        // match.
        File[] saved = dir.listFiles((d, n) -> n.matches("Giant\\d+\\.wav"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > take.length()); // slower, with echo and reverb
        EffectObject giant = TotalDataManager.getInstance().getListEffectObjects().get(index("Giant"));
        // After saving, the row's save icon shows the effect's getComplete drawable.
        assertEquals(giant.getComplete(), resId(row("Giant").findViewById(R.id.iv_save)));

        // Saving a locked effect stores its flag, starts PayNewActivity with FROM "EFFECT" and the
        // take's path, and finishes this activity.
        row("Monster").findViewById(R.id.iv_save).performClick();
        assertTrue(unlocked("Monster"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PayNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("EFFECT", next.getStringExtra("FROM"));
        assertEquals(take.getAbsolutePath(), next.getStringExtra("KEY_PATH_AUDIO"));
        assertTrue(activity.isFinishing());
    }
}
