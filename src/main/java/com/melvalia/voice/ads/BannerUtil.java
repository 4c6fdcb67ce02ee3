/*
 * Puts an AdMob banner into a layout the caller gives, and keeps the once-per-process MobileAds
 * setup that InterstitialUtils and RewardUtil also call before creating their ads.
 */
package com.melvalia.voice.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.melvalia.voice.BuildConfig;

public class BannerUtil {

    private static boolean mobileAdsInitialized;

    // MobileAds is set up once per process, by whichever ad class needs it first.
    static void initMobileAds(Context context) {
        if (!mobileAdsInitialized) {
            mobileAdsInitialized = true;
            MobileAds.initialize(context.getApplicationContext());
        }
    }

    /**
     * Each call creates and adds a new banner, so calling it twice on one container shows two
     * banners.
     */
    public static void Admob(Activity activity, RelativeLayout adcontainer) {
        initMobileAds(activity);
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BuildConfig.BANNER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The view is placed and centred before loading, so the ad appears in place whenever the
        // load completes.
        adcontainer.addView(adView, params);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
