/*
 * Tests sign-up and login end to end against a fake server, then checks the preferences and the
 * local circle tables that each flow writes. Two helpers flatten that state into single strings:
 * prefs joins preference values with "|", and rows lists each stored circle member as
 * comma-separated fields separated by ";". Because of that, one assertEquals compares a whole
 * expected state. Failure paths are checked through toasts, through no activity being started, and
 * through preferences that stay unset.
 */
package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.SharedPreference;
import com.brivono.phone.gpstracker.utils.Container;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignupLoginTest extends AppTest {

    @Test
    public void signupStoresAccountAndOpensTrackerOnItsCircle() {
        ActivitySignup signup = start(ActivitySignup.class, new Intent(context, ActivitySignup.class).putExtra("mobile", "+44 7400 900711"));
        fill(signup, "Sam", "Hill", "sam.hill@example.com", "sampass1");
        click(signup, R.id.btn_signup);
        waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null);

        // The device id is generated by the app and only known from the SignUp post, so the test
        // reads it back from there and then requires it in the stored preferences.
        String id = prefs("UserId"), device = server.lastPost("SignUp").get("device_id");
        assertTrue(device.length() > 0);
        // log_out holds "2" after a successful sign-up, the same value a successful login leaves.
        assertEquals(id + "|Sam|" + device + "|" + SharedPreference.hash("sampass1") + "|2|sam.hill@example.com|+44 7400 900711",
                prefs("UserId", "username", "registrationID", "pass", "log_out", "mail", "mobile"));
        // The new user is stored as a member of a circle with user type 1 and sharing policy 1,
        // and a picture is stored for him (length(image)>0 evaluates to 1).
        assertEquals(id + ",Sam,1,1,1", rows());

        ActivityTracker tracker = (ActivityTracker) next(signup);
        // The tracker opens on the circle created for the new user, titled after the first name.
        assertEquals("Sam's circle", ((TextView) tracker.findViewById(R.id.group_name)).getText().toString());
    }

    @Test
    public void signupChecksFieldsAndRefusesRegisteredNumber() {
        server.addUser("Tia", "Test", "+447400900712", "tia@example.com", "tiapass1");
        ActivitySignup signup = start(ActivitySignup.class, new Intent(context, ActivitySignup.class).putExtra("mobile", "+44 7400 900712"));
        // Each case breaks exactly one field and names the toast it must produce; a last name of
        // only a space counts as empty, and "t@x" fails the e-mail check because it has no domain
        // suffix.
        String[][] cases = {
                {"", "Hill", "t@x.com", "tiapass1", "Please Enter Your First Name"},
                {"Tia", " ", "t@x.com", "tiapass1", "Please Enter Your Last Name"},
                {"Tia", "Hill", "t@x", "tiapass1", "Enter a valid e-mail id"},
                {"Tia", "Hill", "t@x.com", "12345", "Password must be 6 to 15 characters"}};
        for (String[] c : cases) {
            fill(signup, c);
            click(signup, R.id.btn_signup);
            assertEquals(c[4], toast());
        }
        // A 15-character password is the upper bound and passes local checks, so the request
        // reaches the server, which refuses the number. It differs only by spaces from the number
        // the server already holds.
        fill(signup, "Tia", "Hill", "t@x.com", "123456789012345");
        click(signup, R.id.btn_signup);
        waitFor(() -> "This mobile number is already registered".equals(toast()));
        assertNull(shadowOf(signup).peekNextStartedActivity());
    }

    @Test
    public void loginStoresCirclesMembersAndSharing() throws Exception {
        int ada = server.addUser("Ada", "Test", "+447400900721", "ada@example.com", "adapass1");
        int bo = server.addUser("Bo", "Test", "+447400900722", "bo@example.com", "bopass12");
        // The Login post returns a JSON object keyed by circle id, and the first key is taken as
        // Ada's circle.
        String circle = new JSONObject(post("Login", "userIdForDetails", "" + ada)).keys().next();
        // Inviting Bo and accepting with user_type_id 2 makes Bo a second member of that circle on
        // the server before the app logs in.
        post("InviteFriend", "sendInvitationRequest", "yes", "circle_id", circle, "reciever_contact_no", "+447400900722", "currentTime", "now");
        assertEquals("success", new JSONObject(post("AcceptInvitation", "invitationAccepted", "yes", "circle_id", circle,
                "request_receiver_id", "" + bo, "user_type_id", "2")).getString("response"));

        ActivityLogin login = start(ActivityLogin.class, loginIntent(ada, "Ada", "adapass1"));
        ((EditText) login.findViewById(R.id.et_password)).setText("adapass1");
        click(login, R.id.btn_login);
        ShadowDialog.getLatestDialog().onBackPressed(); // the loading dialog stays: login goes on
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Login stores every member of the circle: Ada as type 1 and Bo as type 2, both sharing
        // and both with a picture.
        assertEquals(ada + ",Ada,1,1,1;" + bo + ",Bo,2,1,1", rows());
        assertEquals(ada + "|" + SharedPreference.hash("adapass1") + "|2", prefs("UserId", "pass", "log_out"));
        assertTrue(next(login) instanceof ActivityTracker);
    }

    @Test
    public void wrongPasswordIsRefusedAndForgottenOneIsMailed() {
        int cy = server.addUser("Cy", "Test", "+447400900731", "cy@example.com", "cypass12");
        ActivityLogin login = start(ActivityLogin.class, loginIntent(cy, "Cy", "cypass12"));
        EditText password = (EditText) login.findViewById(R.id.et_password);
        password.setText("cypass13");
        click(login, R.id.btn_login);
        assertEquals("Your Password is Incorrect", toast());
        // A refused password is cleared from the field, and no activity is started.
        assertEquals("", password.getText().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());

        click(login, R.id.forget_password);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.send).performClick());
        // The forgotten password is sent to the e-mail the server holds for this user, which the
        // toast and the sendEmail post both name.
        waitFor(() -> toast().startsWith("Password sent successfully on cy@example.com"));
        assertEquals("cy@example.com", server.lastPost("sendEmail").get("email"));
    }

    @Test
    public void loginWhoseDetailsCannotBeFetchedStaysOnLoginAndCanBeRetried() {
        int di = server.addUser("Di", "Test", "+447400900741", "di@example.com", "dipass12");
        ActivityLogin login = start(ActivityLogin.class, loginIntent(di, "Di", "dipass12"));
        ((EditText) login.findViewById(R.id.et_password)).setText("dipass12");
        String url = Container.LOGIN_URL;
        // The URL is restored in finally, so even if the wait fails the retry below and later
        // tests reach the real fake server.
        Container.LOGIN_URL = "http://127.0.0.1:1/Login"; // the server cannot be reached
        try {
            click(login, R.id.btn_login);
            waitFor(() -> "Please Try Again".equals(toast()));
        } finally {
            Container.LOGIN_URL = url;
        }
        assertNull(shadowOf(login).peekNextStartedActivity());
        // log_out stays unset after the failed attempt and becomes "2" only after the retry
        // succeeds.
        assertNull(pref("log_out"));
        click(login, R.id.btn_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("2", pref("log_out"));
    }

    /** First name, last name, e-mail, password. */
    private static void fill(Activity a, String... values) {
        // Values are taken by position; callers must pass at least four, and any extra value (such
        // as a case's expected toast) is ignored.
        int[] ids = {R.id.et_signup_first_name, R.id.et_signup_last_name, R.id.et_signup_email, R.id.et_signup_password};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
    }

    private String prefs(String... keys) {
        StringBuilder b = new StringBuilder();
        // A missing preference comes back as a null String, which StringBuilder.append writes as
        // "null", so absent values still show up in the comparison.
        for (String key : keys) b.append(b.length() > 0 ? "|" : "").append(pref(key));
        return b.toString();
    }

    /** Per member of a stored circle: user id, first name, user type, sharing policy, picture stored. */
    private String rows() {
        DatabaseHandler db = new DatabaseHandler(context);
        // The inner joins keep only users who belong to a stored circle and have a sharing row for
        // that same circle, ordered by user id. In SQLite a NULL in any field (such as a NULL
        // image) makes the whole concatenated string NULL, which is appended as "null".
        Cursor c = db.open().rawQuery("select u._id||','||first_name||','||user_type_id||','||share_id||','||(length(image)>0)"
                + " from user u join circle_user cu on cu.user_id = u._id join circle on circle._id = cu.circle_id"
                + " join location_share s on s.user_id = u._id and s.circle_id = cu.circle_id order by u._id", null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(b.length() > 0 ? ";" : "").append(c.getString(0));
        c.close();
        db.close();
        return b.toString();
    }
}
