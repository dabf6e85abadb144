/*
 * Keeps process-wide state in the Application subclass: the signed-in user's id and login type, a
 * result string, server scheme and authority from manifest meta-data, and version and update
 * fields. onCreate puts the instance in a static field that getInstance returns, so getInstance
 * yields null until the application has been created. Apart from the server info and result, every
 * field stays null until its setter runs.
 */
package com.evnerel.edu;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * store the global variables, like user id, etc.
 */
public class MyApp extends Application {

    /**
     * LoginActivity sets this to the phone number or the provider user id, together with
     * mLoginType.
     */
    private String mId;
    private String mLoginType;
    private String result;
    private String mServerScheme;
    private String mServerAuthority;

    private String updateFlag;
    private String apkUrl;  // new version url, e.g. "http://192.168.1.1/1.apk"
    private String curVersion;  // current version, e.g. "0.3.1"
    private String latestVersion;   // the latest version, e.g. "0.3.2"
    private String updateCheckFlag;

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getLoginType() {
        return mLoginType;
    }

    public void setLoginType(String mLoginType) {
        this.mLoginType = mLoginType;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is assigned before anything else, so getInstance works from here on.
        instance = this;
        initServerInfo();


        // Starts as an empty string rather than null.
        result = "";
    }

    public String getServerScheme() {
        return mServerScheme;
    }

    public String getServerAuthority() {
        return mServerAuthority;
    }

    /**
     * Reads edu_server_scheme and edu_server_authority from the application's manifest meta-data;
     * when a key is absent it falls back to "http" and a built-in default host.
     */
    private void initServerInfo() {
        ApplicationInfo appInfo = null;

        try {
            appInfo = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mServerScheme = appInfo.metaData.getString("edu_server_scheme", "http");
        mServerAuthority = appInfo.metaData.getString("edu_server_authority", "10.16.131.59");
    }

    public String getCurVersion() {
        return curVersion;
    }

    public void setCurVersion(String curVersion) {
        this.curVersion = curVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getUpdateCheckFlag() {
        return updateCheckFlag;
    }

    public void setUpdateCheckFlag(String updateCheckFlag) {
        this.updateCheckFlag = updateCheckFlag;
    }
}
