/*
 * Exercises the tracker's main screen, map, alerts and circle creation through Robolectric, with a
 * fake server and simulated pushes. Most tests start from tomWithBob, which logs Tom in and pushes
 * Bob into Tom's circle. That helper fills the bob and db fields the test body then uses, and it
 * waits until the member strip lists three entries. Small helpers tap list items, read the latest
 * popup and pull the next started intent, so that each click's effect can be asserted on its own.
 */
package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.MyContacts;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrackerTest extends AppTest {

    /**
     * Server id of the second member, set by tomWithBob and used in pushes and in the assertions
     * on posted data.
     */
    int bob;
    /**
     * Local database handle, opened by tomWithBob or by the circle test before it reads circle and
     * member data.
     */
    DatabaseHandler db;

    /** Tom logs in; Bob (sharing, in London) joins Tom's circle: the new_member_added push. */
    private ActivityTracker tomWithBob(String tomPhone, String bobPhone) {
        ActivityTracker tracker = logIn("Tom", tomPhone, "pw");
        db = new DatabaseHandler(context);
        db.open();
        bob = server.addUser("Bob", "Test", bobPhone, "bob@example.com", "pw");
        // The push is addressed to Tom's own registration id and keys Bob's data by Tom's current
        // circle id, so the app adds Bob to the circle on screen; policyID 1 marks Bob as sharing,
        // which puts him on the map.
        push("new_member_added", "all_device_id", "['" + pref("registrationID") + "']",
                "new_member_data", "[{'" + db.getcircleId() + "':[{id:" + bob + ",first_name:Bob,last_name:Test,"
                + "contact_no:'" + bobPhone + "',image_path:'" + server.baseUrl() + "image/" + bob
                + "',latitude:'51.5',longitude:'-0.12',device_id:bob,policyID:1}]}]", "new_member_message", "Bob joined");
        // Three entries means Tom, Bob and one extra tile at position 2, which the main-screen
        // test taps.
        waitFor(() -> tiles(tracker).getCount() == 3);
        return tracker;
    }

    /** Takes the stored picture off the user's own row. */
    private void dropOwnPicture() {
        ContentValues none = new ContentValues();
        none.putNull("image");
        // Goes through the content provider with the UserId preference as the row key, so only the
        // user's own row loses its picture.
        context.getContentResolver().update(MyContacts.CONTENT_URI, none, "_id = ?", new String[] {pref("UserId")});
    }

    private static AdapterView<?> tiles(ActivityTracker tracker) {
        return (AdapterView<?>) tracker.findViewById(R.id.circle_member_list);
    }

    private static View tap(AdapterView<?> list, int position) {
        // The item view is built from the adapter rather than found on screen, then passed with
        // its position and id to the list's click listener; the view is returned so callers can
        // check it.
        View item = list.getAdapter().getView(position, null, list);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        return item;
    }

    private static View popup() {
        // Popups are not activities, so the shadow application's latest popup window is used, and
        // it must still be showing.
        android.widget.PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(ActivityTracker tracker, int id) {
        return text(tracker.findViewById(id));
    }

    private static Intent started(ActivityTracker tracker) {
        // Takes the next started intent off the queue, so consecutive calls each see a different
        // click's result.
        return shadowOf(tracker).getNextStartedActivity();
    }

    @Test
    public void mainScreenShowsCircleMembersBadgesAndMenus() {
        ActivityTracker tracker = tomWithBob("+447700900901", "+447700900902");
        assertEquals("Tom's circle", text(tracker, R.id.group_name));
        // The third tile is not a member: its view has id -10, and tapping it opens the contact
        // list.
        assertEquals(-10, tap(tiles(tracker), 2).getId());
        assertEquals(".ContactListActivity", started(tracker).getComponent().getShortClassName());
        // The badge counts the new_member_added push as one notification.
        assertEquals("1", text(tracker, R.id.notifications));
        click(tracker, R.id.notifications);
        assertEquals(".ActivityNotificationList", started(tracker).getComponent().getShortClassName());
        // Inserting an invitation for circle 77 raises the pending badge, and tapping the first
        // pending row passes 77 on as invitation_circle_id.
        db.insertInvitationInfo("Ann", 1, "+447700900909", 77, 70, "Ann's circle", 0, "x");
        waitFor(() -> text(tracker, R.id.pending_invitation).equals("1"));
        click(tracker, R.id.pending_invitation);
        tap((AdapterView<?>) popup().findViewById(R.id.pending_list), 0);
        assertEquals(77, started(tracker).getIntExtra("invitation_circle_id", 0));

        db.insertCircleInfo("500", "Work");
        click(tracker, R.id.circle_member_lay);
        AdapterView<?> circles = (AdapterView<?>) popup().findViewById(R.id.group_list);
        // With the inserted circle the group list holds three entries, and the new circle is the
        // one at position 1.
        waitFor(() -> circles.getCount() == 3);
        tap(circles, 1);
        assertEquals("Work", text(tracker, R.id.group_name));
        // Switching to the new circle shows no tiles at all, since no members are stored for it.
        assertEquals(0, tiles(tracker).getCount());

        // The option menu is then opened while the user's own row has no picture.
        dropOwnPicture();
        click(tracker, R.id.option_menu);
        View menu = popup();
        assertEquals("+447700900901", text(menu.findViewById(R.id.phone_number)));
        menu.findViewById(R.id.shareApp).performClick();
        // Sharing the app goes through a chooser, so the ACTION_SEND intent is wrapped in the
        // started intent's EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) started(tracker).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        menu.findViewById(R.id.rate_us).performClick();
        assertEquals(Intent.ACTION_VIEW, started(tracker).getAction());
    }

    @Test
    public void gpsAlertShowsWithoutGpsOrInternet() {
        logIn("Gus", "+447700900911", "pw");
        // With the default providers enabled, logging in leaves no alert dialog showing.
        assertTrue(!getLatestDialog().isShowing());
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityTracker tracker = start(ActivityTracker.class, new Intent(context, ActivityTracker.class));
        assertTrue(getLatestDialog().isShowing());
        // The dialog's button opens the system location settings and closes the dialog.
        getLatestDialog().findViewById(R.id.location_setting).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(tracker).getAction());
        assertTrue(!getLatestDialog().isShowing());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is back on but there is no active network, and the new alert then shows its
        // gps_status view.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(ActivityTracker.class, new Intent(context, ActivityTracker.class));
        assertTrue(getLatestDialog().findViewById(R.id.gps_status).isShown());
    }

    @Test
    public void mapMarksSharingMembersAndFollowsATappedTile() {
        ActivityTracker tracker = tomWithBob("+447700900921", "+447700900922");
        FragmentMap fragment = (FragmentMap) tracker.getSupportFragmentManager().findFragmentByTag("tab1");
        GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // Both members share, so there are two markers, and the camera starts at Bob's latitude.
        assertEquals(2, map.getMarkers().size());
        assertEquals(51.5, map.getCameraPosition().target.latitude, 1e-9);
        tap(tiles(tracker), 0);
        // Tile 0 is Tom, whose stored latitude is 0, so the camera moves there.
        waitFor(() -> map.getCameraPosition().target.latitude == 0.0);
        Address address = new Address(java.util.Locale.UK);
        address.setAddressLine(0, "10 Downing St");
        address.setAddressLine(1, "London");
        // The first address line fills address1, and the remaining lines are joined with ", " into
        // address2: with lines "10 Downing St" and "London" it shows "London", and adding "UK"
        // gives "London, UK".
        shadowOf(fragment.geocoder).setFromLocation(java.util.Collections.singletonList(address));
        View window = map.getInfoWindowAdapter().getInfoContents(map.getMarkers().get(1));
        assertEquals("10 Downing St", text(window.findViewById(R.id.address1)));
        assertEquals("London", text(window.findViewById(R.id.address2)));
        address.setAddressLine(2, "UK");
        window = map.getInfoWindowAdapter().getInfoContents(map.getMarkers().get(1));
        assertEquals("London, UK", text(window.findViewById(R.id.address2)));
        dropOwnPicture(); // Tom's marker is drawn again when Bob moves
        push("member_moved", "all_device_id", "['" + pref("registrationID") + "']",
                "moving_member_data", "[{new_lattitude:'48.85',new_longitude:'2.35',moving_user_id:" + bob + "}]");
        // A member_moved push recentres the map on Bob's new latitude; the marker count stays 2,
        // so his marker is replaced rather than added.
        waitFor(() -> map.getCameraPosition().target.latitude == 48.85);
        assertEquals(2, map.getMarkers().size());
    }

    private void refreshBob(ActivityTracker tracker) {
        // Tile 1 is Bob; his popup offers refresh, which asks for confirmation in an AlertDialog.
        tap(tiles(tracker), 1);
        popup().findViewById(R.id.refresh).performClick();
        ((AlertDialog) getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs from the looper
    }

    @Test
    public void refreshingAMemberWaitsForHisMovedPush() throws Exception {
        ActivityTracker tracker = tomWithBob("+447700900931", "+447700900932");
        refreshBob(tracker);
        // The refresh request must name Bob's id, and success is reported only once his
        // member_moved push arrives.
        waitFor(() -> server.lastPost("RefreshLocation") != null);
        assertEquals("" + bob, server.lastPost("RefreshLocation").get("userID"));
        push("member_moved", "all_device_id", "['" + pref("registrationID") + "']",
                "moving_member_data", "[{new_lattitude:'48.85',new_longitude:'2.35',moving_user_id:" + bob + "}]");
        waitFor(() -> "Bob's Location updated successfully.".equals(toast()));
        // No push this time: the app gives up after its 30 s wait (real sleeps: no clock to advance).
        refreshBob(tracker);
        // The sleep covers most of the app's wait, leaving about a second for waitFor to catch the
        // timeout toast.
        Thread.sleep(29000);
        waitFor(() -> "Bob has either turned off GPS or Not connected to Internet".equals(toast()));
    }

    @Test
    public void panicAlertSendsLocationAndMembers() throws Exception {
        ActivityTracker tracker = tomWithBob("+447700900941", "+447700900942");
        click(tracker, R.id.panic_alert);
        getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(() -> "your resquest has been sent successfully".equals(toast()));
        // The help request is posted as a JSON string holding Tom's id, his own latitude (0) and
        // the list of circle members to alert, which contains Bob.
        JSONObject help = new JSONObject(server.lastPost("response").get("requestForHelp"));
        assertEquals(pref("UserId"), help.getString("help_user_id"));
        assertEquals(0.0, help.getDouble("latitude"), 1e-9);
        assertEquals(bob, help.getJSONArray("user_id").getJSONObject(0).getInt("user_id"));
    }

    @Test
    public void newCircleIsStoredWithTheUserAsSharingAdmin() throws Exception {
        ActivityTracker tracker = logIn("Nina", "+447700900951", "pw");
        click(tracker, R.id.circle_member_lay);
        AdapterView<?> circles = (AdapterView<?>) popup().findViewById(R.id.group_list);
        popup().findViewById(R.id.add_group).performClick();
        NewCircleActivity screen = (NewCircleActivity) next(tracker);
        click(screen, R.id.save);
        // Saving with an empty name is refused before anything is posted.
        assertEquals("Please Enter A Group Name", toast());
        ((EditText) screen.findViewById(R.id.et_circle_name)).setText(" Family ");
        click(screen, R.id.save);
        waitFor(screen::isFinishing);
        // Surrounding spaces are trimmed before the name is posted.
        assertEquals("Family", server.lastPost("NewCircle").get("circle_name"));
        waitFor(() -> circles.getCount() == 3);
        assertEquals("Family", text(circles.getAdapter().getView(1, null, circles).findViewById(R.id.group_name)));
        db = new DatabaseHandler(context);
        db.open();
        // The new circle's local id comes from the list item id at position 1, and the creator is
        // stored there as user type 1 with sharing policy 1.
        int id = (int) circles.getItemIdAtPosition(1);
        assertEquals(1, db.getUsertypeid(pref("UserId"), id));
        assertEquals(1, db.getPolicyId(pref("UserId"), id));

        // The account is deleted on the server, so a second circle request fails: the app shows
        // "Please Try Again" and keeps the screen open.
        post("response", "requestForDeletingAccount", "yes", "userID", pref("UserId"));
        NewCircleActivity again = start(NewCircleActivity.class, new Intent());
        ((EditText) again.findViewById(R.id.et_circle_name)).setText("Work");
        click(again, R.id.save);
        waitFor(() -> "Please Try Again".equals(toast()));
        assertTrue(!again.isFinishing());
    }
}
