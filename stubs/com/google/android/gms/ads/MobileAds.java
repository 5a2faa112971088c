// Stand-in for the Google Mobile Ads set-up, which no reachable registry serves: it contacts no ad server.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Its initialize ignores both arguments and starts nothing.
 */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
