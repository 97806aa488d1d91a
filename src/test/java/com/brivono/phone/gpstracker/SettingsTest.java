/*
 * Drives a logged-in user's settings screens through Robolectric and checks each outcome in three
 * places: what the screen shows, what the fake server last received, and what ended up in the
 * local database or preferences. Each test logs in first. It then reaches a screen either through
 * the tracker's option menu or by starting AllSettingFragmentActivity with a pos extra, where 0 is
 * location sharing and 2 is account. Network-backed actions finish off the main thread, so results
 * are read only after waitFor sees them.
 */
package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.SharedPreference;
import com.brivono.phone.gpstracker.services.GPSTrackerService;
import com.brivono.phone.gpstracker.utils.Container;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    /** Taps a row of the tracker's option menu; returns the activity it starts. */
    private Activity menu(ActivityTracker tracker, int row) {
        // The option menu is a popup window rather than an activity, so its row is looked up in
        // the application's latest popup and clicked there; the assertion fails if the row has no
        // click handler.
        click(tracker, R.id.option_menu);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick());
        return next(tracker);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void clickDialog(int id) {
        assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick());
    }

    /**
     * Reads one column of the user's local row, returning null when no row matches the id; the
     * logout and delete tests rely on this null to prove the row was removed.
     */
    private String userRow(String id, String column) {
        DatabaseHandler db = new DatabaseHandler(context);
        db.open();
        Cursor c = db.getUserInfo(id);
        // moveToFirst is false on an empty cursor, which is what turns a missing user into null
        // instead of an exception.
        String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        c.close();
        db.close();
        return value;
    }

    @Test
    public void settingsShowsProfileOpensEachRowAndLogsOut() {
        Activity settings = menu(logIn("Sam", "+447700900301", "secret1"), R.id.setting);
        assertEquals("Name: Sam", text(settings, R.id.name));
        assertEquals("Mobile No: +447700900301", text(settings, R.id.mobile_setting));
        // Index order matters: the loop asserts that the pos extra equals the row's index, so
        // location_sharing must give 0, circle_option 1 and account 2.
        int[] rows = { R.id.location_sharing, R.id.circle_option, R.id.account };
        for (int pos = 0; pos < 3; pos++) {
            // A new FragmentMenu is started for each row, so each next() call reads the activity
            // started by that row's click.
            Activity menu = start(FragmentMenu.class, new Intent(context, FragmentMenu.class).putExtra("drawer_position", 1));
            click(menu, rows[pos]);
            Activity screen = next(menu);
            assertTrue(screen instanceof AllSettingFragmentActivity);
            assertEquals(pos, screen.getIntent().getIntExtra("pos", -1));
        }
        // The id is read before logging out because the assertion at the end looks the row up by
        // this id after logout.
        String id = pref("UserId");
        click(settings, R.id.log_out);
        clickDialog(R.id.btnOk_log_out);
        Activity launcher = next(settings);
        assertTrue(launcher instanceof ActivityLauncher);
        // The launcher is expected to stay put after logout, starting no further activity of its
        // own.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNull(userRow(id, "first_name"));
    }

    @Test
    public void locationSharingSwitchIsPostedAndApplied() {
        logIn("Lena", "+447700900302", "secret1");
        Activity screen = start(AllSettingFragmentActivity.class, new Intent(context, AllSettingFragmentActivity.class).putExtra("pos", 0));
        // Sharing starts as ON for a freshly logged-in user; one tap flips it to OFF and posts
        // policy 2.
        assertEquals("ON", text(screen, R.id.tv_on_off));
        click(screen, R.id.onoff_btn);
        waitFor(() -> text(screen, R.id.tv_on_off).equals("OFF"));
        assertEquals("2", server.lastPost("PolicyChange").get("policyID"));
        assertEquals(pref("UserId"), server.lastPost("PolicyChange").get("userID"));
        // The policy is stored per user and per circle, so the test reads the current circle from
        // my_pref, defaulting to 0 when unset.
        int circle = context.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getInt("circle_id", 0);
        DatabaseHandler db = new DatabaseHandler(context);
        db.open();
        assertEquals(2, db.getPolicyId(pref("UserId"), circle));
        String url = Container.POLICY_CHANGE_URL;
        Container.POLICY_CHANGE_URL = "http://127.0.0.1:1/"; // the server cannot be reached
        // The second tap goes to an unreachable address; the screen must keep showing OFF and the
        // stored policy must stay 2, so a failed post changes nothing locally.
        click(screen, R.id.onoff_btn);
        waitFor(() -> "Please Try Again".equals(toast()));
        Container.POLICY_CHANGE_URL = url;
        assertEquals("OFF", text(screen, R.id.tv_on_off));
        assertEquals(2, db.getPolicyId(pref("UserId"), circle));
        db.close();
    }

    /**
     * Logs in a new user and opens the settings screen at pos 2, the account section.
     */
    private Activity account(String name, String phone) {
        logIn(name, phone, "secret1");
        return start(AllSettingFragmentActivity.class, new Intent(context, AllSettingFragmentActivity.class).putExtra("pos", 2));
    }

    /**
     * Fills the three password fields of the latest dialog and confirms it; the outcome is read
     * from the toast or the stored preference afterwards.
     */
    private void changePassword(Activity account, String current, String next, String again) {
        click(account, R.id.change_password);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.current_password)).setText(current);
        ((EditText) d.findViewById(R.id.new_password)).setText(next);
        ((EditText) d.findViewById(R.id.reenter_pass)).setText(again);
        clickDialog(R.id.btnOk);
    }

    @Test
    public void changePasswordRefusesBadInputAndStoresTheNewOne() {
        Activity account = account("Paul", "+447700900303");
        // The checks run in a fixed order: a wrong current password is reported even though the
        // new passwords match, then a mismatch, then a too-short password ("short" has 5
        // characters).
        changePassword(account, "wrong1", "newpass1", "newpass1");
        assertEquals("Your password is wrong", toast());
        changePassword(account, "secret1", "newpass1", "newpass2");
        assertEquals("New Password and Confirm Password does not match", toast());
        changePassword(account, "secret1", "short", "short");
        assertEquals("Enter a valid password", toast());
        changePassword(account, "secret1", "newpass1", "newpass1");
        // Only the hash of the new password is stored locally, while the server receives it in
        // plain text under newPassword; waitFor is needed because the preference is written after
        // the post completes.
        waitFor(() -> SharedPreference.hash("newpass1").equals(pref("pass")));
        assertEquals("newpass1", server.lastPost("response").get("newPassword"));
    }

    @Test
    public void deleteAccountPostsClearsAndReturnsToLauncher() {
        Activity account = account("Dora", "+447700900304");
        String id = pref("UserId");
        click(account, R.id.delete_account);
        clickDialog(R.id.btnOk_delete_account);
        // Deletion finishes asynchronously, so the test waits until an activity has been started
        // before asserting that it is the launcher.
        waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertTrue(next(account) instanceof ActivityLauncher);
        assertEquals(id, server.lastPost("response").get("userID"));
        assertTrue(server.lastPost("response").containsKey("requestForDeletingAccount"));
        // Both the local user row and the UserId preference must be gone after deletion.
        assertNull(userRow(id, "first_name"));
        assertNull(pref("UserId"));
    }

    @Test
    public void updateIntervalIsSavedAndTrackingRestarted() {
        Activity account = account("Ivan", "+447700900305");
        click(account, R.id.location_update);
        // Choosing one hour is saved as the string "3", and the tracking service is started again
        // so the new interval applies.
        clickDialog(R.id.one_hour);
        clickDialog(R.id.btnOk_locationupdate);
        assertEquals("3", pref("time_interval"));
        Intent service = shadowOf(account).getNextStartedService();
        assertEquals(GPSTrackerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void editAccountIsPostedStoredAndShownInSettings() {
        Activity account = account("Eve", "+447700900306");
        click(account, R.id.edit_account);
        Activity edit = next(account);
        // The edit form opens already filled with the stored first name and e-mail.
        assertEquals("Eve", text(edit, R.id.et_edit_first_name));
        assertEquals("eve@example.com", text(edit, R.id.et_edit_email));
        ((EditText) edit.findViewById(R.id.et_edit_first_name)).setText("Evelyn");
        ((EditText) edit.findViewById(R.id.et_edit_email)).setText("evelyn@example.com");
        click(edit, R.id.btn_edit_account_save);
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
        // Saving posts the user id to UpdateProfile and stores the new e-mail locally; the screen
        // it returns to is the account section (pos 2).
        assertEquals(pref("UserId"), server.lastPost("UpdateProfile").get("user_id"));
        assertEquals("evelyn@example.com", pref("mail"));
        assertEquals(2, next(edit).getIntent().getIntExtra("pos", -1));
        // A new settings menu shows the edited first name, which means the change reached the
        // stored profile and not just the edit form.
        Activity settings = start(FragmentMenu.class, new Intent(context, FragmentMenu.class).putExtra("drawer_position", 1));
        assertEquals("Name: Evelyn", text(settings, R.id.name));
    }

    @Test
    public void helpOpensFromTheMenu() {
        Activity menu = menu(logIn("Hal", "+447700900307", "secret1"), R.id.help);
        // Help is opened through FragmentMenu with drawer_position 0, and that menu then starts
        // ActivityHelp.
        assertEquals(0, menu.getIntent().getIntExtra("drawer_position", -1));
        assertTrue(next(menu) instanceof ActivityHelp);
    }

    @Test
    public void trackingUpdatesOwnRowAndServerAtTheChosenInterval() {
        logIn("Tom", "+447700900308", "secret1");
        // Interval "2" is expected to turn into a GPS request every 30 minutes, asserted below as
        // 30 * 60 * 1000 = 1,800,000 ms.
        context.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putString("time_interval", "2").commit();
        LocationManager lm = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.5, -0.12));
        // Starting the service by hand marks it running and registers the GPS request checked on
        // the next lines.
        Robolectric.buildService(GPSTrackerService.class).create().startCommand(0, 1);
        assertTrue(GPSTrackerService.isServiceRunning);
        assertEquals(30 * 60 * 1000L, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        String id = pref("UserId");
        // The first upload carries the last known location (51.5), filtered to this user's id
        // because other posts may share the endpoint.
        waitFor(() -> server.lastPost("LocationUpdated") != null && id.equals(server.lastPost("LocationUpdated").get("user_id")));
        assertEquals("51.5", server.lastPost("LocationUpdated").get("latitude"));
        // A simulated fix must reach the server and also be written into the user's own row, where
        // the coordinates are stored as the strings "52.25" and "1.5".
        shadowOf(lm).simulateLocation(location(52.25, 1.5));
        waitFor(() -> "52.25".equals(server.lastPost("LocationUpdated").get("latitude")));
        assertEquals("52.25", userRow(id, "latitude"));
        assertEquals("1.5", userRow(id, "longitude"));
    }

    /**
     * Builds a GPS-provider fix at the given coordinates, timestamped with the current wall-clock
     * time.
     */
    private static Location location(double lat, double lng) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lng);
        at.setTime(System.currentTimeMillis());
        return at;
    }
}
