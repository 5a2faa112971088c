// Stand-in for the Crashlytics crash reporting kit, which no reachable registry serves: it reports nothing.
package com.crashlytics.android;

/**
 * No members at all, unlike the Crashlytics kit, which offers static methods such as logException.
 */
public class Crashlytics {
}
