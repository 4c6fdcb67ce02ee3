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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melvalia.voice.R;

/**
 * IntroScreenOneDialog: page one of the intro shown on the first start of the recording screen.
 * Its next control closes it and reports OnClose.
 */
public class IntroScreenOneDialog extends DialogFragment {
    public static String TAG = "IntroScreenOneDialog";
    private FrameLayout mainView;
    private TextView introNext;
    private Callback back;
    private final int layout;

    public interface Callback {
        void OnClose();
    }

    public IntroScreenOneDialog(Callback back) {
        this(back, R.layout.dialog_intro_one);
    }

    /** The system re-creates a shown dialog with this; having no callback, it closes. */
    public IntroScreenOneDialog() {
        this(null);
    }

    /** For the later intro pages, which differ only in their layout. */
    protected IntroScreenOneDialog(Callback back, int layout) {
        this.back = back;
        this.layout = layout;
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
        View view = inflater.inflate(layout, container, false);
        initView(view);

        // The window draws under the system bars (FLAG_LAYOUT_NO_LIMITS), so keep the content clear of them.
        mainView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());

        introNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                    back.OnClose();
                }
            }
        });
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
        introNext = view.findViewById(R.id.intro_next);
    }
}
