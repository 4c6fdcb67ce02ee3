/*
 * Opens PayNewActivity with a FROM extra and a take path, then walks its dialog chain with no
 * billing store present. Subscribe opens an offer dialog with a three-page pager and a countdown,
 * then a step-two dialog whose free-trial button works only after the permission toggle, then a
 * spin machine, then a win dialog. Each step is reached by idling the main looper and taking
 * ShadowDialog's latest dialog. From the win dialog, SPLASH leads to RecordingActivity and EFFECT
 * back to EffectsActivity with the path; a separate test feeds purchase updates directly.
 */
package com.melvalia.voice;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paywall's unpaid chain (the store is absent) and a completed purchase. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayNewActivityTest {

    /**
     * Moves the main-looper clock on by ms, running what falls due; idle(0) runs only what is due
     * now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static PayNewActivity open(String from) {
        // "/take.wav" is only carried through and checked when EffectsActivity is reopened.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayNewActivity.class)
                .putExtra("FROM", from).putExtra("KEY_PATH_AUDIO", "/take.wav");
        return Robolectric.buildActivity(PayNewActivity.class, intent).setup().get();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The flag lets the second test walk the same chain without saving screenshots.
     */
    private static void shot(Dialog dialog, String name, boolean shots) throws Exception {
        if (shots) {
            TestSupport.screenshot(dialog.getWindow().getDecorView(), name);
        }
    }

    /** Subscribe, then the offer, step-2 and spin machine dialogs; returns the win dialog. */
    private static Dialog toWinDialog(PayNewActivity activity, boolean shots) throws Exception {
        activity.findViewById(R.id.free_try_subscribe).performClick();
        idle(0);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(3, ((ViewPager) offer.findViewById(R.id.view_pager)).getAdapter().getCount());
        // One second in, the timer text must read 00:5x:xx with a space on each side.
        idle(1000);
        assertTrue(((TextView) offer.findViewById(R.id.timer_text)).getText().toString().matches(" 00:5\\d:\\d\\d "));
        shot(offer, "paynew_offer", shots);

        offer.findViewById(R.id.free_try_subscribe).performClick();
        idle(0);
        Dialog step2 = ShadowDialog.getLatestDialog();
        // assertNotSame proves the click opened a new dialog rather than leaving the offer latest.
        assertNotSame(offer, step2);
        View freeTrial = step2.findViewById(R.id.free_try_and_subscribe);
        // The free-trial button stays disabled until the permission toggle is tapped.
        assertFalse(freeTrial.isEnabled());
        step2.findViewById(R.id.turn_on_permission).performClick();
        assertTrue(freeTrial.isEnabled());
        shot(step2, "paynew_step2", shots);
        freeTrial.performClick();
        idle(0);
        Dialog spin = ShadowDialog.getLatestDialog();
        assertNotSame(step2, spin);
        shot(spin, "paynew_spin", shots);

        spin.findViewById(R.id.go_button).performClick();
        // Robolectric runs the scroll's animation frames at once, each moving the clock a frame on.
        idle(0);
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, ((RecyclerView) spin.findViewById(R.id.speen_machine)).getScrollState());
        // The win dialog isn't shown yet when the scroll settles; it appears after a further
        // second.
        assertSame(spin, ShadowDialog.getLatestDialog());
        idle(1000);
        Dialog win = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string._3_days_label), ((TextView) win.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(text(R.string.price_trial_format), ((TextView) win.findViewById(R.id.price_text)).getText().toString());
        shot(win, "paynew_win", shots);
        return win;
    }

    @Test
    public void unpaidChainEndsInRecording() throws Exception {
        PayNewActivity activity = open("SPLASH");
        assertEquals(text(R.string.price_trial_format), ((TextView) activity.findViewById(R.id.price_text)).getText().toString());
        TestSupport.screenshot(activity, "paynew");

        // From SPLASH, subscribing in the win dialog starts RecordingActivity and finishes the
        // paywall.
        toWinDialog(activity, true).findViewById(R.id.subscribe_now).performClick();
        idle(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void winDialogCloseFromEffectReturnsToEffects() throws Exception {
        PayNewActivity activity = open("EFFECT");
        Dialog win = toWinDialog(activity, false);
        View close = win.findViewById(R.id.iv_close);
        // The close button is hidden at first and shows after three seconds.
        assertEquals(View.GONE, close.getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, close.getVisibility());
        // From EFFECT, closing returns to EffectsActivity with the path it came with.
        close.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EffectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/take.wav", next.getStringExtra("KEY_PATH_AUDIO"));
    }

    @Test
    public void completedPurchaseStoresPurchased() throws Exception {
        PayNewActivity activity = open("SPLASH");
        // Response code 0 is the billing library's OK.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // Purchase JSON with the purchase state filled in by each call below.
        String json = "{\"purchaseState\":%d,\"productId\":\"funnyvoice.monthly.com\",\"purchaseToken\":\"t\"}";
        // A purchase with state 4 doesn't store "purchased".
        activity.onPurchasesUpdated(ok, List.of(new Purchase(String.format(json, 4), "sig")));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("purchased", false));
        // Whatever this update started is taken off the queue, so the check below sees only the
        // second update's activity.
        shadowOf(activity).getNextStartedActivity();

        // State 1 stores "purchased" and starts RecordingActivity.
        activity.onPurchasesUpdated(ok, List.of(new Purchase(String.format(json, 1), "sig")));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("purchased", false));
        assertEquals(RecordingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
