/*
 * Stand-in for the sign-in SDK's login manager type.
 */
package com.sogou.passportsdk;

import android.app.Activity;

public interface ILoginManager {

    void login(Activity activity, IResponseUIListener listener, boolean showLoading);
}
