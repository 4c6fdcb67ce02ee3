/*
 * Shows the last page of the payment chain. onCreateView inflates the layout, finds its views and
 * pads the root frame by the system bar heights. onViewCreated then wires the close button, which
 * relies on initView having run first, to open the recording screen and finish the host.
 */
package com.melvalia.voice.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvalia.voice.R;
import com.melvalia.voice.RecordingActivity;

/**
 * The last page of the payment screen's chain: its close goes on to the recording screen.
 */
public class RewardFragment extends Fragment {
    private FrameLayout mainView;
    private ImageView ivClose;
    private View rootview;

    // The host activity is passed as PaymentActivity calls it; once attached the fragment reaches
    // its host through getActivity(), so it keeps no reference of its own.
    public static RewardFragment newInstance(Activity activity) {
        return new RewardFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_reward, container, false);
        initView(rootview);
        // Top padding clears the status bar and bottom padding the navigation bar; each height is
        // 0 when the platform defines no such dimen.
        mainView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
        return rootview;
    }

    public int getStatusBarHeight() {
        int result = 0;

        // The height is looked up by name among the platform's own resources; getIdentifier
        // returns 0 when nothing is found, hence the check.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavigationBarHeight() {
        int result = 0;

        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RecordingActivity.class);
                // If a RecordingActivity is already in the task, the activities above it are
                // closed and it comes forward, instead of a new one stacking on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        });
    }

    private void initView(View rootview) {
        mainView = rootview.findViewById(R.id.main_view);
        ivClose = rootview.findViewById(R.id.iv_close);
    }
}
