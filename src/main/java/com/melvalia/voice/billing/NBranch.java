package com.melvalia.voice.billing;

import android.content.Context;

import io.branch.referral.util.BranchEvent;

/**
 * Logs the paywall's named events (views, clicks, purchases) to Branch.
 */
public class NBranch {

    public static void Event(Context context, String name) {
        new BranchEvent(name).logEvent(context);
    }
}
