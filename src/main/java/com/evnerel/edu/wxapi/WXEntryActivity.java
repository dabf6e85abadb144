/*
 * Runs the WeChat SDK login round trip. When launched with the boolean extra isLogin, it takes the
 * IWXAPI from the WeiXinLoginManager singleton and sends a SendAuth authorization request. The
 * SDK's answer arrives in onResp, which passes the error code and the current intent's extras to
 * loginManager.callback and then finishes. onResume and onResp share the isLogin and hasResumed
 * flags, so a second resume with no answer is reported as a cancel to the static listener. Without
 * isLogin no request is sent and onResp does nothing.
 */
package com.evnerel.edu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sogou.passportsdk.WeiXinLoginManager;
import com.sogou.passportsdk.log.LogManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信登录回调的 Activity，实现 IWXAPIEventHandler 接口
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = WXEntryActivity.class.getSimpleName();
    private IWXAPI iwxapi;
    private WeiXinLoginManager loginManager;
    private boolean isLogin,hasResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginInit();
    }

    /**
     * 登录：发起微信授权请求
     */
    private void loginInit() {
        // The extra defaults to false, so a launch that lacks it skips the whole login path.
        isLogin = getIntent().getBooleanExtra("isLogin", false);
        if (isLogin) {
            loginManager = (WeiXinLoginManager) WeiXinLoginManager.getInstance();
            // Cleared here so that the first onResume after creation only arms the flag and does
            // not count as a cancel.
            hasResumed = false;
            iwxapi = loginManager.getIwxapi();
            if (iwxapi != null) {
                // The launch intent goes to the SDK before the request is sent, so any response it
                // already carries is dispatched to this handler.
                iwxapi.handleIntent(getIntent(), this);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_timeline";
                req.state = "sogou_sdk";
                iwxapi.sendReq(req);
            }
        }
    }

    /**
     * 第二次回到此页面而没有收到回调时，视为用户取消授权
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isLogin) {
            // hasResumed is set at the end of every onResume, so reaching here means a second resume
            // with no onResp finishing the activity, which is reported as a cancel with code -2.
            if (hasResumed) {
                hasResumed = false;
                WeiXinLoginManager.sIResponseUIListener.onFail(-2, "用户取消3");
                LogManager.getInstance(this).addProduct(TAG, "login_weixin_sso_cancel");
                finish();
            }
            hasResumed = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes onResp's getIntent().getExtras() read the extras of
        // the newest intent, not the launch one.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {

        if (isLogin) {
            // The raw SDK error code is forwarded unchanged; the manager decides what counts as
            // success or failure.
            loginManager.callback(resp.errCode, getIntent().getExtras());
            finish();
        }

    }

}
