package jp.synotia.sdk.internal.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "SynotiaSdk";

    private Logger() {
    }

    /**
     * @param error true logs at error level, false at debug level
     */
    public static void log(boolean error, String message) {
        if (error) {
            Log.e(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }
}
