package com.melvalia.voice.intro;

import android.app.Dialog;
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

import com.melvalia.voice.R;
import com.melvalia.voice.billing.InAppManager;

/**
 * IntroScreenThreeDialog: the last page of the intro, offering the monthly subscription at the
 * store's price. Subscribe closes it and reports OnResult; close reports OnClose.
 */
public class IntroScreenThreeDialog extends DialogFragment {
    private FrameLayout mainView, subscribeNow;
    private TextView priceText;
    private ImageView ivClose;
    private Callback back;
    private final InAppManager inAppManager;

    public interface Callback {
        void OnResult();

        void OnClose();
    }

    public IntroScreenThreeDialog(InAppManager inAppManager, Callback back) {
        this.inAppManager = inAppManager;
        this.back = back;
    }

    /** The system re-creates a shown dialog with this; having no callback, it closes. */
    public IntroScreenThreeDialog() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen style; the window flags set in onStart make it cover the whole screen.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyleDark);
        if (back == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_intro_three, container, false);
        initView(view);

        // The window draws under the system bars (FLAG_LAYOUT_NO_LIMITS), so keep the content clear of them.
        mainView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());

        subscribeNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                    back.OnResult();
                }
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                    back.OnClose();
                }
            }
        });

        // The laid-out text is a format whose %1$s takes the store's price; it stays as laid out
        // when the store doesn't answer.
        inAppManager.setprice("funnyvoice.monthly.com", priceText, priceText.getText().toString());
        return view;
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }

    private void initView(View view) {
        mainView = view.findViewById(R.id.main_view);
        subscribeNow = view.findViewById(R.id.subscribe_now);
        priceText = view.findViewById(R.id.price_text);
        ivClose = view.findViewById(R.id.iv_close);
    }
}
