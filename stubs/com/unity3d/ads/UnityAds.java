// A plain stand-in of Unity Ads for this project (the SDK is served by no registry): it has no
// ads here. It holds only the members NikUnity calls; every show reports that no ad is ready.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        SKIPPED,
        COMPLETED
    }

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode) {
        // nothing to set up: this stand-in never has an ad
    }

    // No ad is ever ready here: the listener hears the failure on the main thread, as from the SDK.
    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener showListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                        "no ad to show: Unity Ads stand-in");
            }
        });
    }
}
