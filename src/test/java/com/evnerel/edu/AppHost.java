package com.evnerel.edu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import eduserver.EduServer;

/**
 * Plays Android's part around the app under Robolectric: grants the manifest's permissions as an
 * install does for target 22, gives the phone an IMEI, starts the activities and services that the
 * app asks for, and runs the main looper while the app's tasks talk to the stub server.
 */
public class AppHost {

    public static final String IMEI = "867530900000017";

    public final Application app;
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private EduServer server;

    public AppHost() throws Exception {
        // Robolectric makes a new application for each test but keeps the classes loaded: clear
        // the app's per-process state, as a new process starts without it.
        setStatic(StartUpActivity.class, "hasUpdated", false);
        setStatic(com.evnerel.history.HistoryDB.class, "sDB", null);
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the stub server on the port that the manifest names. */
    public EduServer startServer() throws Exception {
        return startServer(EduServer.DEFAULT_VERSION, "0", null);
    }

    public EduServer startServer(String latestVersion, String upgrade, File apk) throws Exception {
        String authority = MyApp.getInstance().getServerAuthority();
        server = new EduServer(Integer.parseInt(authority.substring(authority.indexOf(':') + 1)), latestVersion, upgrade, apk);
        server.start();
        return server;
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Logs in with QQ from the login screen, as a user does, and returns the home screen. */
    public HomeActivity loginWithQQ() {
        Activity login = start(new Intent(app, LoginActivity.class));
        clickText(login, "QQ登录");
        return (HomeActivity) next();
    }

    /** Writes a small real picture, as a camera leaves one. */
    public static void writePhoto(File file) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8);
            }
        }
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(image, "png", file);
    }

    /** Sends one touch event with the given pointers (x, y pairs) to the view. */
    public static void touch(View view, int action, long time, float... xy) {
        int count = xy.length / 2;
        android.view.MotionEvent.PointerProperties[] properties = new android.view.MotionEvent.PointerProperties[count];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new android.view.MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** The next activity intent that the app started, waiting for it if need be. */
    public Intent nextIntent() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the next activity that the app asked for. */
    public Activity next() {
        return start(nextIntent());
    }

    /** Runs each service that the app has started, the way Android delivers a start command. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            assertNotNull("no service for " + intent, info);
            try {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on, with what it posted for that time. */
    public void advance(long millis) {
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - step)));
        }
    }

    /** A person's pause between two taps: a second on the app's clock and on the wall clock. */
    public void pause() throws InterruptedException {
        advance(1000);
        Thread.sleep(1000);
    }

    /** Runs the main looper, frames included, until the condition holds, while background tasks finish. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The request that the stub server got for the path, waiting for it if need be. */
    public String request(String path) {
        String[] found = new String[1];
        await(() -> {
            for (String request : server.requestLog()) {
                if (request.startsWith(path)) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Delivers an intent to a running single-top activity as Android does: paused, then resumed unless it finished. */
    public void newIntent(Activity activity, Intent intent) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        controller.pause();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        if (!activity.isFinishing()) {
            controller.resume();
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the visible clickable view that shows the text, as a person taps a labelled button. */
    public static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, view);
        view.performClick();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible text of a screen, one view a line, as a person reads it. */
    public static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), screen);
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                screen.append("  [").append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
