/*
 * Receives push actions as service start commands, logs some of them, and re-broadcasts each one
 * within this package under the app's RECEIVE action. The original action goes into the type extra
 * and the known string extras are copied across, so StartUpActivity.MyPushMessageReceiver can
 * dispatch on type and read the client id, payload and ids.
 */
package com.evnerel.edu.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sogou.udp.push.util.LogUtil;

public class PushReceiveService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent){
			String action = intent.getAction();
			if(action.equals("com.sogou.pushservice.action.message.RECEIVE")){
				LogUtil.logNative(this,"pushTest-service-message-receive");
			}else if(action.equals("com.sogou.pushservice.action.bind.RECEIVE")){
				LogUtil.logNative(this,"pushTest-service-bind-receive");
			}else if (action.equals("com.sogou.pushservice.action.notification.SHOW_ACK")){
				// message_key reads as 0 when the extra is absent.
				int nid=intent.getIntExtra("message_key", 0);
				Log.d("xiao1", "nid="+nid);
			}else if(action.equals("com.sogou.pushservice.action.message.CLICK")){
				LogUtil.logNative(this,"pushTest-service-message-click");
			}
			
			// forward the push event to the in-app receivers
			Intent tIntent=newIntent(intent);
			tIntent.setPackage(getPackageName());
			tIntent.putExtra("type",action);
			
			sendBroadcast(tIntent);
		}else {
			LogUtil.log4Console("xiao1", "pushmap intent == null");
		}
		// START_STICKY asks the system to restart the service after it is killed, and such a
		// restart can deliver a null intent, the case handled above.
		return Service.START_STICKY;
	}
	
	/**
	 * Extras missing from the source intent come through as null values under the same keys.
	 */
	private Intent newIntent(Intent sourceIntent){
		Intent intent = new Intent("com.sogou.test.action.message.RECEIVE");
		intent.putExtra("type",sourceIntent.getAction());
		intent.putExtra("clientid", sourceIntent.getStringExtra("clientid"));
		
		intent.putExtra("msg", sourceIntent.getStringExtra("msg"));
		intent.putExtra("title", sourceIntent.getStringExtra("title"));
		intent.putExtra("text", sourceIntent.getStringExtra("text"));
		intent.putExtra("payload", sourceIntent.getStringExtra("payload"));
		intent.putExtra("url", sourceIntent.getStringExtra("url"));
		intent.putExtra("app_id", sourceIntent.getStringExtra("app_id"));
		intent.putExtra("message_id", sourceIntent.getStringExtra("message_id"));
		return intent;
	}
}
