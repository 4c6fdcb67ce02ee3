/*
 * Shows ExitDialog on a bare FragmentActivity and records each callback into a list. The loop
 * shows a fresh dialog for each button, checks the price text against R.string.price_trial_format,
 * clicks the button and checks the dialog was removed. The order of the list then shows close
 * reaching OnClose and subscribe reaching OnResult. Last, a dialog shown before its host is
 * recreated must not come back.
 */
package com.melvalia.voice;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvalia.voice.billing.InAppManager;
import com.melvalia.voice.fragment.ExitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** ExitDialog, shown directly, shows the price and reports close and subscribe. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitDialogTest {

    @Test
    public void reportsCloseAndSubscribe() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The purchase listener does nothing, since no purchase is made here.
        InAppManager inAppManager = new InAppManager(host, (result, purchases) -> { });
        List<String> calls = new ArrayList<>();
        ExitDialog.Callback callback = new ExitDialog.Callback() {
            @Override
            public void OnClose() {
                calls.add("close");
            }

            @Override
            public void OnResult() {
                calls.add("result");
            }
        };
        // The order of the buttons fixes the expected order of calls checked after the loop.
        int[] buttons = {R.id.iv_close, R.id.subscribe_now};
        for (int button : buttons) {
            // A new instance each pass, since the previous one was dismissed by its click.
            ExitDialog dialog = new ExitDialog(callback, inAppManager);
            dialog.show(host.getSupportFragmentManager(), ExitDialog.TAG);
            // show commits its transaction asynchronously; idling runs it so getView is no longer
            // null.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(host.getString(R.string.price_trial_format),
                    ((TextView) dialog.getView().findViewById(R.id.price_text)).getText().toString());
            if (button == R.id.iv_close) {
                TestSupport.screenshot(dialog.getDialog().getWindow().getDecorView(), "exit_dialog");
            }
            dialog.getView().findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // isAdded false shows the click dismissed the dialog rather than only calling back.
            assertFalse(dialog.isAdded());
        }
        assertEquals(List.of("close", "result"), calls);

        // Shown when the system re-creates its host (a rotation): it closes instead of crashing
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new ExitDialog(callback, inAppManager).show(controller.get().getSupportFragmentManager(), ExitDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate no fragment answers to the tag, so the dialog was not restored.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(ExitDialog.TAG));
    }
}
