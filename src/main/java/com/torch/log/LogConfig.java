/*
 * A static log gate: log compares the message's Severity with a global threshold by enum order
 * and, when the message passes, writes it through android.util.Log.println at the mapped priority,
 * with the error's stack trace appended.
 */
package com.torch.log;

import android.util.Log;

/**
 * Global log level of the torch code: messages less severe than it are dropped.
 */
public final class LogConfig {
    /**
     * Defaults to Warning, so Verbose, Debug and Info are dropped until setSeverity is called.
     */
    private static Severity severity = Severity.Warning;

    private LogConfig() {
    }

    public static void setSeverity(Severity severity) {
        LogConfig.severity = severity;
    }

    public static void log(Severity level, String tag, String message, Throwable error) {
        if (level.compareTo(severity) >= 0) {
            // A newline always follows the message; with a null error the trace is empty, so
            // "kept" is written as "kept\n".
            Log.println(level.priority(), tag, message + '\n' + Log.getStackTraceString(error));
        }
    }
}
