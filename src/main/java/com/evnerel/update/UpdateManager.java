/*
 * Offers an app update using the version flag and URL held by MyApp. checkUpdateInfo shows a
 * dialog only when the update flag is "1" and the latest version differs from the running one; the
 * dialog's positive button starts downloadApk. The download runs on an AsyncTask through the
 * shared HTTP client and streams the body into a fixed file under external storage. Meanwhile a
 * non-cancelable progress dialog shows the percentage. On success the file is opened with an
 * ACTION_VIEW intent using the APK MIME type.
 */
package com.evnerel.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evnerel.edu.MyApp;
import com.evnerel.tools.CustomHttpClient;
import com.evnerel.tools.FileUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compares the version that StartUpActivity got from the server with the running one, and offers
 * to download and install the new one.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static final String APK_NAME = "edu_update.apk";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Both dialogs are built on this context, so it must be one that can show dialogs, such as an
     * activity.
     */
    private final Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * Asks the user to update when the server flags an upgrade to another version.
     *
     * @return true when it asked
     */
    public boolean checkUpdateInfo() {
        MyApp app = MyApp.getInstance();
        String latestVersion = app.getLatestVersion();
        // No prompt appears when the flag is not exactly "1", the latest version is null, or it
        // equals the current one. Any other version string prompts, an older one included.
        if (!"1".equals(app.getUpdateFlag()) || latestVersion == null
                || latestVersion.equals(app.getCurVersion())) {
            return false;
        }
        new AlertDialog.Builder(mContext)
                .setTitle("软件更新")
                .setMessage("发现新版本 " + latestVersion + "，是否更新？")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The APK URL is read from MyApp at click time, not when the dialog was
                        // built.
                        downloadApk(MyApp.getInstance().getApkUrl());
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
        return true;
    }

    private void downloadApk(String apkUrl) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("正在下载新版本");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be cancelled, so the user waits for the download to end; onPostExecute
        // dismisses it on both outcomes.
        progressDialog.setCancelable(false);
        progressDialog.show();

        new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... urls) {
                // The name is fixed, so each download overwrites the previous APK.
                File apkFile = new File(FileUtil.CURRENT_PATH, APK_NAME);
                apkFile.getParentFile().mkdirs();
                try {
                    HttpResponse response = CustomHttpClient.getHttpClient().execute(new HttpGet(urls[0]));
                    HttpEntity entity = response.getEntity();
                    // A status other than 200, or a missing body, returns null, which
                    // onPostExecute reports with the failure toast.
                    if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                        return null;
                    }
                    long total = entity.getContentLength();
                    try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(apkFile)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            done += count;
                            // The content length is -1 when the server sends none, and then no
                            // progress is published. For example, 4096 of 8192 bytes publishes 50.
                            if (total > 0) {
                                publishProgress((int) (done * 100 / total));
                            }
                        }
                    }
                    return apkFile;
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "Download failed: " + urls[0], e);
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the main thread, where the dialog may be updated.
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(File apkFile) {
                progressDialog.dismiss();
                if (apkFile == null) {
                    Toast.makeText(mContext, "下载新版本失败", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
                // NEW_TASK lets the install screen start even when mContext is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }.execute(apkUrl);
    }
}
