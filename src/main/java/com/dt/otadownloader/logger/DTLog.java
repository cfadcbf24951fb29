package com.dt.otadownloader.logger;

import android.util.Log;

/**
 * The app's log: each call goes to android.util.Log at the same level. Callers often pass
 * e.getMessage(), so a null message is logged as "null".
 */
public final class DTLog {

    private DTLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
