/*
 * Paywall screen that offers a free-trial subscription and routes the user onward once billing
 * reports success. The try-for-free button starts a subscription flow through InAppManager, and
 * the result comes back to onPurchasesUpdated because the activity registers itself as the
 * listener. On success it sets a "purchased" flag, acknowledges the purchase and opens either
 * EffectsActivity or RecordingActivity, depending on the "FROM" extra. On failure, or on back or
 * close, a WhyNotTryItFragment is swapped into the container, and while it is shown, billing
 * results are forwarded to it.
 */
package com.melvalia.voice;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.melvalia.voice.billing.InAppManager;
import com.melvalia.voice.fragment.RewardFragment;
import com.melvalia.voice.fragment.WhyNotTryItFragment;
import com.melvalia.voice.utils.TinyDb;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the paywall layout and the fallback fragments, which are tagged "WHY_NOT_TRY_IT" and
 * "REWARD" and share the R.id.container slot.
 */
public class PaymentActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private LinearLayout tryForFreeButton;
    private TextView policy;
    private ImageView ivClose;
    private FrameLayout container;
    private InAppManager inAppManager;
    private FrameLayout mainView;
    private TinyDb tinyDb;
    private WhyNotTryItFragment whyNotTryItFragment;
    private RewardFragment rewardFragment;
    private boolean isFirst;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags make the layout draw under the system bars, so the root view is padded
        // by the bar heights at the end of onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Let the layout extend behind the status and navigation bars
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        tinyDb = new TinyDb(this);
        // The activity is passed as the PurchasesUpdatedListener, so purchases started through
        // this manager report to onPurchasesUpdated below.
        inAppManager = new InAppManager(this, this);
        setContentView(R.layout.activity_payment);
        // Must come after setContentView, because initView looks up views in the inflated layout.
        initView();
        tryForFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirst = false;
                Bundle bundle = new Bundle();
                bundle.putString("type", "tryforfree_button");
                firebaseAnalytics.logEvent("tryforfree_button", bundle);
                // Starts a subscription purchase for this product; the outcome arrives
                // asynchronously in onPurchasesUpdated.
                inAppManager.startPurchaseFlow("funny.freetry.first", BillingClient.SkuType.SUBS);
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Insets the content so it is not hidden behind the bars the window now draws under; each
        // height falls back to 0 when the system dimen is absent.
        mainView.setPadding(0, getStatusBarHeight(), 0, getNavigationBarHeight());

    }

    /**
     * Looks up the platform's "status_bar_height" dimen by name; getIdentifier returns 0 when no
     * such resource exists, so the method then returns 0 and no top padding is applied.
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
     * Same lookup as getStatusBarHeight, for "navigation_bar_height"; it returns 0 on devices that
     * expose no such dimen.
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
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // While the fallback fragment is in the container, it decides what a billing result means;
        // the field was set by openWhyNotTryItDialog, which is where that tag is added.
        if (getFragmentManager().findFragmentByTag("WHY_NOT_TRY_IT") != null) {
            whyNotTryItFragment.onPurchasesUpdated(billingResult, list);
        } else {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                tinyDb.putBoolean("purchased", true);
                List<String> skuList = new ArrayList<>();
                skuList.add("simple_1week_paynow");
                skuList.add("simple_1week_freetrial");
                // Hands the result and purchase list to InAppManager for acknowledgement before
                // the screen navigates away.
                inAppManager.acknowledgement(billingResult, list);
                Toast.makeText(getApplicationContext(), "You are successfully Subscribed", Toast.LENGTH_SHORT).show();
                // A "FROM" value of "EFFECT" returns to the effects screen and passes the audio
                // path through; any other value goes to the recording screen.
                if (getIntent().getStringExtra("FROM").equals("EFFECT")) {
                    Intent intent = new Intent(PaymentActivity.this, EffectsActivity.class);
                    // CLEAR_TOP reuses an existing instance of the target if one is on the back
                    // stack and drops the activities above it. finish() then removes the paywall
                    // as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("KEY_PATH_AUDIO", getIntent().getStringExtra("KEY_PATH_AUDIO"));
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(PaymentActivity.this, RecordingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Any non-OK code, a user cancel included, shows the fallback offer instead of
                // leaving the screen.
                openWhyNotTryItDialog();
            }
        }

    }

    /**
     * Replaces whatever is in the container with a new WhyNotTryItFragment. Its callback, which
     * the fragment fires when its own purchase is not OK, replaces it in turn with a
     * RewardFragment tagged "REWARD".
     */
    private void openWhyNotTryItDialog() {
        whyNotTryItFragment = WhyNotTryItFragment.newInstance(this, new WhyNotTryItFragment.Callback() {
            @Override
            public void onCallback() {
                rewardFragment = RewardFragment.newInstance(PaymentActivity.this);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, rewardFragment, "REWARD");
                transaction.commit();
            }
        });
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, whyNotTryItFragment, "WHY_NOT_TRY_IT");
        transaction.commit();
    }

    /**
     * Binds the views used by onCreate; the policy text is made scrollable inside its own
     * TextView.
     */
    private void initView() {
        tryForFreeButton = findViewById(R.id.try_for_free_button);
        container = findViewById(R.id.container);
        ivClose = findViewById(R.id.iv_close);
        policy = findViewById(R.id.policy);
        policy.setMovementMethod(ScrollingMovementMethod.getInstance());
        mainView = findViewById(R.id.main_view);
    }

    /**
     * Back never calls super, so it does not close the activity. If the fallback fragment is
     * absent, it is shown; if it is present, it is replaced by RewardFragment. That removes the
     * "WHY_NOT_TRY_IT" tag, so the next back shows the fallback again.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().findFragmentByTag("WHY_NOT_TRY_IT") == null) {
            openWhyNotTryItDialog();
        } else {
            rewardFragment = RewardFragment.newInstance(this);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, rewardFragment, "REWARD");
            transaction.commit();
        }

    }

}
