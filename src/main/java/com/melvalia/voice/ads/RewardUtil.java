/*
 * Begins loading one rewarded AdMob ad as soon as it is constructed, after the shared MobileAds
 * setup in BannerUtil.
 */
package com.melvalia.voice.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.melvalia.voice.BuildConfig;

public class RewardUtil {

    private static final String TAG = "RewardUtil";

    private RewardedAd rewardedAd;

    public RewardUtil(Activity activity) {
        BannerUtil.initMobileAds(activity);
        rewardedAd = new RewardedAd(activity, BuildConfig.REWARD);
        // Loading runs asynchronously; only failure is handled, by logging its error code, so a
        // successful load passes silently.
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                Log.d(TAG, "rewarded ad failed to load: " + errorCode);
            }
        });
    }
}
