/*
 * Starts the app the way the launcher does and checks which screen the splash opens next. Without
 * a stored purchased flag it must be PayNewActivity with FROM set to SPLASH; once purchased is
 * true it must be RecordingActivity.
 */
package com.melvalia.voice;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The launcher's splash opens the paywall, or recording once "purchased" is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Taken from the package manager, so this also checks that the manifest's launcher entry
        // is SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Lets 3000 ms of app time pass first, so a start the splash posts within that span has
        // run.
        return TestSupport.waitForStartedActivity(3000);
    }

    @Test
    public void splashOpensPaywallUnlessPurchased() {
        Intent next = launch();
        assertEquals(PayNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SPLASH", next.getStringExtra("FROM"));

        // commit() writes synchronously, so the second launch reads purchased as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("purchased", true).commit();
        assertEquals(RecordingActivity.class.getName(), launch().getComponent().getClassName());
    }
}
