/*
 * Runs the splash screen. It reads the device IMEI and app version, registers a receiver for
 * forwarded push events, starts the push library, and loads any client id saved from an earlier
 * bind. When the client id, IMEI and version are all non-empty, it sends one OPEN request per
 * process. If the id is still missing, the bind event delivered to the receiver supplies it, saves
 * it to preferences and tries the request again. In parallel it asks the server for the latest
 * version and stores the answer in MyApp, and after the countdown started in onResume it opens
 * LoginActivity with the client id.
 */
package com.evnerel.edu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evnerel.edu.task.AsyncHttpTask;
import com.evnerel.edu.task.AsyncHttpTask.TaskCallback;
import com.evnerel.edu.task.AsyncHttpTask.TaskType;
import com.evnerel.edu.task.TaskResponse;
import com.sogou.udp.push.PushManager;

import java.util.HashMap;

public class StartUpActivity extends Activity {
	private static final String TAG = "StartUpActivity";

	// client id to identify the activate device
	private String mClientId;
	// device IMEI
	private String mIMEI;
	// application version
	private String mVersion;

	private static final String PUSH_SERVICE_CLIENT_ID = "clientid";
	private static final String LAUNCH_INFO_PREF_NAME = "launch_info_pref";
	private static final String PREF_IS_BIND = "is_bind";
	private static final String PREF_CLIENT_ID = "client_id";

	private int delaySeconds;
	/**
	 * Start value for delaySeconds; the runnable in onResume fires once per second and leaves when
	 * the count reaches 1, so the splash stays for about this many seconds.
	 */
	private final int START_UP_DELAY_SECONDS = 1;

	private MyPushMessageReceiver myPushMessageReceiver;

	/**
	 * Static, so it outlives this activity instance and limits the OPEN request to one per
	 * process, even when the activity is created again or the bind event triggers a second
	 * attempt.
	 */
	private static boolean hasUpdated = false;

	private final Handler timeHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_up);
		// Must run before updateLaunchInfo, which needs mIMEI and mVersion to be set.
		getDeviceAppInfo();

		initPush();
		
		// Loads the saved client id before updateLaunchInfo checks it; on a first launch it is
		// empty and the OPEN request waits for the bind event.
		loadPushInfo();
		updateLaunchInfo();
		
		// Default values: the latest version equals the current one and the update flag is "0";
		// the getVersionInfo callback overwrites them only when the server answers "ok".
		MyApp.getInstance().setLatestVersion(mVersion);
		MyApp.getInstance().setUpdateFlag("0");
		getVersionInfo();
	}

	private void getDeviceAppInfo() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// May be null or empty, in which case updateLaunchInfo sends nothing.
		mIMEI = tm.getDeviceId();
		Log.d(TAG, "Get mIMEI: " + mIMEI);
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersion = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			// Non-empty, so the version check in updateLaunchInfo still passes when the package
			// lookup fails.
			mVersion = "Unknown";
			e.printStackTrace();
		}
		Log.d(TAG, "Get mVersion: " + mVersion);
		MyApp.getInstance().setCurVersion(mVersion);
	}

	private void initPush() {
		// register push message receiver
		myPushMessageReceiver = new MyPushMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sogou.test.action.message.RECEIVE");
		// Only broadcasts with this action, from senders holding the package's PUSH_MESSAGE
		// permission, reach the receiver; MessageReceiver and PushReceiveService re-send push
		// events under this action. It stays registered until onDestroy.
		registerReceiver(myPushMessageReceiver, filter, getPackageName() + ".permission.PUSH_MESSAGE", null);

		// initialize push manager by passing application context
		PushManager.initialize(getApplicationContext(), "");
	}

	private void loadPushInfo() {
		SharedPreferences sPref = getLaunchPreferences();
		// isBind only feeds the log; mClientId becomes an empty string when nothing has been
		// stored.
		boolean isBind = sPref.getBoolean(PREF_IS_BIND, false);
		mClientId = sPref.getString(PREF_CLIENT_ID, "");
		Log.v(TAG, "Check if bind with push service: [" + isBind + "] with client id: [" + mClientId + "].");
	}

	private void updateLaunchInfo() {
		// Sends only when no request has gone out in this process and client id, IMEI and version
		// are all non-empty; otherwise it returns without effect.
		if (!hasUpdated && !(mClientId == null || mClientId.isEmpty() || mIMEI == null || mIMEI.isEmpty()
				|| mVersion == null || mVersion.isEmpty())) {
			Log.d(TAG, "mClientId: [" + mClientId + "] mIMEI:[" + mIMEI + "] mVersion: [" + mVersion + "].");
			AsyncHttpTask task = new AsyncHttpTask(TaskType.OPEN, new TaskCallback() {
				@Override
				public void processTaskResult(TaskResponse taskResponse) {
					// Any other result is ignored; hasUpdated is already true, so a failed request
					// is not repeated in this process.
					if ("ok".equals(taskResponse.getResult())) {
						Log.d(TAG, "Update launch info successfully.");
					}
				}

			});

			HashMap<String,String> params = new HashMap<String,String>();
			params.put(AsyncHttpTask.OPEN_PARAM_MSGID, mClientId);
			params.put(AsyncHttpTask.OPEN_PARAM_IMEI, mIMEI);
			params.put(AsyncHttpTask.OPEN_PARAM_VERSION, mVersion);
			task.execute(params);
			// Set as soon as the task is started, not when it succeeds.
			hasUpdated = true;
		}
	}

	/**
	 * Records that a bind happened and the client id it delivered, which loadPushInfo reads on
	 * later launches.
	 */
	private void storeLaunchInfo() {
		SharedPreferences sPref = getLaunchPreferences();
		SharedPreferences.Editor editor = sPref.edit();

		editor.putBoolean(PREF_IS_BIND, true);
		editor.putString(PREF_CLIENT_ID, mClientId);

		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	private SharedPreferences getLaunchPreferences() {
		// Shared by loadPushInfo and storeLaunchInfo so both read and write the same private
		// preferences file.
		return getSharedPreferences(LAUNCH_INFO_PREF_NAME, MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Example: with a start value of 3 the runnable runs at 1 s (3 to 2), 2 s (2 to 1) and 3
		// s, when it opens the login screen; with 1 it does so on its first run.
		delaySeconds = START_UP_DELAY_SECONDS;

		// count down once per second, then move on to the login screen
		timeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (delaySeconds > 1) {
					delaySeconds--;
					timeHandler.postDelayed(this, 1000);
				} else {
					// finish after startActivity drops the splash, and its onDestroy then
					// unregisters the push receiver.
					Intent intent = new Intent(StartUpActivity.this, LoginActivity.class);

					// pass client id to next activity
					intent.putExtra("client_id", mClientId);
					startActivity(intent);
					finish();
				}
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The count down starts again on the next resume.
		timeHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initPush; push events arriving after this no longer reach
		// this activity.
		unregisterReceiver(myPushMessageReceiver);
	}

	/**
	 * Every push action will trigger this MyPushMessageReceiver.
	 *
	 */
	public class MyPushMessageReceiver extends BroadcastReceiver {
		private static final String TAG = "MyPushMessageReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The forwarders put the original push action into the type extra, so dispatch uses it
			// instead of the intent action, which is always the forwarded RECEIVE action.
			String type = intent.getStringExtra("type");
			if ("com.sogou.pushservice.action.message.RECEIVE".equals(type)) {
				PushManager.clickPayload(StartUpActivity.this, intent.getStringExtra("app_id"),
						intent.getStringExtra("message_id"));
				Log.v(TAG, "-----------Get payload" + intent.getStringExtra("payload"));

			} else if ("com.sogou.pushservice.action.bind.RECEIVE".equals(type)) {
				// As an inner class the receiver writes the activity's own field, so the id
				// reaches updateLaunchInfo and the extra later passed to LoginActivity.
				mClientId = intent.getStringExtra(PUSH_SERVICE_CLIENT_ID);
				Log.d(TAG, "-----------Bind push service with client id: " + mClientId);
				// 绑定成功
				storeLaunchInfo();
				// Storing first keeps the id for later launches even when this request is skipped
				// because hasUpdated is set or IMEI or version is empty.
				updateLaunchInfo();

			} else if ("com.sogou.pushservice.action.message.CLICK".equals(type)) {

				Log.v(TAG, "-----------Notification clicked with title:" + intent.getStringExtra("title") + ",text:"
						+ intent.getStringExtra("text") + ",payload:" + intent.getStringExtra("payload") + ",url:"
						+ intent.getStringExtra("url"));

			} else if ("com.sogou.pushservice.action.pushstate.unconn".equals(type)) {
				Log.v(TAG, "-----------Connection lost with push service.");
			} else if ("com.sogou.pushservice.action.pushstate.conn".equals(type)) {
				Log.v(TAG, "-----------Connection established with push service.");
			}
		}
	}

	private void getVersionInfo() {
		// The callback runs from onPostExecute on the main thread once the request completes.
		AsyncHttpTask task = new AsyncHttpTask(TaskType.VERSION, new TaskCallback() {
			@Override
			public void processTaskResult(TaskResponse taskResponse) {
				if ("ok".equals(taskResponse.getResult())) {
					Log.d(TAG, "getVersionInfo successfully.");
					MyApp.getInstance().setLatestVersion(taskResponse.getVersionId());
					MyApp.getInstance().setUpdateFlag(taskResponse.getUpdateFlag());
					MyApp.getInstance().setApkUrl(taskResponse.getApkPath());
				} else {
					Log.d(TAG, "getVersionInfo failed.");
				}
			}
		});
		// VERSION takes no query parameters, but doInBackground reads params[0], so an empty map
		// is still passed.
		HashMap<String,String> params = new HashMap<String,String>();
		task.execute(params);
	}
}
