/*
 * InterstitialUtils.show reports each outcome here: closed, left app, or nothing loaded.
 */
package com.melvalia.voice.ads;

public interface InterstialListner {
    void onAdCloseClick();

    void onAdInstallClick();

    void onAdFailedClick();
}
