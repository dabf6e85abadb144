/*
 * Relays each push broadcast it gets as a new broadcast under the app's own RECEIVE action, with
 * the original action in the type extra. Connection state changes are logged as well.
 */
package com.evnerel.edu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MessageReceiver extends BroadcastReceiver{
	
	private static final String TAG = "MessageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals("com.sogou.pushservice.action.pushstate.conn")){
			Log.v(TAG, "demo-receive-state-conn");
		}else if(action.equals("com.sogou.pushservice.action.pushstate.unconn")){
			Log.v(TAG, "demo-receive-state-unconn");
		}
		Intent newIntent = newIntent(intent);
		// setPackage limits the relayed broadcast to this app, where StartUpActivity's receiver
		// dispatches on type.
		newIntent.setPackage(context.getApplicationContext().getPackageName());
		newIntent.putExtra("type",action);
		context.sendBroadcast(newIntent);
	}

	private Intent newIntent(Intent sourceIntent) {
		Intent intent = new Intent("com.sogou.test.action.message.RECEIVE");
		intent.putExtra("type", sourceIntent.getAction());
		return intent;
	}
}
