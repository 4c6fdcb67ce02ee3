package com.melvalia.voice;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity, the 3 s splash, then
 * the screen it opens, which is printed and saved as target/screenshots/start.png. Not a test:
 * run it with mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        Intent opened = TestSupport.waitForStartedActivity(3000);
        Activity screen = TestSupport.open(opened);
        System.out.println("Opened: " + screen.getClass().getSimpleName() + " " + opened.getExtras());
        System.out.println("Screenshot: " + TestSupport.screenshot(screen, "start").getAbsolutePath());
    }
}
