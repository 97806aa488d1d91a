package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.brivono.phone.gpstracker.services.GCMNotificationIntentService;
import com.brivono.phone.gpstracker.services.GPSTrackerService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: the server stand-in in-process, the app pointed at it, and a user's log-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    static {
        try {
            server = BackendServer.start(0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("gpstracker.server", server.baseUrl());
    }

    protected Context context;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        GPSTrackerService.isServiceRunning = false;
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks post back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The activity that the given one started last, started in turn. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes an account on the server and logs in with it; returns the main screen that opens. */
    protected ActivityTracker logIn(String firstName, String phone, String password) {
        int id = server.addUser(firstName, "Test", phone, firstName.toLowerCase() + "@example.com", password);
        return logIn(id, firstName, password);
    }

    /** Logs in to the server's account through ActivityLogin; returns the main screen that opens. */
    protected ActivityTracker logIn(int id, String firstName, String password) {
        ActivityLogin login = start(ActivityLogin.class, loginIntent(id, firstName, password));
        ((android.widget.EditText) login.findViewById(R.id.et_password)).setText(password);
        click(login, R.id.btn_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return (ActivityTracker) next(login);
    }

    /** What ActivityLauncher hands ActivityLogin for a known number. */
    protected Intent loginIntent(int id, String firstName, String password) {
        return new Intent(context, ActivityLogin.class)
                .putExtra("name", firstName)
                .putExtra("pswd", password)
                .putExtra("mail", firstName.toLowerCase() + "@example.com")
                .putExtra("user_id", String.valueOf(id))
                .putExtra("image_path", server.baseUrl() + "image/" + id);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The app's "my_pref" value for the key. */
    protected String pref(String key) {
        return context.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getString(key, null);
    }

    /** A form post (name, value, ...) to the server, as another member's phone makes it; returns the answer. */
    protected static String post(String endpoint, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes("UTF-8"));
        assertEquals(200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Hands the app a GCM push of the given kind (its SM) and extras as GCM does; runs the started service as Android would. */
    protected void push(String kind, String... extras) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()).putExtra("SM", kind);
        for (int i = 0; i < extras.length; i += 2) gcm.putExtra(extras[i], extras[i + 1]);
        ShadowApplication app = shadowOf((Application) context);
        app.clearStartedServices();
        context.sendOrderedBroadcast(gcm, null);
        waitFor(() -> app.peekNextStartedService() != null);
        Intent started;
        do started = app.getNextStartedService(); // passing over any other service started meanwhile
        while (!started.getComponent().getClassName().equals(GCMNotificationIntentService.class.getName()));
        ServiceController<GCMNotificationIntentService> service = Robolectric.buildService(GCMNotificationIntentService.class, started);
        service.create().startCommand(0, 1); // an IntentService hands the intent to its worker thread
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
