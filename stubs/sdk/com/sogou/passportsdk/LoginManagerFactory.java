/*
 * Stand-in for the sign-in SDK's factory (the sign-in service is not rebuilt here). QQ login
 * succeeds at once with a user id that it keeps for QQ on this install; WeChat login goes through
 * WeiXinLoginManager and the app's WXEntryActivity.
 */
package com.sogou.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sogou.passportsdk.entity.UserEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class LoginManagerFactory {

    public enum ProviderType {
        QQ,
        WEIXIN
    }

    private static final String PREF_NAME = "passport_stand_in";

    private final Context mContext;

    private LoginManagerFactory(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LoginManagerFactory getInstance(Context context) {
        return new LoginManagerFactory(context);
    }

    public ILoginManager createLoginManager(Context context, UserEntity userEntity, ProviderType type) {
        if (type == ProviderType.WEIXIN) {
            return WeiXinLoginManager.create(context);
        }
        return new ILoginManager() {
            @Override
            public void login(Activity activity, IResponseUIListener listener, boolean showLoading) {
                listener.onSuccess(userResult(mContext, ProviderType.QQ));
            }
        };
    }

    /**
     * The answer of a successful login: the user id kept for the provider on this install.
     */
    static JSONObject userResult(Context context, ProviderType type) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String key = type.name() + "_userid";
        String userId = prefs.getString(key, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString(key, userId).commit();
        }
        try {
            return new JSONObject().put("userid", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
