/*
 * Resets a phone account's password with a texted captcha. doReset reads the form and checks the
 * phone, password and captcha lengths. It then sends an asynchronous RESET request with the
 * encoded password and the client id received from the launching intent. On an "ok" result it
 * records the phone as the login id and opens the home screen. doGetCaptcha checks the phone,
 * sends a CAPTCHA request and locks the captcha button behind a once-per-second countdown that
 * onDestroy cancels.
 */
package com.evnerel.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evnerel.edu.task.AsyncHttpTask;
import com.evnerel.edu.task.TaskResponse;
import com.evnerel.tools.EncodeUtil;

import java.util.HashMap;

public class ResetPasswordActivity extends Activity {

	private static final String TAG = "ResetPasswordActivity";
	private TextView resetPhoneTV;
	private TextView resetPasswordTV;
	private TextView resetCaptchaTV;
	private Button   getCaptchaButton;

	/**
	 * Client id read once in onCreate and sent as msgid with the reset request.
	 */
	private String mClientId;
	/**
	 * Snapshots of the text views refreshed at each button press, because the validators read
	 * these fields rather than the views.
	 */
	private String resetPhone;
	private String resetPassword;
	private String resetCaptcha;
	private int CAPTCHA_DELAY_SECONDS = 90;
	private int captchaDelaySeconds;        // 获取验证码按钮倒计时剩余秒数
	/**
	 * Constructed on the main thread with the activity, so countdown ticks run on the UI thread.
	 */
	private final Handler timeHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);

		// Falls back to "" when the extras lack client_id, and that empty value is then sent as
		// msgid.
		mClientId = this.getIntent().getExtras().getString("client_id", "");


		resetPhoneTV = (TextView)findViewById(R.id.reset_phone);
		resetPasswordTV = (TextView)findViewById(R.id.reset_password);
		resetCaptchaTV = (TextView)findViewById(R.id.reset_captcha);
		getCaptchaButton = (Button)findViewById(R.id.get_captcha_button);
	}

	public void getBack(View view) {
		this.finish();
	}

	// 重置密码
	public void doReset(View v) {
		resetPhone = resetPhoneTV.getText().toString();
		resetPassword = resetPasswordTV.getText().toString();
		resetCaptcha = resetCaptchaTV.getText().toString();

		// The phone check runs first and short-circuits, so only one toast appears per attempt.
		if (!isResetInputValid()) {
			return;
		}

		// 对密码进行加密
		String base64PW = EncodeUtil.XXTEAEncode(resetPassword);

		// 提交一个异步处理
		AsyncHttpTask task = new AsyncHttpTask(
				AsyncHttpTask.TaskType.RESET,
				new AsyncHttpTask.TaskCallback() {

					@Override
					public void processTaskResult(TaskResponse tr) {
						// The constant comes first, so a null result counts as failure.
						if ("ok".equals(tr.getResult())) {
							Log.d(TAG, "Reset successfully.");

							// The phone becomes the app-wide id; finish() removes this screen so
							// Back from home does not return here.
							MyApp.getInstance().setId(resetPhone);
							MyApp.getInstance().setLoginType("phone");

							Intent intent = new Intent(ResetPasswordActivity.this, HomeActivity.class);
							startActivity(intent);
							finish();

						} else {
							Log.d(TAG, "Reset failed.");
							Toast.makeText(ResetPasswordActivity.this, "重置密码失败：" + tr.getReason(), Toast.LENGTH_LONG).show();
						}

					}
				}
			);

		HashMap<String, String> paramsMap = new HashMap<String, String>();
		// The account is identified by type "phone" plus id, unlike registration, which sends ph.
		paramsMap.put("type", "phone");
		paramsMap.put("id", resetPhone);
		paramsMap.put("pswd", base64PW);
		paramsMap.put("msgid", mClientId);
		paramsMap.put("vrf", resetCaptcha);

		task.execute(paramsMap);
	}

	// 获取验证码
	public void doGetCaptcha(View view) {
		resetPhone = resetPhoneTV.getText().toString();

		if (!isPhoneNumValid()) {
			return;
		}

		//开始倒计时 1.设置倒计时秒数 2.不可点击状态 3.背景色调整
		captchaDelaySeconds = CAPTCHA_DELAY_SECONDS;
		// The button stays locked for the whole countdown whether or not the captcha request
		// succeeds.
		getCaptchaButton.setClickable(false);
		getCaptchaButton.setBackgroundResource(R.drawable.register_button_pressed);

		// 提交一个异步处理，通过手机号获取验证码
		AsyncHttpTask task = new AsyncHttpTask(
				AsyncHttpTask.TaskType.CAPTCHA,
				new AsyncHttpTask.TaskCallback() {

					@Override
					public void processTaskResult(TaskResponse tr) {
						if ("ok".equals(tr.getResult())) {
							Log.d(TAG, "Get captcha successfully.");

						} else {
							Log.d(TAG, "Get captcha failed.");
							Toast.makeText(ResetPasswordActivity.this, "获取验证码失败：" + tr.getReason(), Toast.LENGTH_LONG).show();
						}

					}
				}
			);


		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ph", resetPhone);

		task.execute(paramsMap);
		
		// 需要一个单独的线程或者通过UI线程起一个handle，用于每个1秒，记录剩余的时间
		timeHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Starting at 90, each tick decrements and shows the value ("89秒" down to "1秒").
				// The tick that finds 1 restores the text, background and clickability, about 90
				// seconds in.
				if (captchaDelaySeconds > 1) {
					--captchaDelaySeconds;
					getCaptchaButton.setText(captchaDelaySeconds + "秒");
					timeHandler.postDelayed(this, 1000);

				} else {
					getCaptchaButton.setText(R.string.get_captcha);
					getCaptchaButton.setBackgroundResource(R.drawable.register_button);
					getCaptchaButton.setClickable(true);
				}

			}
		}, 1000);
	}

	private boolean isResetInputValid() {
		if (!isPhoneNumValid()) {
			return false;
		}

		//密码小于6位，弹出toast提示。
		if (resetPassword.isEmpty() || resetPassword.length() < 6) {
			Toast.makeText(this, R.string.password_toast, Toast.LENGTH_SHORT).show();
			return false;
		}

		// The captcha must be exactly 4 characters long.
		if (resetCaptcha.length() != 4) {
			Toast.makeText(this, R.string.captcha_toast, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private boolean isPhoneNumValid() {
		//手机号小于11位，1.弹出toast提示	2.跳出当前步骤
		if (!resetPhone.isEmpty() && resetPhone.length() >= 11)	{
			return true;
		} else {
			Toast.makeText(this, R.string.phone_num_toast, Toast.LENGTH_SHORT).show();
			return false;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The captcha countdown ends with the screen.
		timeHandler.removeCallbacksAndMessages(null);
	}

}
