package com.melvalia.voice.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melvalia.voice.BuildConfig;

public class InterstitialUtils {

    private InterstitialAd interstitialAd;

    public InterstitialUtils(Activity activity) {
        BannerUtil.initMobileAds(activity);
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(BuildConfig.INTERTITIAL);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    // Shows the interstitial if one has loaded; otherwise tells the listener at once that there is
    // none, so the caller can go on.
    public void show(final InterstialListner listner) {
        if (!interstitialAd.isLoaded()) {
            listner.onAdFailedClick();
            return;
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                listner.onAdCloseClick();
            }

            @Override
            public void onAdLeftApplication() {
                // the user followed the ad out of the app (to install what it offers)
                listner.onAdInstallClick();
            }
        });
        interstitialAd.show();
    }
}
