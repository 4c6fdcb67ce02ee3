/*
 * Shows a full-screen dialog with a price label, a subscribe button and a close icon, and reports
 * the user's choice through a Callback. The caller supplies the Callback and InAppManager at
 * construction. onCreate applies the dark full-screen style; onCreateView inflates the layout,
 * wires both buttons and hands the price label to InAppManager; onStart stretches the window under
 * the system bars. Each dismissal is also passed to the host activity when it implements
 * OnDismissListener.
 */
package com.melvalia.voice.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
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

/**
 * ExitDialog
 *
 */
public class ExitDialog extends DialogFragment {
  public static String TAG = "ExitDialog";
  private FrameLayout mainView, subscribeNow;
  private TextView  priceText;
  private ImageView ivClose;
  private Callback back;
  private final InAppManager inAppManager;

  /**
   * OnClose answers the close icon and OnResult answers the subscribe button.
   */
  public interface Callback {
    void OnClose();

    void OnResult();
  }

  public ExitDialog(Callback back, InAppManager inAppManager) {
    this.back = back;
    this.inAppManager = inAppManager;
  }

  /** The system re-creates a shown dialog with this; having no callback, it closes. */
  public ExitDialog() {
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
    View view = inflater.inflate(R.layout.dialog_exit, container, false);
    initView(view);


    // Dismisses first, then reports OnClose; nothing is reported if the dialog no longer exists.
    ivClose.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                  dialog.dismiss();
                  back.OnClose();
                }
              }
            });

    // Dismisses first, then reports OnResult, guarded by the same null check as the close icon.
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
    // Passes the product id, the price TextView and the layout's current price text to
    // InAppManager.
    inAppManager.setprice("funnyvoice.monthly.com",priceText, priceText.getText().toString());
    return view;
  }
  /**
   * Returns the status_bar_height platform dimension in pixels, or 0 when no such resource id is
   * found.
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
   * Returns the navigation_bar_height platform dimension in pixels, or 0 when the lookup finds no
   * resource.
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
    // Forwards every dismissal to the host activity when it implements OnDismissListener.
    if (activity instanceof DialogInterface.OnDismissListener) {
      ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      // Makes the dialog window fill the whole screen.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

        // On KitKat and later the window is allowed past the screen decorations and draws the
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
 * Fills the view fields used by the listeners in onCreateView, so it must run before they are set.
 */
private void initView(View view) {
    mainView = view.findViewById(R.id.main_view);
    subscribeNow = view.findViewById(R.id.subscribe_now);
    priceText = view.findViewById(R.id.price_text);
    ivClose = view.findViewById(R.id.iv_close);
  }

}
