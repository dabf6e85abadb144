/*
 * Drives the login, register and reset-password screens, the qq and weixin logins and the update
 * prompt against the stub server. Helpers fill fields, click, and wait for the server to hold a
 * captcha for the fixed phone, so the test can type the real code. Each test then checks the next
 * activity started, the latest toast, or the requests the server recorded. Two tests replace the
 * stub server, one with a plain HTML page on its port and one with a server that offers a newer
 * version and an APK.
 */
package com.evnerel.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.evnerel.edu.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends HostedAppTestBase {

    /**
     * Eleven digits, so it passes the phone-length rule that the first test breaks with ten.
     */
    private static final String PHONE = "13800138000";

    private LoginActivity loginScreen() {
        // The client_id extra "cid-1" comes back as msgid in the login request checked after a
        // password reset.
        return host.start(new Intent(host.app, LoginActivity.class).putExtra("client_id", "cid-1"));
    }

    /**
     * The phone field id is a parameter because the register and reset screens use different ones.
     * The test waits until the server holds a captcha for PHONE and returns it to be typed.
     */
    private String requestCaptcha(Activity screen, int phoneId) {
        AppHost.type(screen, phoneId, PHONE);
        AppHost.click(screen, R.id.get_captcha_button);
        host.await(() -> server.captchaFor(PHONE) != null);
        return server.captchaFor(PHONE);
    }

    /**
     * Registers PHONE with a real captcha and checks that home opens and the register screen
     * finishes.
     */
    private void register(String password) {
        RegisterActivity register = host.start(new Intent(host.app, RegisterActivity.class));
        AppHost.type(register, R.id.reg_password, password);
        AppHost.type(register, R.id.reg_captcha, requestCaptcha(register, R.id.reg_phone));
        AppHost.clickText(register, "注册");
        assertTrue(host.next() instanceof HomeActivity);
        assertTrue(register.isFinishing());
    }

    /**
     * Only fills the fields and clicks; each caller checks the outcome itself, by toast or by the
     * next activity.
     */
    private void login(LoginActivity login, String password) {
        AppHost.type(login, R.id.login_phone, PHONE);
        AppHost.type(login, R.id.login_password, password);
        AppHost.click(login, R.id.login_button);
    }

    private void awaitToast(String text) {
        // equals is called on the expected text, so a null latest toast simply keeps the wait
        // going.
        host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void inputRulesStopTheRequestWithTheirToast() throws Exception {
        LoginActivity login = loginScreen();
        // Ten digits, one short of the phone rule.
        AppHost.type(login, R.id.login_phone, "1380013800");
        AppHost.type(login, R.id.login_password, "secret1");
        AppHost.click(login, R.id.login_button);
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        AppHost.type(login, R.id.login_phone, PHONE);
        AppHost.type(login, R.id.login_password, "12345");
        // login() is called on the activity itself here, so the five-character password rule must
        // be applied inside that method.
        login.login();
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());

        RegisterActivity register = host.start(new Intent(host.app, RegisterActivity.class));
        AppHost.type(register, R.id.reg_phone, PHONE);
        AppHost.type(register, R.id.reg_password, "secret1");
        // Three digits, one short of the four the captcha rule asks for.
        AppHost.type(register, R.id.reg_captcha, "123");
        AppHost.clickText(register, "注册");
        assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
        AppHost.type(register, R.id.reg_captcha, "1234");
        // An inviter phone is optional, but a five-digit one is refused.
        AppHost.type(register, R.id.inviter_phone, "12345");
        AppHost.clickText(register, "注册");
        assertEquals("邀请人手机号不能少于11位", ShadowToast.getTextOfLatestToast());
        // With the phone emptied, asking for a captcha stops at the phone rule.
        AppHost.type(register, R.id.reg_phone, "");
        AppHost.click(register, R.id.get_captcha_button);
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());

        host.advance(1000);
        // A second later the server has logged nothing: none of the refused inputs reached it.
        assertTrue(server.requestLog().isEmpty());
    }

    @Test
    public void registerWithCaptchaThenLoginAndLoginByItselfNextTime() throws Exception {
        RegisterActivity register = host.start(new Intent(host.app, RegisterActivity.class));
        AppHost.type(register, R.id.reg_password, "secret1");
        String captcha = requestCaptcha(register, R.id.reg_phone);
        Button captchaButton = register.findViewById(R.id.get_captcha_button);
        // Right after a captcha is sent the button is locked while it counts down.
        assertFalse(captchaButton.isClickable());
        host.advance(1000);
        // One second after a start of 90 the label reads 89秒, which the pattern 8[0-9]秒 accepts.
        assertTrue("counts down from 90", captchaButton.getText().toString().matches("8[0-9]秒"));
        // 1000 plus 89000 ms make the full 90 seconds, after which the label and the click return.
        host.advance(89000);
        assertEquals("获取验证码", captchaButton.getText().toString());
        assertTrue(captchaButton.isClickable());

        // Picks a code sure to differ from the real one: 1111 if the captcha is 0000, else 0000.
        AppHost.type(register, R.id.reg_captcha, captcha.equals("0000") ? "1111" : "0000");
        AppHost.clickText(register, "注册");
        awaitToast("注册失败：验证码错误");
        AppHost.type(register, R.id.reg_captcha, captcha);
        AppHost.clickText(register, "注册");
        assertTrue(host.next() instanceof HomeActivity);

        LoginActivity login = loginScreen();
        login(login, "wrong-password");
        awaitToast("登录失败：密码错误");
        host.pause();
        login(login, "secret1");
        assertTrue(host.next() instanceof HomeActivity);
        // After a phone login the stored id is the phone number itself.
        assertEquals(PHONE, MyApp.getInstance().getId());
        String sent = host.request("/login?type=phone");
        // The password is the text between "pswd=" and "&msgid=" in the recorded request; it is
        // URL-encoded twice, so it is decoded twice.
        String pswd = sent.substring(sent.indexOf("pswd=") + 5, sent.indexOf("&msgid="));
        pswd = URLDecoder.decode(URLDecoder.decode(pswd, "UTF-8"), "UTF-8");
        // Sixteen bytes, which is 24 Base64 characters.
        assertEquals("wrong-password goes as its whole XXTEA cipher, four words, in Base64", 16, Base64.getDecoder().decode(pswd).length);
        assertEquals("phone", MyApp.getInstance().getLoginType());

        loginScreen();
        // The login screen is opened with nothing typed, yet home follows from the stored login.
        assertTrue("the remembered login goes on by itself", host.next() instanceof HomeActivity);
    }

    @Test
    public void aPageThatIsNotJsonFailsTheLogin() throws Exception {
        // The stub server is stopped so its port is free for a server that answers every path with
        // an HTML page and status 200.
        host.stopServer();
        String authority = MyApp.getInstance().getServerAuthority();
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(authority.substring(authority.indexOf(':') + 1))), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            login(loginScreen(), "secret1");
            // String.valueOf turns a missing toast into "null", which does not match, so the wait
            // goes on.
            host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录失败"));
            // A failed parse must start no activity at all.
            assertNull(shadowOf(host.app).getNextStartedActivity());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            portal.stop(0);
        }
    }

    @Test
    public void resetPasswordWithCaptchaLeavesOnlyTheNewOneWorking() throws Exception {
        register("secret1");
        LoginActivity login = loginScreen();
        // The reset screen is reached from the login screen's forgotten-password link.
        AppHost.click(login, R.id.forget_password);
        Activity reset = host.next();
        assertTrue(reset instanceof ResetPasswordActivity);
        AppHost.type(reset, R.id.reset_password, "secret2");
        AppHost.type(reset, R.id.reset_captcha, requestCaptcha(reset, R.id.reset_phone));
        AppHost.click(reset, R.id.confirm_button);
        assertTrue(host.next() instanceof HomeActivity);
        // A successful reset logs in by itself, carrying the client id from the login screen's
        // extra.
        assertTrue(host.request("/login").contains("msgid=cid-1"));

        // The old password must now fail and the new one pass.
        login(login, "secret1");
        awaitToast("登录失败：密码错误");
        host.pause();
        login(login, "secret2");
        assertTrue(host.next() instanceof HomeActivity);
    }

    @Test
    public void qqAndWechatLoginReachHome() throws Exception {
        LoginActivity login = loginScreen();
        AppHost.clickText(login, "QQ登录");
        assertTrue(host.next() instanceof HomeActivity);
        assertEquals("qq", MyApp.getInstance().getLoginType());
        String qqId = MyApp.getInstance().getId();

        AppHost.clickText(login, "微信登录");
        Activity entry = host.next();
        assertTrue(entry instanceof WXEntryActivity);
        // The intent that the entry activity started next is the answer, marked single-top so it
        // goes back to the entry activity.
        Intent answer = shadowOf(host.app).getNextStartedActivity();
        assertTrue((answer.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Delivered to the same entry activity, the answer finishes it and opens home.
        host.newIntent(entry, answer);
        assertTrue(entry.isFinishing());
        assertTrue(host.next() instanceof HomeActivity);
        assertEquals("weixin", MyApp.getInstance().getLoginType());
        // The weixin login stores an id of its own that differs from the qq one, and sends it to
        // the server.
        assertNotEquals(qqId, MyApp.getInstance().getId());
        assertTrue(host.request("/login?type=weixin").contains("id=" + MyApp.getInstance().getId()));
    }

    @Test
    public void newerVersionAsksToUpdateThenDownloadsAndStartsTheInstaller() throws Exception {
        File apk = folder.newFile("edu-0.3.2.apk");
        // Twenty thousand zero bytes, compared byte for byte with the file that the install intent
        // points to.
        Files.write(apk.toPath(), new byte[20000]);
        host.stopServer();
        server = host.startServer("0.3.2", "1", apk);
        // A remembered phone login is stored so that the app would log in by itself if nothing
        // stopped it.
        host.app.getSharedPreferences("LoginActivity", 0).edit().putBoolean("pref_remember_me", true)
                .putString("pref_login_phone", PHONE).putString("pref_login_password", "secret1").commit();

        host.launch();
        host.runServices();
        // The update flag "1" given to the server reaches the app once its services have run.
        host.await(() -> "1".equals(MyApp.getInstance().getUpdateFlag()));
        host.advance(1000);
        assertTrue(host.next() instanceof LoginActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("0.3.2"));
        host.advance(1000);
        // While the update dialog is up, no login request is sent.
        assertFalse("no login by itself", server.requestLog().stream().anyMatch(r -> r.startsWith("/login")));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = host.nextIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the downloaded file, whose bytes must match the APK the server
        // offered.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
