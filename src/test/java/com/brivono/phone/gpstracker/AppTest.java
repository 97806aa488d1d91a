package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.brivono.phone.gpstracker.services.GPSTrackerService;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    /**
     * Makes an account on the server and logs in with it through ActivityLogin, as ActivityLauncher
     * hands a known number on; returns the main screen that opens.
     */
    protected ActivityTracker logIn(String firstName, String phone, String password) {
        int id = server.addUser(firstName, "Test", phone, firstName.toLowerCase() + "@example.com", password);
        Intent intent = new Intent(context, ActivityLogin.class)
                .putExtra("name", firstName)
                .putExtra("pswd", password)
                .putExtra("mail", firstName.toLowerCase() + "@example.com")
                .putExtra("user_id", String.valueOf(id))
                .putExtra("image_path", server.baseUrl() + "image/" + id);
        ActivityLogin login = start(ActivityLogin.class, intent);
        ((android.widget.EditText) login.findViewById(R.id.et_password)).setText(password);
        click(login, R.id.btn_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return (ActivityTracker) next(login);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
