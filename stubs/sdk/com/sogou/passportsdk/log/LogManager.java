/*
 * Stand-in for the sign-in SDK's usage log: it writes to the Android log.
 */
package com.sogou.passportsdk.log;

import android.content.Context;
import android.util.Log;

public class LogManager {

    private static final LogManager INSTANCE = new LogManager();

    public static LogManager getInstance(Context context) {
        return INSTANCE;
    }

    public void addProduct(String tag, String product) {
        Log.i("PassportLog", tag + ": " + product);
    }
}
