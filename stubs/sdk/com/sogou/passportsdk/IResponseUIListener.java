/*
 * Stand-in for the sign-in SDK's result listener.
 */
package com.sogou.passportsdk;

import org.json.JSONObject;

public interface IResponseUIListener {

    void onSuccess(JSONObject result);

    void onFail(int errorCode, String message);
}
