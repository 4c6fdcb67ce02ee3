/*
 * Exercises RecordingActivity under Robolectric with a scripted microphone: ShadowAudioRecord is
 * fed a 440 Hz tone in real time, the silent flag switches it to zeros, and reads counts each
 * buffer delivered. openAsTheAppDoes writes the intro preference flags, builds the activity and
 * keeps its controller for later lifecycle steps or recreate. The tests record, pause, resume and
 * stop a take and parse the WAV that the effects intent names; restart a take; walk through denied
 * permissions, a volume with no space and the back offer; and step through the three intro
 * dialogs, which share one fragment tag.
 */
package com.melvalia.voice;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdView;
import com.melvalia.voice.intro.IntroScreenOneDialog;
import com.melvalia.voice.intro.IntroScreenThreeDialog;
import com.melvalia.voice.intro.IntroScreenTwoDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recording screen, its intro dialogs and its banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingActivityTest {

    /**
     * All three must be granted for the record button to be enabled; the permission test denies
     * and then grants this same set.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Peak sample value of the fed tone, about a quarter of the 16-bit range; the 10 ms peak check
     * compares each window against it within 100.
     */
    private static final int AMPLITUDE = 8000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The microphone feeds silence while true (the test sets it while the take is paused). */
    private volatile boolean silent;
    /**
     * Incremented on whatever thread reads the microphone while the test thread polls it, so an
     * atomic counter keeps the count exact.
     */
    private final AtomicInteger reads = new AtomicInteger();

    @After
    public void tearDown() {
        // Each test installs its own source provider; clearing it keeps one test's tone from
        // feeding the next.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Holds the controller of the last activity opened, so tests can run lifecycle steps or
     * recreate() on it.
     */
    private ActivityController<RecordingActivity> controller;

    private RecordingActivity openAsTheAppDoes(boolean introShown) {
        // Both flags get the same value: true means no intro dialog is added on start, false means
        // page one is shown; commit() writes them before the activity reads them.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isFirstScreen", introShown).putBoolean("isSecondScreen", introShown).commit();
        Intent intent = new Intent(app, RecordingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        controller = Robolectric.buildActivity(RecordingActivity.class, intent).setup();
        // Runs what onCreate queued on the main looper, such as the intro dialog's transaction,
        // before the caller looks.
        idle();
        return controller.get();
    }

    /** A 440 Hz tone in real time; silence while the test says the take is paused. */
    private void microphoneHearsTheTone() {
        // Each AudioRecord gets a source of its own that reads this test's shared silent flag and
        // counter; n is the sample index kept across reads, so the sine continues without a jump
        // between buffers.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                try {
                    // Sleeping for the buffer's duration at 44100 Hz paces reads at real time,
                    // e.g. 4410 samples take 100 ms, so the on-screen timer and the take length
                    // follow wall-clock waits.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The flag is read once per buffer, so a buffer is all tone or all silence even
                // when the test flips the flag mid-fill.
                boolean quiet = silent;
                for (int i = 0; i < size; i++, n++) {
                    // Sample n of sin(2π·440·n/44100) scaled to AMPLITUDE; e.g. n = 25 is about a
                    // quarter period (44100/440/4 ≈ 25.06), so it lands near the peak of 8000.
                    a[off + i] = quiet ? 0 : (short) (AMPLITUDE * Math.sin(2 * Math.PI * 440 * n / 44100));
                }
                reads.incrementAndGet();
                return size;
            }
        });
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    private static void idle() {
        // Runs the queued main-looper tasks once, without the polling and waiting that
        // TestSupport.waitUntil adds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsPausesResumesAndStopsATakeOfTheTone() throws Exception {
        microphoneHearsTheTone();
        RecordingActivity activity = openAsTheAppDoes(true);
        // With both flags set to true, no intro dialog is added, and the banner container's first
        // child must be an AdView.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(IntroScreenOneDialog.TAG));
        RelativeLayout adcontainer = activity.findViewById(R.id.adcontainer);
        assertTrue(adcontainer.getChildAt(0) instanceof AdView);

        TextView time = activity.findViewById(R.id.recording_time);
        assertEquals("00:00", time.getText().toString());
        activity.findViewById(R.id.record_button).performClick();
        // The zero-padded mm:ss text compares lexically in time order, so this waits for at least
        // two seconds of take.
        TestSupport.waitUntil(() -> time.getText().toString().compareTo("00:02") >= 0);
        TestSupport.screenshot(activity, "recording");

        // Pause: the microphone goes silent for two reads; resume once it reads the tone again
        activity.findViewById(R.id.play_pause_recording).performClick();
        silent = true;
        int paused = reads.get();
        TestSupport.waitUntil(() -> reads.get() >= paused + 2);
        // Two more tone reads pass while still paused, so the take must drop input during a pause
        // rather than just receive silence; the second click then resumes for two reads before the
        // stop.
        silent = false;
        int toneAgain = reads.get();
        TestSupport.waitUntil(() -> reads.get() >= toneAgain + 2);
        activity.findViewById(R.id.play_pause_recording).performClick();
        int resumed = reads.get();
        TestSupport.waitUntil(() -> reads.get() >= resumed + 2);
        // A second click on the record button stops the take, and the effects screen is started
        // with the file path.
        activity.findViewById(R.id.record_button).performClick();

        // Zero delay: the intent is polled for while the stop finishes off the main thread.
        Intent effects = TestSupport.waitForStartedActivity(0);
        assertEquals(EffectsActivity.class.getName(), effects.getComponent().getClassName());
        File take = new File(effects.getStringExtra("KEY_PATH_AUDIO"));
        // WAV fields are little-endian; the checks below cover the 44-byte header: the RIFF size
        // at 4 is the length minus 8, PCM format 1 at 20, one channel at 22, 44100 Hz at 24, 16
        // bits at 34, and the data size at 40 is the length minus 44.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(take.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int length = wav.capacity();
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals(length - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(length - 44, wav.getInt(40));

        // Two bytes per 16-bit mono sample; at least 44100 samples means the take holds a second
        // or more.
        int samples = (length - 44) / 2;
        assertTrue("take of " + samples + " samples", samples >= 44100);
        int crossings = 0;
        for (int i = 1; i < samples; i++) {
            // Counts sign changes between neighbouring samples; a sine crosses zero twice per
            // cycle.
            if ((wav.getShort(44 + 2 * i - 2) < 0) != (wav.getShort(44 + 2 * i) < 0)) {
                crossings++;
            }
        }
        // Half the crossings are cycles, and cycles divided by seconds give Hz; e.g. 1760
        // crossings over 88200 samples (2 s) give 880 cycles / 2 s = 440 Hz, within the 5 Hz
        // tolerance.
        assertEquals(440, crossings / 2.0 / (samples / 44100.0), 5);
        // Every 10 ms holds the tone at its level: nothing of the paused (silent) span was written
        for (int start = 0; start + 441 <= samples; start += 441) {
            int peak = 0;
            for (int i = start; i < start + 441; i++) {
                peak = Math.max(peak, Math.abs(wav.getShort(44 + 2 * i)));
            }
            // 441 samples are 10 ms, more than four 440 Hz periods of about 100.2 samples each, so
            // every full window nears the peak; a silent window would peak at 0, and a trailing
            // partial window is skipped.
            assertEquals("peak at sample " + start, AMPLITUDE, peak, 100);
        }

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one MediaStore insert, and its DATA column must hold the absolute path of the
        // file that the intent names.
        assertEquals(1, inserts.size());
        // The volume follows the path (/storage/... on a device, a temp dir here): its audio table
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(take.getPath()), inserts.get(0).getUri());
        assertEquals(take.getAbsolutePath(), inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));

        // Back from the effects, the saved take stays
        controller.pause().stop().restart().start().resume();
        // After stop, restart, start and resume, as when coming back from the effects screen, the
        // file must still exist.
        assertTrue(take.exists());
    }

    @Test
    public void restartDropsTheTakeAndRecordsANewOne() {
        microphoneHearsTheTone();
        RecordingActivity activity = openAsTheAppDoes(true);
        TextView time = activity.findViewById(R.id.recording_time);
        activity.findViewById(R.id.record_button).performClick();
        TestSupport.waitUntil(() -> time.getText().toString().compareTo("00:02") >= 0);
        // The file of the first take is read straight from the activity so it can be compared with
        // the next take.
        File dropped = activity.outFileAudio;

        activity.findViewById(R.id.reset_recording).performClick();
        // Reset deletes the current file at once, before any idling.
        assertFalse(dropped.exists());
        // Waiting for exactly 00:01 shows the timer started again from 00:00 rather than
        // continuing past 00:02.
        TestSupport.waitUntil(() -> "00:01".equals(time.getText().toString()));
        activity.findViewById(R.id.record_button).performClick();
        Intent effects = TestSupport.waitForStartedActivity(0);
        File take = new File(effects.getStringExtra("KEY_PATH_AUDIO"));
        assertTrue(take.exists());
        assertFalse(take.equals(dropped));
    }

    @Test
    public void deniedPermissionsFullStorageAndBack() {
        // Denied before opening, so the activity asks for all three permissions as it starts.
        shadowOf(app).denyPermissions(PERMISSIONS);
        RecordingActivity activity = openAsTheAppDoes(true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(List.of(request.requestedPermissions).containsAll(List.of(PERMISSIONS)));
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Robolectric does not answer the request itself, so the test delivers the result with the
        // recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.record_button).isEnabled());

        // Granted after all, but the external storage has no usable space (a path that names no partition)
        shadowOf(app).grantPermissions(PERMISSIONS);
        // An int array starts as zeros, and PERMISSION_GRANTED is 0, so this reports all three as
        // granted.
        int[] granted = new int[3];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(activity.findViewById(R.id.record_button).isEnabled());
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "no-such-volume").toPath());
        activity.findViewById(R.id.record_button).performClick();
        idle();
        // Recording must not start: the toast appears and the timer stays at 00:00.
        assertEquals("Out of memory", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.recording_time)).getText().toString());

        activity.onBackPressed();
        // The dialog that back opens is the latest one and must hold the free_try_subscribe view.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertNotNull(offer.findViewById(R.id.free_try_subscribe));
    }

    @Test
    public void introDialogsFollowEachOtherOnTheFirstStartOnly() throws Exception {
        RecordingActivity activity = openAsTheAppDoes(false);
        // Each page is looked up under IntroScreenOneDialog.TAG, so the pages share one tag and
        // introShown tells them apart by type.
        DialogFragment one = introShown(activity, IntroScreenOneDialog.class, "intro_one");
        one.getDialog().findViewById(R.id.intro_next).performClick();
        idle();
        DialogFragment two = introShown(activity, IntroScreenTwoDialog.class, "intro_two");
        two.getDialog().findViewById(R.id.intro_next).performClick();
        idle();
        DialogFragment three = introShown(activity, IntroScreenThreeDialog.class, "intro_three");
        // The third page's price text must equal the price_trial_format string as it stands.
        assertEquals(app.getString(R.string.price_trial_format),
                ((TextView) three.getDialog().findViewById(R.id.price_text)).getText().toString());
        three.getDialog().findViewById(R.id.iv_close).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(IntroScreenOneDialog.TAG));

        Intent again = new Intent(app, RecordingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        RecordingActivity second = Robolectric.buildActivity(RecordingActivity.class, again).setup().get();
        idle();
        // The preferences are not reset for this second start, and it must show no intro.
        assertNull(second.getSupportFragmentManager().findFragmentByTag(IntroScreenOneDialog.TAG));

        // Re-created (a rotation) while page one shows: the intro closes instead of crashing
        openAsTheAppDoes(false);
        // Recreates the activity just opened with the intro on page one; after idling, no intro
        // fragment may remain.
        RecordingActivity recreated = controller.recreate().get();
        idle();
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag(IntroScreenOneDialog.TAG));
    }

    private static DialogFragment introShown(RecordingActivity activity, Class<?> type, String screenshot) throws Exception {
        // Always looks under IntroScreenOneDialog.TAG, whichever page is expected.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(IntroScreenOneDialog.TAG);
        assertTrue(type.isInstance(shown));
        assertTrue(shown.getDialog().isShowing());
        // Screenshots the dialog's own window, which the activity's decor view does not include.
        TestSupport.screenshot(shown.getDialog().getWindow().getDecorView(), screenshot);
        return shown;
    }
}
