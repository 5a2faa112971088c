// Stand-in for Fabric's crash reporting set-up, which no reachable registry serves: it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Its with ignores the kits, starting no crash reporting.
 */
public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
