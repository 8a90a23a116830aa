/*
 * Static wrapper over android.util.Log under one tag. Debug messages are dropped until
 * setDebugEnabled(true), while info and error always log.
 */
package sdk.wappier.com.logging;

import android.util.Log;

public class Logger {

    private static final String TAG = "Wappier";

    private static boolean sDebugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static void debug(String message) {
        if (sDebugEnabled) {
            // String.valueOf turns a null message into the text "null".
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
