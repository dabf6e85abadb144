/*
 * Stand-in for the sign-in SDK's WeChat login manager. login keeps the listener and starts the
 * app's <package>.wxapi.WXEntryActivity, which asks the WeChat stand-in (LocalWXAPI) for
 * authorisation; callback answers the listener: code 0 succeeds with the user id kept for WeChat
 * on this install, any other code fails.
 */
package com.sogou.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

public class WeiXinLoginManager implements ILoginManager {

    public static IResponseUIListener sIResponseUIListener;

    private static WeiXinLoginManager sInstance;

    private final Context mContext;
    private final IWXAPI mIwxapi;

    private WeiXinLoginManager(Context context) {
        mContext = context.getApplicationContext();
        mIwxapi = new LocalWXAPI(mContext);
    }

    static WeiXinLoginManager create(Context context) {
        sInstance = new WeiXinLoginManager(context);
        return sInstance;
    }

    public static ILoginManager getInstance() {
        return sInstance;
    }

    public IWXAPI getIwxapi() {
        return mIwxapi;
    }

    @Override
    public void login(Activity activity, IResponseUIListener listener, boolean showLoading) {
        sIResponseUIListener = listener;
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + ".wxapi.WXEntryActivity");
        intent.putExtra("isLogin", true);
        activity.startActivity(intent);
    }

    public void callback(int errCode, Bundle extras) {
        if (errCode == 0) {
            sIResponseUIListener.onSuccess(LoginManagerFactory.userResult(mContext,
                    LoginManagerFactory.ProviderType.WEIXIN));
        } else {
            sIResponseUIListener.onFail(errCode, "微信授权失败：" + errCode);
        }
    }
}
