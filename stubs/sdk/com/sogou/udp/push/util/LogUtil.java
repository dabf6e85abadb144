/*
 * Stand-in for the push SDK's LogUtil: it writes to the Android log.
 */
package com.sogou.udp.push.util;

import android.content.Context;
import android.util.Log;

public class LogUtil {

    public static void logNative(Context context, String message) {
        Log.i("PushLog", message);
    }

    public static void log4Console(String tag, String message) {
        Log.d(tag, message);
    }
}
