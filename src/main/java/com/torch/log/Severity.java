/*
 * Levels in rising order; LogConfig filters by this order.
 */
package com.torch.log;

/**
 * Log levels, least severe first; each maps to the android.util.Log priority of the same name.
 */
public enum Severity {
    Verbose, Debug, Info, Warning, Error;

    int priority() {
        // Offsets from Log.VERBOSE (2) by ordinal, so Error gives Log.ERROR (6); reordering the
        // constants breaks the mapping.
        return android.util.Log.VERBOSE + ordinal();
    }
}
