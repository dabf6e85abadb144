/*
 * Registers a new account by phone number. doRegister reads the form and checks the phone,
 * password and captcha lengths, then the optional inviter. It then sends an asynchronous REG
 * request with the encoded password and, on an "ok" result, records the phone as the app's login
 * id and opens the home screen. doGetCaptcha checks the phone on its own, sends a CAPTCHA request
 * and locks the captcha button behind a once-per-second countdown that onDestroy cancels.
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

public class RegisterActivity extends Activity {

	private static final String TAG = "RegisterActivity";

	private TextView regPhoneTV;
	private TextView regPasswordTV;
	private TextView regCaptchaTV;
	private Button   getCaptchaButton;
	private TextView inviterPhoneTV;

	/**
	 * Snapshots of the text views taken at each button press; the validators read these fields
	 * rather than the views, so each handler refreshes them first.
	 */
	private String regPhone;
	private String regPassword;
	private String regCaptcha;
	private String inviterPhone;

	/**
	 * Countdown length, copied into captchaDelaySeconds on every captcha request.
	 */
	private int CAPTCHA_DELAY_SECONDS = 90;
	private int captchaDelaySeconds;        // 获取验证码按钮倒计时剩余秒数
	/**
	 * Built while the activity is constructed on the main thread, so its runnables run on the UI
	 * thread and may touch the button directly.
	 */
	private final Handler timeHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		regPhoneTV = (TextView)findViewById(R.id.reg_phone);
		regPasswordTV = (TextView)findViewById(R.id.reg_password);
		regCaptchaTV = (TextView)findViewById(R.id.reg_captcha);
		getCaptchaButton = (Button)findViewById(R.id.get_captcha_button);
		inviterPhoneTV = (TextView)findViewById(R.id.inviter_phone);
	}

	public void getBack(View view) {
		this.finish();
	}

	public void doRegister(View view) {
		regPhone = regPhoneTV.getText().toString();
		regPassword = regPasswordTV.getText().toString();
		regCaptcha = regCaptchaTV.getText().toString();
		inviterPhone = inviterPhoneTV.getText().toString();

		// The checks short-circuit, so only the first failing check shows a toast, and the inviter
		// is checked only after the other fields pass.
		if (!isRegInputValid() || !isInviterInputValid()) {
			return;
		}

		// Only the encoded form goes into the request; the plain text stays in regPassword.
		final String base64PW = EncodeUtil.XXTEAEncode(regPassword);

		// 提交一个异步处理
		AsyncHttpTask task = new AsyncHttpTask(
				AsyncHttpTask.TaskType.REG,
				new AsyncHttpTask.TaskCallback() {

					@Override
					public void processTaskResult(TaskResponse tr) {
						// The constant comes first, so a null result takes the failure branch
						// instead of throwing.
						if ("ok".equals(tr.getResult())) {
							Log.d(TAG, "Register successfully.");

							// The phone becomes the app-wide id before HomeActivity starts;
							// finish() takes the register screen off the back stack.
							MyApp.getInstance().setId(regPhone);
							MyApp.getInstance().setLoginType("phone");

							Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
							startActivity(intent);
							finish();

						} else {
							Log.d(TAG, "Register failed.");
							Toast.makeText(RegisterActivity.this, "注册失败：" + tr.getReason(), Toast.LENGTH_LONG).show();
						}

					}
				}
				);


		// An empty inviter field is still sent, as an empty value under inviter_ph.
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ph", regPhone);
		paramsMap.put("pswd", base64PW);
		paramsMap.put("vrf", regCaptcha);
		paramsMap.put("inviter_ph", inviterPhone);

		task.execute(paramsMap);


	}

	private boolean isRegInputValid() {
		if (!isPhoneNumValid()) {
			return false;
		}

		//密码小于6位，弹出toast提示。
		if (regPassword.isEmpty() || regPassword.length() < 6) {
			Toast.makeText(this, R.string.password_toast, Toast.LENGTH_SHORT).show();
			return false;
		}

		// The captcha must be exactly 4 characters, so both "123" and "12345" fail.
		if (regCaptcha.length() != 4) {
			Toast.makeText(this, R.string.captcha_toast, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private boolean isInviterInputValid() {
		// The inviter is optional: empty passes, otherwise it needs at least 11 characters, and no
		// upper bound is checked.
		if (!inviterPhone.isEmpty() && inviterPhone.length() < 11) {
			Toast.makeText(this, R.string.inviter_num_toast, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	private boolean isPhoneNumValid() {
		//手机号小于11位，1.弹出toast提示	2.跳出注册步骤
		if (!regPhone.isEmpty() && regPhone.length() >= 11)	{
			return true;
		} else {
			Toast.makeText(this, R.string.phone_num_toast, Toast.LENGTH_SHORT).show();
			return false;
		}

	}

	public void doGetCaptcha(View view) {
		regPhone = regPhoneTV.getText().toString();

		if (!isPhoneNumValid()) {
			return;
		}

		//开始倒计时 1.设置倒计时秒数 2.不可点击状态 3.背景色调整
		captchaDelaySeconds = CAPTCHA_DELAY_SECONDS;
		// The button is locked before the request is sent and stays locked for the whole
		// countdown, even if the request fails.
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
						Toast.makeText(RegisterActivity.this, "获取验证码失败：" + tr.getReason(), Toast.LENGTH_LONG).show();
					}

				}
			}
		);


		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ph", regPhone);

		task.execute(paramsMap);

		
		// 需要一个单独的线程或者通过UI线程起一个handle，用于每个1秒，记录剩余的时间
		timeHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Trace from 90: the first tick shows "89秒", and the tick that finds 2 shows "1秒".
				// The next tick finds 1 and restores the button, about 90 seconds after the press.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The captcha countdown ends with the screen.
		timeHandler.removeCallbacksAndMessages(null);
	}

}
