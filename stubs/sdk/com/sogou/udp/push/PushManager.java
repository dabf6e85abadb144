/*
 * Stand-in for the push SDK's PushManager (the outside push service is not rebuilt here).
 * initialize binds at once: it makes a client id once for this install, keeps it, and delivers
 * the bind as the push service would, by starting the app's push receive service with the bind
 * action and the client id. clickPayload only logs what it reports.
 */
package com.sogou.udp.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {

    private static final String TAG = "PushManager";
    private static final String PREF_NAME = "push_stand_in";
    private static final String PREF_CLIENT_ID = "client_id";
    private static final String ACTION_BIND = "com.sogou.pushservice.action.bind.RECEIVE";

    public static void initialize(Context context, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String clientId = prefs.getString(PREF_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_CLIENT_ID, clientId).commit();
        }
        Intent bind = new Intent(ACTION_BIND);
        bind.setPackage(context.getPackageName());
        bind.putExtra("clientid", clientId);
        context.startService(bind);
    }

    public static void clickPayload(Context context, String appId, String messageId) {
        Log.i(TAG, "clickPayload app_id=" + appId + " message_id=" + messageId);
    }
}
