/*
 * Stand-in for the sign-in SDK's app credentials holder.
 */
package com.sogou.passportsdk.entity;

public class UserEntity {

    private String mClientId;
    private String mClientSecret;
    private String mWeChatMobileAppId;

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    public void setWeChatMobileAppId(String appId) {
        mWeChatMobileAppId = appId;
    }
}
