/*
 * Initializes Branch and the preference helper at startup, then looks up the advertising ID on a
 * background thread and stores it in the static AAID field. Code reading AAID soon after launch
 * may still see the initial empty string.
 */
package com.melvalia.voice;

import android.os.AsyncTask;

import androidx.multidex.MultiDexApplication;

import com.melvalia.voice.utils.PreferenceManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.branch.referral.Branch;

import java.io.IOException;

public class App extends MultiDexApplication {

    public static final String TAG = "App";
    /**
     * Holds "" until the lookup finishes, and becomes null if no info is returned.
     */
    public static String AAID = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
        PreferenceManager.init(this);

        // The advertising ID lookup is a blocking call, so it runs off the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.this);
                    // Readers of AAID must handle both the empty string and null.
                    AAID = adInfo != null ? adInfo.getId() : null;
                } catch (IOException e) {
                    // On failure AAID keeps its previous value.
                } catch (GooglePlayServicesNotAvailableException e) {
                } catch (GooglePlayServicesRepairableException e) {
                }
            }
        });

    }

}
