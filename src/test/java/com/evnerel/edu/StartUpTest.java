package com.evnerel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends HostedAppTestBase {

    /** The start job, run as the README's start command runs it: it prints the screen reached. */
    @Test
    public void launcherBindsPushSendsLaunchInfoAndOpensLogin() {
        Activity start = host.launch();
        assertTrue(start instanceof StartUpActivity);
        host.runServices();

        String open = host.request("/open");
        String clientId = start.getSharedPreferences("launch_info_pref", 0).getString("client_id", "");
        // The non-empty check stops `msgid=` followed by an empty id from passing.
        assertTrue(open, open.contains("msgid=" + clientId) && !clientId.isEmpty());
        assertTrue(open, open.contains("imei=" + AppHost.IMEI) && open.contains("ver=0.3.1"));
        host.request("/latestVersion");
        host.await(() -> "0".equals(MyApp.getInstance().getUpdateFlag()) && "0.3.1".equals(MyApp.getInstance().getLatestVersion()));

        // A second of clock time lets the start screen move on to login and finish.
        host.advance(1000);
        Activity login = host.next();
        assertTrue(login instanceof LoginActivity);
        assertEquals(clientId, login.getIntent().getStringExtra("client_id"));
        assertTrue(start.isFinishing());
        System.out.println(AppHost.describe(login));
    }

    @Test
    public void pushMessageReachesTheStartScreen() {
        Activity start = host.launch();
        // Clearing the log first means only lines caused by this message can match.
        ShadowLog.clear();
        Intent message = new Intent("com.sogou.pushservice.action.message.RECEIVE");
        message.setPackage(start.getPackageName());
        message.putExtra("app_id", "app-1").putExtra("message_id", "m-7").putExtra("payload", "hello");
        start.startService(message);
        host.runServices();

        boolean clicked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            clicked |= item.msg.contains("clickPayload app_id=app-1 message_id=m-7");
        }
        assertTrue("the receiver reported the message", clicked);
    }
}
