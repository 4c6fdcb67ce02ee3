package com.melvalia.voice;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the launcher share: waiting on the app's background work, opening and screenshots. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper (and waits for background tasks) until the condition holds, for up to 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets delayMs of app time pass, then waits for the next activity the app starts. */
    public static Intent waitForStartedActivity(long delayMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, as the system would. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Draws the activity's window into target/screenshots/NAME.png (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        return screenshot(decor, name);
    }

    public static File screenshot(View root, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A 16-bit mono 44100 Hz sine at half scale; rising: its amplitude grows from 0 to half scale. */
    public static short[] tone(double seconds, double hz, boolean rising) {
        short[] s = new short[(int) (seconds * 44100)];
        for (int i = 0; i < s.length; i++) {
            double amp = rising ? (double) i / s.length : 1;
            s[i] = (short) (16000 * amp * Math.sin(2 * Math.PI * hz * i / 44100));
        }
        return s;
    }

    /** Writes samples as a 16-bit mono 44100 Hz PCM WAV file (as the recorder does). */
    public static File writeWav(File file, short[] samples) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(2 * samples.length);
        for (short v : samples) {
            b.putShort(v);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
