/*
 * Covers circle management: inviting from phone contacts or a typed number, accepting, duplicate
 * and declined invitations, the notification list, and the circle settings screens (leave, remove
 * a member, switch admin). Tests build server state with post and the user, newCircle and join
 * helpers, then log in and drive the activities. They check toasts, the server's last post for
 * each endpoint and rows in the local providers. Some steps change the server by hand in the
 * middle of a test, so the app's next request fails and "Please Try Again" shows; the test then
 * restores the state so a retry succeeds.
 */
package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivono.phone.gpstracker.database.CircleProvider;
import com.brivono.phone.gpstracker.database.InvitationProvider;
import com.brivono.phone.gpstracker.database.Notification;
import com.brivono.phone.gpstracker.utils.Container;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class CircleTest extends AppTest {

    /** The phone's contacts provider, sorted by name as the app asks. */
    public static class Phones extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection, arguments and sort order, and returns the same two number
         * and name rows on every query.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME});
            c.addRow(new Object[] {"+44 7911 123713", "Bob Roe"});
            c.addRow(new Object[] {"+44 7911 123712", "Zoe Ann"});
            return c;
        }
        /**
         * Type lookups and writes are not supported and return null or 0.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void inviteFromContactsAndByHand() {
        // user appends 12 to a fixed prefix, giving Zoe the same number as the contact "Zoe Ann",
        // so that contact is a registered user.
        user("Zoe", 12);
        // Registers Phones under the system contacts authority, so the contact picker reads these
        // rows.
        Robolectric.setupContentProvider(Phones.class, "com.android.contacts");
        ActivityTracker tracker = logIn("Ivy", "+44 7911 123711", "pw");
        AdapterView<?> strip = (AdapterView<?>) tracker.findViewById(R.id.circle_member_list);
        // The add-member item is the last entry of the member strip.
        int add = strip.getCount() - 1;
        strip.performItemClick(strip.getAdapter().getView(add, null, strip), add, add);
        PausedExecutorService loading = new PausedExecutorService();
        // A paused executor holds the contacts load, so text typed in the search box arrives
        // before any data.
        ShadowPausedAsyncTask.overrideExecutor(loading);
        ContactListActivity contacts = (ContactListActivity) next(tracker);
        contacts.searchbox.setText("ann"); // typed before the contacts are loaded
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The override is removed first, then the held load runs to completion.
        loading.runAll();
        waitFor(() -> contacts.mSearchableAdapter != null);
        // "ann" matches only Zoe Ann, even though it was typed before the contacts loaded.
        assertEquals("[Zoe Ann]", contacts.person_name.toString());
        // Upper-case input matches the same contact, so the filter ignores case.
        contacts.searchbox.setText("ZOE");
        assertEquals("[Zoe Ann]", contacts.person_name.toString());
        contacts.contact_list.performItemClick(null, 0, 0);
        ActivityInvite invite = (ActivityInvite) next(contacts);
        invite._isd.setText("+44");
        click(invite, R.id.send_invitation);
        waitFor(invite::isFinishing);
        assertEquals("Invitation sent successfully", toast());
        // The contact's number is posted exactly as the phone stores it, spaces included.
        assertEquals("+44 7911 123712", server.lastPost("InviteFriend").get("reciever_contact_no"));
        assertEquals(tracker.sharedPref.getInt("circle_id", 0) + "", server.lastPost("InviteFriend").get("circle_id"));

        contacts.manual_contact.performClick();
        ActivityInvite manual = (ActivityInvite) next(contacts);
        manual._isd.setText("+44");
        // This is Ivy's own number, so the app refuses it without posting.
        manual._phoneno.setText("7911123711");
        click(manual, R.id.send_invitation);
        assertEquals("Already added in this circle", toast());
        // This number belongs to the Bob Roe contact, who has no server account, and the share
        // dialog comes up.
        manual._phoneno.setText("7911123713");
        click(manual, R.id.send_invitation);
        waitFor(() -> manual.share_dialog != null && manual.share_dialog.findViewById(R.id.share_).isShown());
    }

    @Test
    public void invitationAcceptedDuplicatedAndDeclined() throws Exception {
        ActivityTracker tracker = logIn("Bea", "+44 7911 123721", "pw");
        int abe = user("Abe", 22);
        String circle = newCircle(abe, "Abes");
        // The invite uses the number without plus sign or spaces, yet it still reaches Bea.
        post("InviteFriend", "circle_id", circle, "reciever_contact_no", "447911123721");
        TextView pending = (TextView) tracker.findViewById(R.id.pending_invitation);
        Activity accept = invitation(abe, circle);
        // The pending-invitation badge shows 1 once the invitation push is handled.
        waitFor(() -> "1".equals(pending.getText().toString()));
        click(accept, R.id.accept);
        waitFor(() -> "Now you are the member of this group".equals(toast()));
        assertEquals(Container.UserId, server.lastPost("NewMember").get("user_id"));
        assertEquals(circle, server.lastPost("NewMember").get("circle_id"));
        // After accepting, the badge is emptied and not set to 0.
        waitFor(() -> "".equals(pending.getText().toString()));
        // The circle now lists Abe and Bea.
        assertEquals(2, detail(circle).circleMemberList.getCount());

        click(invitation(abe, circle), R.id.accept);
        // Accepting the same circle again is rejected, and the stored invitation is still removed.
        waitFor(() -> "Already added".equals(toast()));
        assertEquals(0, count(InvitationProvider.CONTENT_URI, null));

        int cal = user("Cal", 23);
        click(invitation(cal, newCircle(cal, "Cals")), R.id.decline);
        assertEquals(0, count(InvitationProvider.CONTENT_URI, null));
        // Declining posts no AcceptInvitation for Cal's circle, so the last such post is still the
        // one for Abe's circle.
        assertEquals(circle, server.lastPost("AcceptInvitation").get("circle_id"));
    }

    @Test
    public void notificationsListedReadDeletedAndCleared() {
        ActivityTracker tracker = logIn("Nia", "+44 7911 123731", "pw");
        for (String name : new String[] {"Amy", "Ben"}) {
            push("A_FRIEND_NEEDS_HELP", "all_device_id", "['" + pref("registrationID") + "']",
                    "needy_friend_data", "[{address:Here, latitude:1, longitude:2, name:" + name + "}]");
        }
        waitFor(() -> "2".equals(((TextView) tracker.findViewById(R.id.notifications)).getText().toString()));
        click(tracker, R.id.notifications);
        Activity list = next(tracker);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> rows.getCount() == 2);
        // Opening the list marks every notification read.
        assertEquals(0, count(Notification.CONTENT_URI, "read_status = 0"));
        // The newest notification comes first, so Ben is at position 0.
        assertEquals("Ben needs help.", ((Cursor) rows.getItemAtPosition(0)).getString(1));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete_notification).performClick();
        waitFor(() -> rows.getCount() == 1);
        assertEquals("Amy needs help.", ((Cursor) rows.getItemAtPosition(0)).getString(1));
        shadowOf(list).clickMenuItem(R.id.clearNotification);
        waitFor(() -> rows.getCount() == 0);
    }

    @Test
    public void circleOptionsLeaveRemoveSwitchAdminAndDeleteMember() throws Exception {
        int dan = user("Dan", 41), xia = user("Xia", 42), wes = user("Wes", 43);
        String family = newCircle(dan, "Family"), solo = newCircle(dan, "Solo");
        int yan = user("Yan", 44);
        String club = newCircle(yan, "Club");
        join(family, xia);
        join(family, wes);
        join(club, dan);
        logIn(dan, "Dan", "pw");

        FragmentMenu menu = start(FragmentMenu.class, new Intent().putExtra("drawer_position", 1));
        click(menu, R.id.circle_option);
        Activity settings = next(menu);
        ListView circles = (ListView) settings.findViewById(R.id.allcircle_list);
        // Four rows: Dan's own circle plus Family, Solo and Club; his own circle is at position 0.
        assertEquals(4, circles.getCount());
        String own = "" + circles.getItemIdAtPosition(0);
        circles.performItemClick(null, 1, circles.getItemIdAtPosition(1));
        ActivityCircleDetail detail = (ActivityCircleDetail) next(settings);
        assertEquals("Family", detail.circleName.getText().toString());
        // Family holds Dan, Xia and Wes.
        assertEquals(3, detail.circleMemberList.getCount());
        click(detail, R.id.leave_circle);
        // The admin cannot leave a circle with other members until he names a new admin.
        assertEquals("Please Switch Admin", toast());
        click(detail, R.id.edit_);
        waitFor(() -> row(detail, 2, R.id.delete).getVisibility() == View.VISIBLE);
        // Wes is taken out on the server first, so the app's own removal fails and shows the retry
        // toast.
        post("LeaveCircle", "circleID", family, "leaving_member_id", "" + wes, "remove_me_from_circle", "yes");
        row(detail, 2, R.id.delete).performClick();
        waitFor(() -> "Please Try Again".equals(toast()));
        // Wes is put back, so the retried removal succeeds and the screen finishes.
        join(family, wes);
        row(detail, 2, R.id.delete).performClick();
        waitFor(detail::isFinishing);
        assertEquals("" + wes, server.lastPost("RemoveMember").get("removingUserID"));

        ActivityCircleDetail switching = detail(family);
        // Ticking Xia (position 1) as admin makes the leave request name her as the new admin.
        row(switching, 1, R.id.cb_make_admin).performClick();
        assertEquals("" + xia, leave(switching).get("newAdminID"));
        // Leaving a circle where he is the only member deletes the circle.
        assertEquals("yes", leave(detail(solo)).get("remove_circle"));
        ActivityCircleDetail leaving = detail(club);
        // Dan is removed from Club on the server first, so his leave request fails.
        post("RemoveMember", "circleID", club, "circleAdminID", "" + yan, "removingUserID", "" + dan);
        ShadowToast.reset();
        click(leaving, R.id.leave_circle);
        waitFor(() -> "Please Try Again".equals(toast()));
        join(club, dan);
        assertEquals("yes", leave(leaving).get("remove_me_from_circle"));
        leave(detail(own));
        // Dan's own circle cannot be left, and no request finishes the screen.
        assertEquals("You can't leave this group", toast());
        // Only one circle remains in the local provider.
        assertEquals(1, count(CircleProvider.CONTENT_URI, null));

        Cursor shown = (Cursor) circles.getItemAtPosition(0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        // Pausing and resuming the settings screen reloads the list and closes the old cursor.
        waitFor(shown::isClosed);
        assertEquals(1, ((ListView) settings.findViewById(R.id.allcircle_list)).getCount());
    }

    private static int user(String name, int n) {
        // n is appended to a fixed prefix, so n 22 gives "+44 7911 123722"; n must be two digits
        // to keep numbers the same length.
        return server.addUser(name, "Test", "+44 7911 1237" + n, name + "@example.com", "pw");
    }

    private static void join(String circle, int user) throws Exception {
        // Accepts without an invite step, so the user is added straight to the circle.
        post("AcceptInvitation", "circle_id", circle, "request_receiver_id", "" + user);
    }

    private static String newCircle(int admin, String name) throws Exception {
        // Creates the circle on the server and returns the new_circle_id field of the reply.
        return new JSONObject(post("NewCircle", "user_id", "" + admin, "circle_name", name)).getString("new_circle_id");
    }

    private int count(Uri uri, String where) {
        // try-with-resources closes the cursor once the count is read.
        try (Cursor c = context.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    private ActivityCircleDetail detail(String circle) {
        // The circle id extra is passed as an int, so the string id is parsed first.
        return start(ActivityCircleDetail.class, new Intent().putExtra("id", Integer.parseInt(circle)));
    }

    private static View row(ActivityCircleDetail detail, int position, int id) {
        // Builds a fresh row from the member adapter, so views at any position can be read or
        // clicked.
        return detail.circleMmbrAdapter.getView(position, null, detail.circleMemberList).findViewById(id);
    }

    private static java.util.Map<String, String> leave(ActivityCircleDetail detail) {
        // Returns the fields of the LeaveCircle post, which the test inspects once the screen has
        // finished.
        click(detail, R.id.leave_circle);
        waitFor(detail::isFinishing);
        return server.lastPost("LeaveCircle");
    }

    private Activity invitation(int sender, String circle) {
        push("add_circle_invitation", "receiver_device_id", pref("registrationID"), "invitation_message", "Join", "add_circle_data",
                "[{user_type_id:2, first_name:S, contact_no:1, circle_name:C, image_path:'', request_receiver_id:"
                        + Container.UserId + ", circle_id:" + circle + ", request_sender_id:" + sender + "}]");
        NotificationManager nm = (NotificationManager) context.getSystemService("notification");
        // Starts the accept screen from the intent saved in the first notification's
        // PendingIntent, as a tap on that notification would.
        return start(ActivityInvitationAccept.class, shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
    }
}
