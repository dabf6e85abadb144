/*
 * Stand-in for the WeChat SDK's response: the error code, 0 on success.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public int errCode;
}
