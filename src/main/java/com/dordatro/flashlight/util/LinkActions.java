/*
 * Builds the intents behind the options menu. shareApp sends a plain-text store link through a
 * chooser, showAbout shows a dialog with the installed version name, and showMoreApps and
 * RateHelper both go through openStore. openStore tries a market: URI first and falls back to an
 * https page when no app handles it.
 */
package com.dordatro.flashlight.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dordatro.flashlight.R;

/**
 * The options menu's links: share, the publisher's other apps and About.
 */
public final class LinkActions {
    /**
     * Base of every web link, ending in a slash; callers append "apps/details?id=..." or
     * "search?q=...". It is package-private so RateHelper can share it.
     */
    static final String WEB_STORE = "https://play.google.com/store/";

    private LinkActions() {
    }

    /**
     * Opens the store app, or the same page on the web where no store app is there.
     */
    static void openStore(Context context, String storeUri, String webUrl) {
        // startActivity throws ActivityNotFoundException when nothing handles the market: scheme;
        // only then is the web page opened. If that page cannot be opened either, the exception
        // reaches the caller.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    public static void shareApp(Context context) {
        String name = context.getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, name + ": " + WEB_STORE + "apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share)));
    }

    public static void showMoreApps(Context context) {
        // The same query goes into both URIs; the web form is WEB_STORE followed directly by the
        // query, with no "apps/" segment.
        String query = "search?q=pub:" + context.getString(R.string.publisher);
        openStore(context, "market://" + query, WEB_STORE + query);
    }

    public static void showAbout(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the dialog still shows, with an empty version.
            version = "";
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.version, version))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
