/*
 * Shows a full-screen offer dialog with a 30-minute countdown, a price label, a subscribe button
 * and a close icon, and reports the user's choice through a Callback. The caller supplies the
 * Callback and InAppManager at construction. onCreate applies the dark full-screen style;
 * onCreateView inflates the layout, starts the timer, wires both buttons and hands the price label
 * to InAppManager; onStart stretches the window under the system bars. Closing reports OnClose,
 * while subscribing or the countdown reaching zero reports OnResult. Each dismissal is also
 * forwarded to the host activity if it listens for dismissals.
 */
package com.melvalia.voice.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melvalia.voice.R;
import com.melvalia.voice.billing.InAppManager;

import java.util.concurrent.TimeUnit;

/**
 * EffectUnlockDialog
 *
 */
public class EffectUnlockDialog extends DialogFragment {
  public static String TAG = "EffectUnlockDialog";
  private FrameLayout mainView, subscribeNow;
  private TextView timerText, priceText;
  private ImageView ivClose;
  private Callback back;
  private final InAppManager inAppManager;

  /**
   * OnClose answers the close icon; OnResult answers the subscribe button and the end of the
   * countdown.
   */
  public interface Callback {
    void OnClose();

    void OnResult();
  }

public EffectUnlockDialog(Callback back, InAppManager inAppManager) {
    this.back = back;
    this.inAppManager = inAppManager;
  }

  /** The system re-creates a shown dialog with this; having no callback, it closes. */
  public EffectUnlockDialog() {
    this(null, null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyleDark);
    if (back == null) {
      dismiss();
    }
  }

  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.dialog_effect_free_trial, container, false);
    initView(view);

    // Runs for 1,800,000 ms (30 minutes) and ticks every 10 ms, so the hundredths field below
    // changes on nearly every tick.
    new CountDownTimer(1800000, 10) {

      public void onTick(long millisUntilFinished) {
        // Builds minutes:seconds:hundredths, with no zero-padding. For example, 754321 ms left
        // gives 12 minutes (12 minus 0 whole hours), 754 − 720 = 34 seconds and (754321 − 754000)
        // / 10 = 32, shown as "12:34:32".
        timerText.setText(
            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
                + ":"
                + (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                    - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                + ":"
                + (TimeUnit.MILLISECONDS.toMillis(millisUntilFinished)
                            - TimeUnit.SECONDS.toMillis(
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)))
                        / 10);
      }

      public void onFinish() {
        // Reaching zero has the same effect as tapping subscribe, but only while getDialog still
        // returns a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
          dialog.dismiss();
          back.OnResult();
        }
      }
    }.start();
     ivClose.setOnClickListener(
             new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                 // The callback is reported only after the dialog is dismissed, and only when a
                 // dialog exists.
                 Dialog dialog = getDialog();
                 if (dialog != null) {
                   dialog.dismiss();
                   back.OnClose();
                 }
               }
             });

    // Because onStart lets the window extend behind the status and navigation bars, this padding
    // keeps the content clear of them.
    mainView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());

    subscribeNow.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Dialog dialog = getDialog();
            if (dialog != null) {
              dialog.dismiss();
              back.OnResult();
            }
          }
        });
    // Passes the product id, the price TextView and the price text currently set by the layout to
    // InAppManager.
    inAppManager.setprice("funnyvoice.monthly.com",priceText, priceText.getText().toString());
      return view;
  }
  /**
   * Looks up the platform status_bar_height dimension by name and returns its pixel size, or 0
   * when the lookup yields no resource id.
   */
  public int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * The same lookup for navigation_bar_height, again falling back to 0.
   */
  public int getNavigationBarHeight() {
    Resources resources = getResources();
    int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
  }


  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    FragmentActivity activity = getActivity();
    // Lets the host activity react to every dismissal, whether it comes from a button, the timer
    // or the system.
    if (activity instanceof DialogInterface.OnDismissListener) {
      ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      // Stretches the dialog window to the full screen in both directions.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

        // On KitKat and later the window may extend past the screen decorations and draw the
        // system bar backgrounds itself.
        getDialog()
            .getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      }
    }
  }
/**
 * Must run before any listener or padding is set in onCreateView, since those use the fields it
 * fills.
 */
private void initView(View view) {
    mainView = view.findViewById(R.id.main_view);
    timerText = view.findViewById(R.id.timer_text);
    subscribeNow = view.findViewById(R.id.subscribe_now);
    priceText = view.findViewById(R.id.price_text);
    ivClose = view.findViewById(R.id.iv_close);
  }

}
