/*
 * Fallback offer shown inside PaymentActivity's container. It starts a second free-trial
 * subscription through its own InAppManager, with itself as the listener. An OK result sets the
 * "purchased" flag, acknowledges the purchase and opens RecordingActivity. Any other result calls
 * the Callback supplied to newInstance, which PaymentActivity uses to swap in RewardFragment.
 * Close delegates to the host's back handling.
 */
package com.melvalia.voice.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.melvalia.voice.R;
import com.melvalia.voice.RecordingActivity;
import com.melvalia.voice.ads.RewardUtil;
import com.melvalia.voice.billing.InAppManager;
import com.melvalia.voice.utils.TinyDb;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class WhyNotTryItFragment extends Fragment implements PurchasesUpdatedListener {
    private Activity mActivity;
    private Callback mCallback;
    RewardUtil rewardUtil;
    private FrameLayout startFree;
    private TextView policy;
    private FrameLayout mainView;
    private ImageView ivClose;
    private View rootview;
    private InAppManager inAppManager;
    private TinyDb tinyDb;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * The activity and callback are stored only in fields, not in the arguments Bundle, so an
     * instance built by the no-argument constructor has neither; onPurchasesUpdated checks
     * mCallback for null.
     */
    public static WhyNotTryItFragment newInstance(Activity activity, Callback callback) {
        WhyNotTryItFragment fragment = new WhyNotTryItFragment();
        fragment.mActivity = activity;
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rewardUtil = new RewardUtil(getActivity());

        // Applies the same draw-under-system-bars window flags as the host, this time to the
        // host's window, which is why onCreateView pads the root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Let the layout extend behind the status and navigation bars
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        tinyDb = new TinyDb(getActivity());
        // This manager reports to this fragment's onPurchasesUpdated, separately from the host
        // activity's manager.
        inAppManager = new InAppManager(getActivity(), this);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootview = inflater.inflate(R.layout.fragment_why_not_try_it, container, false);
        initView(rootview);
        mainView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());
        return rootview;
    }


    /**
     * Returns the platform status bar height in pixels, or 0 when getIdentifier finds no
     * "status_bar_height" dimen.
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
     * Returns the platform navigation bar height in pixels, or 0 when the "navigation_bar_height"
     * dimen is absent.
     */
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
        // Listeners are attached here because onCreateView has already bound startFree and
        // ivClose.
        startFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "startfree_button");
                firebaseAnalytics.logEvent("startfree_button", bundle);
                // Requests a different product from the activity's button; the result is delivered
                // to onPurchasesUpdated below.
                inAppManager.startPurchaseFlow("funny.freetry.second", BillingClient.SkuType.SUBS);
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With this fragment present, PaymentActivity's onBackPressed replaces it with
                // RewardFragment.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // On OK the fragment always opens RecordingActivity; unlike the host, it ignores the
        // "FROM" extra and does not finish the host activity.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            tinyDb.putBoolean("purchased", true);
            List<String> skuList = new ArrayList<>();
            skuList.add("simple_1week_paynow");
            skuList.add("simple_1week_freetrial");
            inAppManager.acknowledgement(billingResult, list);
            Toast.makeText(getActivity(), "You are successfully Subscribed", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getActivity(), RecordingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Any non-OK result goes to the host-supplied callback; with no callback set, nothing
            // happens.
            if (mCallback != null) {
                mCallback.onCallback();
            }
        }
    }

    /**
     * Implemented by the host to react when this offer's purchase does not succeed.
     */
    public interface Callback {
        void onCallback();
    }

    /**
     * Binds views from the inflated root and makes the policy text scroll within its own bounds.
     */
    private void initView(View rootview) {
        startFree = rootview.findViewById(R.id.start_free);
        policy = rootview.findViewById(R.id.policy);
        policy.setMovementMethod(ScrollingMovementMethod.getInstance());
        mainView = rootview.findViewById(R.id.main_view);
        ivClose = rootview.findViewById(R.id.iv_close);
    }
}
