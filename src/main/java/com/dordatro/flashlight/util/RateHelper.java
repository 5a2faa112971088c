/*
 * Opens this app's details page through LinkActions.openStore: the market: URI first, or WEB_STORE
 * + "apps/details?id=<package>" when no app takes it.
 */
package com.dordatro.flashlight.util;

import android.content.Context;

/**
 * Sends the user to this app's store page to rate it.
 */
public final class RateHelper {
    private RateHelper() {
    }

    public static void rateApp(Context context) {
        String query = "details?id=" + context.getPackageName();
        LinkActions.openStore(context, "market://" + query, LinkActions.WEB_STORE + "apps/" + query);
    }
}
