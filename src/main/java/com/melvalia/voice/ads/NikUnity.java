package com.melvalia.voice.ads;

import android.app.Activity;
import android.content.Context;

import com.melvalia.voice.BuildConfig;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class NikUnity {

    public interface UnityListner {
        void onAdCloseorFinish();
    }

    public static void initialize(Context context) {
        UnityAds.initialize(context, BuildConfig.U_GameID, BuildConfig.U_testads);
    }

    // Shows the Unity interstitial; the listener hears once that it is over, whether the ad ran
    // to the end, was skipped or could not be shown. Unity Ads calls back on the main thread.
    public static void openUnityInter(Activity activity, final UnityListner listner) {
        UnityAds.show(activity, BuildConfig.U_INTER, new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                listner.onAdCloseorFinish();
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                listner.onAdCloseorFinish();
            }
        });
    }
}
