/*
 * Stand-in for the WeChat app (not rebuilt here). An authorisation request is granted at once:
 * it answers as the app would, by starting the app's WXEntryActivity again (single top) with the
 * response in its extras. handleIntent turns such extras into a response for the handler and
 * passes over an intent without them.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class LocalWXAPI implements IWXAPI {

    private static final String EXTRA_ERR_CODE = "wx_resp_err_code";
    private static final String EXTRA_CODE = "wx_resp_code";
    private static final String EXTRA_STATE = "wx_resp_state";

    private final Context mContext;

    public LocalWXAPI(Context context) {
        mContext = context;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        BaseResp resp = new BaseResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        handler.onResp(resp);
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!(req instanceof SendAuth.Req)) {
            return false;
        }
        Intent answer = new Intent();
        answer.setClassName(mContext, mContext.getPackageName() + ".wxapi.WXEntryActivity");
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        answer.putExtra(EXTRA_ERR_CODE, 0);
        answer.putExtra(EXTRA_CODE, UUID.randomUUID().toString());
        answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
        mContext.startActivity(answer);
        return true;
    }
}
