/*
 * The SDK's log, written through android.util.Log; messages without a tag go under "BstLog".
 */
package com.norriria.usrcck.units;

import android.util.Log;

public final class BstLog {
    private static final String TAG = "BstLog";

    private BstLog() {
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
