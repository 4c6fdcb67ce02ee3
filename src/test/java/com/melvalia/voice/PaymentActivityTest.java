/*
 * Drives PaymentActivity under Robolectric through its fragment pages: an unpaid try or a back
 * press first brings up WHY_NOT_TRY_IT, a second step replaces it with REWARD, and closing REWARD
 * starts RecordingActivity and finishes the payment screen. Each test builds a fresh activity,
 * then calls shown() after every click so queued work and fragment transactions settle before a
 * tag is looked up. The last test re-creates the activity and checks that the restored page keeps
 * showing after its button is pressed.
 */
package com.melvalia.voice;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PaymentActivity, started directly, shows WhyNotTryIt then Reward on unpaid tries and on back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentActivityTest {

    private static PaymentActivity open() {
        // setup() runs create, start, post-create, resume and visible, so the layout and its
        // buttons exist when the caller clicks them.
        return Robolectric.buildActivity(PaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)).setup().get();
    }

    /** Idles, then returns the fragment under the tag, checking it is the one shown. */
    private static Fragment shown(PaymentActivity activity, String tag) {
        // Clicks queue their fragment transactions, so the looper is idled and pending
        // transactions are executed before the lookup; otherwise the old page or null could come
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A tag with no fragment fails here with a NullPointerException; the tag names the
        // assertion when the fragment exists but is hidden.
        assertTrue(tag, fragment.isVisible());
        return fragment;
    }

    @Test
    public void unpaidTriesShowWhyNotTryItThenReward() throws Exception {
        PaymentActivity activity = open();
        activity.findViewById(R.id.try_for_free_button).performClick();
        Fragment whyNot = shown(activity, "WHY_NOT_TRY_IT");
        TestSupport.screenshot(activity, "payment_why_not_try_it");

        whyNot.getView().findViewById(R.id.start_free).performClick();
        Fragment reward = shown(activity, "REWARD");
        // WHY_NOT_TRY_IT must be removed, not just hidden, once REWARD shows.
        assertNull(activity.getFragmentManager().findFragmentByTag("WHY_NOT_TRY_IT"));
        TestSupport.screenshot(activity, "payment_reward");

        reward.getView().findViewById(R.id.iv_close).performClick();
        // getNextStartedActivity consumes the recorded intent, so it is checked only once.
        assertEquals(RecordingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backShowsWhyNotTryItThenReward() {
        PaymentActivity activity = open();
        activity.onBackPressed();
        shown(activity, "WHY_NOT_TRY_IT");
        // The first back press brought up WHY_NOT_TRY_IT instead of leaving; the second moves on
        // to REWARD, as the button path does.
        activity.onBackPressed();
        shown(activity, "REWARD");
        assertNull(activity.getFragmentManager().findFragmentByTag("WHY_NOT_TRY_IT"));
    }

    @Test
    public void whyNotTryItKeepsNoDestroyedScreen() {
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)).setup();
        controller.get().onBackPressed();
        shown(controller.get(), "WHY_NOT_TRY_IT");
        // re-created (a rotation): an unpaid start-free in the restored page reaches no destroyed screen
        PaymentActivity recreated = controller.recreate().get();
        shown(recreated, "WHY_NOT_TRY_IT").getView().findViewById(R.id.start_free).performClick();
        // The same page must still be showing after the click, and idling again here surfaces
        // anything the click queued.
        shown(recreated, "WHY_NOT_TRY_IT");
    }
}
