/*
 * Writes all the app's log lines under one tag through Android's Log.
 */
package app.ixnolix.android.common;

import android.util.Log;

/**
 * The app's log lines: progress messages and the errors it catches and goes on from.
 */
public class Logger {

    private static final String TAG = "ixnolix";

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logError(Throwable e) {
        // String.valueOf turns a null message into "null", so the log call always gets text.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
