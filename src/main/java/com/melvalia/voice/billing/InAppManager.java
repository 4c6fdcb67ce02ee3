package com.melvalia.voice.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the Play store through the billing library: connects a BillingClient whose purchase
 * updates go to the given listener, starts purchases, fills in prices and acknowledges purchases.
 *
 * Every purchase try ends in exactly one call of the listener's onPurchasesUpdated on the main
 * thread: a failed look-up of the product is reported here with a non-OK result and no purchases,
 * and once the purchase flow is launched the billing library reports its outcome itself (also when
 * launchBillingFlow fails). Only the store (or a test calling the listener) reports a purchase.
 */
public class InAppManager {
    private static final String TAG = "InAppManager";
    private final Activity activity;
    private final PurchasesUpdatedListener listener;
    private final BillingClient billingClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Requests made before the connection attempt has finished; they run once it has (whatever
    // its result), so a request made right after construction still reaches the store.
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean setupFinished = false;

    public InAppManager(Activity activity, PurchasesUpdatedListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(TAG, "billing setup finished: " + billingResult.getResponseCode());
                finishSetup();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "billing service disconnected");
                finishSetup();
            }
        });
    }

    public void startPurchaseFlow(String productId) {
        startPurchaseFlow(productId, BillingClient.SkuType.SUBS);
    }

    public void startPurchaseFlow(final String productId, final String skuType) {
        querySkuDetails(productId, skuType, new SkuDetailsResult() {
            @Override
            public void onResult(BillingResult billingResult, @Nullable SkuDetails skuDetails) {
                if (skuDetails == null) {
                    Log.d(TAG, "no details for " + productId + ": " + billingResult.getResponseCode());
                    listener.onPurchasesUpdated(billingResult, null);
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // On failure the billing library itself reports the result to the listener.
                BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
                Log.d(TAG, "launchBillingFlow " + productId + ": " + launchResult.getResponseCode());
            }
        });
    }

    public void setprice(String productId, final TextView view, final String format) {
        querySkuDetails(productId, BillingClient.SkuType.SUBS, new SkuDetailsResult() {
            @Override
            public void onResult(BillingResult billingResult, @Nullable SkuDetails skuDetails) {
                if (skuDetails != null) {
                    view.setText(String.format(format, skuDetails.getPrice()));
                }
            }
        });
    }

    public void acknowledgement(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase == null
                    || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                    || purchase.isAcknowledged()) {
                continue;
            }
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                    Log.d(TAG, "acknowledge: " + result.getResponseCode());
                }
            });
        }
    }

    /**
     * Looks one product up once the connection attempt has finished and hands the answer to
     * {@code result} exactly once, on the main thread: the product's details, or null with a
     * non-OK result when the store can't give them.
     */
    private void querySkuDetails(final String productId, final String skuType, final SkuDetailsResult result) {
        whenSetupFinished(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(productId))
                        .setType(skuType)
                        .build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    // The library may answer on a background thread, and after a timeout it may
                    // answer twice: only the first answer counts.
                    private boolean answered = false;

                    @Override
                    public void onSkuDetailsResponse(@NonNull final BillingResult billingResult,
                                                     @Nullable final List<SkuDetails> list) {
                        synchronized (this) {
                            if (answered) {
                                return;
                            }
                            answered = true;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    result.onResult(billingResult, null);
                                    return;
                                }
                                if (list != null) {
                                    for (SkuDetails skuDetails : list) {
                                        if (skuDetails != null && productId.equals(skuDetails.getSku())) {
                                            result.onResult(billingResult, skuDetails);
                                            return;
                                        }
                                    }
                                }
                                // The store answered but doesn't offer this product: not OK.
                                result.onResult(BillingResult.newBuilder()
                                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                                        .setDebugMessage("No details for " + productId)
                                        .build(), null);
                            }
                        });
                    }
                });
            }
        });
    }

    private void whenSetupFinished(final Runnable task) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (setupFinished) {
                    task.run();
                } else {
                    waiting.add(task);
                }
            }
        });
    }

    private void finishSetup() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                setupFinished = true;
                List<Runnable> tasks = new ArrayList<>(waiting);
                waiting.clear();
                for (Runnable task : tasks) {
                    task.run();
                }
            }
        });
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private interface SkuDetailsResult {
        void onResult(BillingResult billingResult, @Nullable SkuDetails skuDetails);
    }
}
