/*
 * Checks where the launcher sends the user: a logged-in user goes straight to the tracker, a known
 * number goes to login with the account's details, and an unknown number goes to signup. It also
 * covers the country code picker, its search filter and the result it returns. The tests also
 * cover the toasts for a missing code and a too short number.
 */
package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LauncherTest extends AppTest {

    @Test
    public void loggedInUserGoesStraightToTracker() {
        ActivityTracker tracker = logIn("Ann", "+447700900001", "secret1");
        assertNotNull(tracker);
        ActivityLauncher launcher = start(ActivityLauncher.class, new Intent(context, ActivityLauncher.class));
        // With a saved login, the launcher starts the tracker right away.
        assertEquals(ActivityTracker.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedCodeAndKnownNumberOpenLogin() {
        int id = server.addUser("Kim", "Lee", "+447400900701", "kim@example.com", "kimpass1");
        ActivityLauncher launcher = start(ActivityLauncher.class, new Intent(context, ActivityLauncher.class));
        click(launcher, R.id.btn_country_code);
        // The request is peeked before next() takes it, so its intent can be handed back to
        // receiveResult later.
        ShadowActivity.IntentForResult pick = shadowOf(launcher).peekNextStartedActivityForResult();
        ActivityCountryCode codes = (ActivityCountryCode) next(launcher);
        ListView list = (ListView) codes.findViewById(R.id.isd_list);
        // The picker lists 245 country codes before any filtering.
        assertEquals(245, list.getAdapter().getCount());
        ((EditText) codes.findViewById(R.id.et_search)).setText("United K");
        // "United K" leaves exactly one entry.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(codes.isFinishing());
        // Robolectric does not return results by itself, so the picker's result code and intent
        // are passed back to the launcher by hand.
        shadowOf(launcher).receiveResult(pick.intent, shadowOf(codes).getResultCode(), shadowOf(codes).getResultIntent());
        assertEquals("+44", ((Button) launcher.findViewById(R.id.btn_country_code)).getText().toString());

        ((EditText) launcher.findViewById(R.id.mobile_number)).setText("7400900701");
        click(launcher, R.id.get_started);
        // The number lookup finishes in the background, so the test waits for the next activity.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent login = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        // All five login extras are joined with "|" and checked in one assert; the image path is
        // the server base URL plus "image/" and the user id.
        assertEquals("Kim|kimpass1|kim@example.com|" + id + "|" + server.baseUrl() + "image/" + id,
                String.join("|", login.getStringExtra("name"), login.getStringExtra("pswd"), login.getStringExtra("mail"),
                        login.getStringExtra("user_id"), login.getStringExtra("image_path")));
    }

    @Test
    public void getStartedWantsCodeAndValidNumberAndSendsUnknownToSignup() {
        // Uses the launch intent from the manifest, which the next assert shows points at
        // ActivityLauncher.
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityLauncher launcher = start(ActivityLauncher.class, main);
        assertEquals(ActivityLauncher.class.getName(), main.getComponent().getClassName());
        EditText number = (EditText) launcher.findViewById(R.id.mobile_number);
        number.setText("7400900702");
        click(launcher, R.id.get_started);
        assertEquals("Please select ISD Code", toast());

        click(launcher, R.id.btn_country_code);
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        // Result code 1 with a code extra gives the launcher "+44" without going through the
        // picker screen.
        shadowOf(launcher).receiveResult(pick, 1, new Intent().putExtra("code", "+44"));
        number.setText("12");
        click(launcher, R.id.get_started);
        // "12" is too short to be accepted as a number.
        assertEquals("Enter A Valid  Mobile Number", toast());

        number.setText("7400900702");
        click(launcher, R.id.get_started);
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent signup = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivitySignup.class.getName(), signup.getComponent().getClassName());
        // Signup receives the number with the code and spaces added.
        assertEquals("+44 7400 900702", signup.getStringExtra("mobile"));
    }
}
