/*
 * Runs the login screen: phone and password login plus two third-party sign-ins through a passport
 * SDK, each ending in an AsyncHttpTask LOGIN request. When the result is "ok", the user id and
 * login type go into the MyApp singleton, the field values are saved or blanked in private
 * preferences, and HomeActivity starts. onCreate checks for an update, reads the client id from
 * the launching intent, wires the buttons and loads any saved credentials. If a login was
 * remembered and no update is needed, it logs in with them at once. mClientId goes out as msgid in
 * every request and is passed on to password reset.
 */
package com.evnerel.edu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evnerel.edu.task.AsyncHttpTask;
import com.evnerel.edu.task.TaskResponse;
import com.evnerel.tools.EncodeUtil;
import com.evnerel.tools.OneClickListener;
import com.evnerel.update.UpdateManager;
import com.sogou.passportsdk.ILoginManager;
import com.sogou.passportsdk.IResponseUIListener;
import com.sogou.passportsdk.LoginManagerFactory;
import com.sogou.passportsdk.entity.UserEntity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";

    /**
     * Keys in the preferences file named after this class.
     */
    private static final String PREF_REMEMBER_ME = "pref_remember_me";
    private static final String PREF_LOGIN_PHONE = "pref_login_phone";
    private static final String PREF_LOGIN_PASSWORD = "pref_login_password";
    /**
     * Also used as the intent extra key, both read here and forwarded to password reset.
     */
    private static final String PREF_CLIENT_ID = "client_id";

    private static final String PASSPORT_CLIENT_ID = "YOUR_PASSPORT_CLIENT_ID"; // sogou Passport client_id
    private static final String PASSPORT_CLIENT_SECRET = "YOUR_PASSPORT_CLIENT_SECRET";

    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID" ;

    /**
     * storeLoginInfo reads this to decide whether the field values are written or blanked.
     */
    private static boolean willRememberMe = true;    // a global flag, if the next time it will remember the login info
    /**
     * Static, so it keeps its value across instances in the process; onCreate reloads it from
     * preferences through loadLoginInfo.
     */
    private static boolean rememberedMe = false;      // store in a shared preference, if it will Auto login.

    /**
     * Hold the field text as read by loadLoginInfo or login(); storeLoginInfo saves these, and
     * after a phone login the number becomes the global id.
     */
    private String loginPhoneNum;
    private String loginPassword;
    private TextView loginPhoneTV = null;
    private TextView loginPasswordTV = null;

    /**
     * Null if the launching intent has no such extra, in which case msgid is put into the request
     * as null.
     */
    private String mClientId;

    private LoginManagerFactory loginManagerFactory;
    /**
     * Replaced on each third-party attempt.
     */
    private ILoginManager iLoginManager;

    private UpdateManager mUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "on create");
        setContentView(R.layout.login);

        loginPhoneTV = (TextView) findViewById(R.id.login_phone);
        loginPasswordTV = (TextView) findViewById(R.id.login_password);

        loginManagerFactory = LoginManagerFactory.getInstance(LoginActivity.this);
        mUpdateManager = new UpdateManager(LoginActivity.this);
        // The update check runs first because its result gates auto-login below.
        boolean needUpdate = mUpdateManager.checkUpdateInfo();
        getClientId();
        setClickListener();
        // Must run after the view lookups because it fills both fields, and login() reads the
        // fields, not the preferences.
        loadLoginInfo();

        // Auto-login goes through login(), so the restored values are validated again.
        if (rememberedMe && !needUpdate)
            login();    // auto login with the remembered login info
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "on Resume");
    }

    private void getClientId() {
        mClientId = getIntent().getStringExtra(PREF_CLIENT_ID);
    }

    /**
     * Starts a passport login with the QQ provider type. On success the "userid" field is passed
     * to thirdPartyLogin as type "qq"; if the field is missing or cannot be read, an empty string
     * is passed. On failure the method only logs and shows a toast.
     */
    public void doQQLogin(View view){

        UserEntity userEntity = new UserEntity();
        userEntity.setClientId(PASSPORT_CLIENT_ID);
        userEntity.setClientSecret(PASSPORT_CLIENT_SECRET);    //设置client_id和client_secret
        iLoginManager = loginManagerFactory.createLoginManager(LoginActivity.this, userEntity, LoginManagerFactory.ProviderType.QQ);
        iLoginManager.login(LoginActivity.this, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "QQ Login response:" + jsonObject);
                String userId = "";
                if (jsonObject.has("userid"))
                    try {
                        userId = jsonObject.getString("userid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                thirdPartyLogin("qq", userId);
            }

            @Override
            public void onFail(int i, String s) {
                Log.d(TAG, "QQ Login failed response,i:[ " + i + " ] s:["+s+"]");
                Toast.makeText(LoginActivity.this, "QQ登录失败", Toast.LENGTH_LONG).show();
            }
        }, true);
    }

    /**
     * Same flow as doQQLogin, but it also sets the mobile app id and sends type "weixin".
     */
    public void doWechatLogin(View view){

        UserEntity userEntity = new UserEntity();
        userEntity.setClientId(PASSPORT_CLIENT_ID);
        userEntity.setClientSecret(PASSPORT_CLIENT_SECRET);    //设置client_id和client_secret
        userEntity.setWeChatMobileAppId(WECHAT_APP_ID);  // android用的appid
        iLoginManager = loginManagerFactory.createLoginManager(LoginActivity.this, userEntity, LoginManagerFactory.ProviderType.WEIXIN);
        iLoginManager.login(LoginActivity.this, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, "Wechat Login response:" + jsonObject);
                String userId = "";
                if (jsonObject.has("userid"))
                    try {
                        userId = jsonObject.getString("userid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                thirdPartyLogin("weixin", userId);
            }

            @Override
            public void onFail(int i, String s) {
                Log.d(TAG, "Wechat Login failed response,i:[ " + i + " ] s:["+s+"]");
                Toast.makeText(LoginActivity.this, "微信登录失败", Toast.LENGTH_LONG).show();
            }
        }, true);
    }

    /**
     * Posts type, provider user id and msgid, with no password. On "ok", storeLoginInfo saves
     * whatever loginPhoneNum and loginPassword hold, which come from loadLoginInfo or an earlier
     * login() call, not from this sign-in. Any other result shows the server's reason in a toast.
     */
    private void thirdPartyLogin(final String type, final String userId) {
        AsyncHttpTask task = new AsyncHttpTask(AsyncHttpTask.TaskType.LOGIN, new AsyncHttpTask.TaskCallback() {
            @Override
            public void processTaskResult(TaskResponse taskResponse) {
                if ("ok".equals(taskResponse.getResult())) {
                    Log.d(TAG, "Login successfully.");

                    storeLoginInfo();
                    MyApp.getInstance().setId(userId);
                    MyApp.getInstance().setLoginType(type);

                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    Log.d(TAG, "Login failed.");
                    Toast.makeText(LoginActivity.this, "登录失败：" + taskResponse.getReason(), Toast.LENGTH_LONG).show();
                }
            }
        });

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("id", userId);
        params.put("msgid", mClientId);
        task.execute(params);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadLoginInfo() {
        SharedPreferences pref = getLoginPreferences();
        // Missing keys give false and empty strings, so a first run shows empty fields and does
        // not log in automatically.
        rememberedMe = pref.getBoolean(PREF_REMEMBER_ME, false);
        loginPhoneNum = pref.getString(PREF_LOGIN_PHONE, "");
        loginPassword = pref.getString(PREF_LOGIN_PASSWORD, "");

        loginPhoneTV.setText(loginPhoneNum);
        loginPasswordTV.setText(loginPassword);
    }

    private void setClickListener() {
        Button loginButton = (Button) findViewById(R.id.login_button);
        // Each button calls its handler through OneClickListener.oneClick rather than onClick.
        loginButton.setOnClickListener(new OneClickListener() {
            @Override
            public void oneClick(View view) {
                login();
            }
        });

        Button regButton = (Button) findViewById(R.id.register_button);
        regButton.setOnClickListener(new OneClickListener() {
            @Override
            public void oneClick(View view) {
                beginRegister();
            }
        });

        View forgetPassword = findViewById(R.id.forget_password);
        forgetPassword.setOnClickListener(new OneClickListener() {
            @Override
            public void oneClick(View view) {
                beginResetPassword();
            }
        });
    }


    /**
     * Reads both fields, checks them, encodes the password with EncodeUtil.XXTEAEncode, then posts
     * type "phone", the number as id, the encoded password and msgid. On "ok" the number becomes
     * the global id with login type "phone".
     */
    public void login() {

        loginPhoneNum = loginPhoneTV.getText().toString();
        loginPassword = loginPasswordTV.getText().toString();
        if (!isInputValid())
            return;

        // encode password with XXTEA.
        String base64PW = EncodeUtil.XXTEAEncode(loginPassword);

        AsyncHttpTask task = new AsyncHttpTask(AsyncHttpTask.TaskType.LOGIN, new AsyncHttpTask.TaskCallback() {
            @Override
            public void processTaskResult(TaskResponse taskResponse) {
                if ("ok".equals(taskResponse.getResult())) {
                    Log.d(TAG, "Login successfully.");
                    storeLoginInfo();
                    MyApp.getInstance().setId(loginPhoneNum);
                    MyApp.getInstance().setLoginType("phone");
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    Log.d(TAG, "Login failed.");
                    Toast.makeText(LoginActivity.this, "登录失败：" + taskResponse.getReason(), Toast.LENGTH_LONG).show();
                }
            }
        });

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "phone");
        params.put("id", loginPhoneNum);
        params.put("pswd", base64PW);
        params.put("msgid", mClientId);
        task.execute(params);
    }

    /**
     * The phone number needs at least 11 characters and the password at least 6. The phone is
     * checked first, so when both fail only its toast shows; for example a 10-digit number gets
     * the phone toast whatever the password.
     */
    private boolean isInputValid() {
        if (!loginPhoneNum.isEmpty() && loginPhoneNum.length() >= 11) {

            if (!loginPassword.isEmpty() && loginPassword.length() >= 6)
                return true;
            else {
                Toast.makeText(this, R.string.password_toast, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(this, R.string.phone_num_toast, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public void beginRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void beginResetPassword() {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        // Passes the client id on under the same key this activity read it from.
        intent.putExtra(PREF_CLIENT_ID, mClientId);
        startActivity(intent);
    }


    /**
     * The write is queued with apply. With willRememberMe set, the remember flag and both field
     * values are stored; otherwise the flag is cleared and both strings are blanked.
     */
    private void storeLoginInfo() {
        SharedPreferences prefs = getLoginPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (willRememberMe) {
            editor.putBoolean(PREF_REMEMBER_ME, true);
            editor.putString(PREF_LOGIN_PHONE, loginPhoneNum);
            editor.putString(PREF_LOGIN_PASSWORD, loginPassword);
        } else {
            editor.putBoolean(PREF_REMEMBER_ME, false);
            editor.putString(PREF_LOGIN_PHONE, "");
            editor.putString(PREF_LOGIN_PASSWORD, "");
        }
        editor.apply();
    }

    private SharedPreferences getLoginPreferences() {
        // Private file named after this class, shared by loadLoginInfo and storeLoginInfo.
        return getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

}
