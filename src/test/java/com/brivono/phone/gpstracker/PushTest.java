/*
 * Sends each kind of push the app handles and checks the local SQLite tables, notifications,
 * started components and preferences. Most tests first run annAndBob, which creates Ann and Bob on
 * the server, puts each into the other's circle and logs Ann in, filling the ann, bob, hers and
 * his fields that the pushes and SQL asserts use. The overridden push addresses messages to this
 * device through three target keys; a test can pass its own target keys among the extras. q
 * flattens the first column of a query into one comma-separated string, so one equality assert
 * checks several rows.
 */
package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import com.brivono.phone.gpstracker.database.DatabaseHandler;

import java.util.Collections;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class PushTest extends AppTest {

    /**
     * User ids of Ann and Bob, and the ids of her circle and his, all kept as strings so they drop
     * straight into push data and query arguments.
     */
    private String ann, bob, hers, his;

    @Test
    public void pushesAboutAMemberUpdateHisDataAndChats() throws Exception {
        annAndBob("+447700900201", "+447700900202");
        push("member_moved", "moving_member_data", "[{new_lattitude: 52, new_longitude: 1, moving_user_id: " + bob + "}]");
        push("locationSharingPolicyChanged", "policy_changed_data", "[{circleID: " + hers + ", policyID: 2, userID: " + bob + "}]");
        push("a_user_profile_updated", "updated_data", "[{user_id: " + bob + ", first_name: Robert, last_name: Lee, image_path: '" + pic(bob) + "'}]");
        // Both the move and the profile update land in Bob's user row: latitude 52, longitude 1,
        // first name Robert.
        assertEquals("52,1,Robert", q("SELECT latitude || ',' || longitude || ',' || first_name FROM user WHERE _id = ?", bob));
        // The policy change touches only Bob's share in her circle (2); his own circle keeps 1.
        assertEquals("2,1", q("SELECT share_id FROM location_share WHERE user_id = ? ORDER BY circle_id", bob));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, ActivityTracker.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        push("CHAT", "FROM_USER_DEVICE_ID", "bob-dev", "senderName", "Bob", "CHATMESSAGE", "Hi", "TIME_OF_CHAT", "t");
        // Chat notifications use id 9001, apart from the id 0 that other notifications use.
        waitFor(() -> notification(9001) != null);
        assertEquals("Message from Bob", notification(9001).extras.getString("android.title"));
        // The incoming message is stored unread.
        assertEquals("0,Hi", q("SELECT read || ',' || message FROM chats"));
        // A message sent to bob-dev is added so the device update can be checked on an outgoing
        // row too.
        new DatabaseHandler(context).open().execSQL("INSERT INTO chats (sender_device_id, receiver_device_id, time_of_chat, read, message,"
                + " chat_with_device_id) VALUES (?, 'bob-dev', 't', 1, 'See you soon', 'bob-dev')", new Object[] {pref("registrationID")});
        push("a_user_device_updated", "updation_details", "[{updated_device_id: bob-new, user_id: " + bob + "}]");
        assertEquals("bob-new", q("SELECT device_id FROM user WHERE _id = ?", bob));
        // Rows that came from Bob get the new device id as sender and as chat partner.
        assertEquals("bob-new,bob-new", q("SELECT sender_device_id || ',' || chat_with_device_id FROM chats WHERE message = 'Hi'"));
        assertEquals("bob-new,bob-new", q("SELECT receiver_device_id || ',' || chat_with_device_id FROM chats WHERE message = 'See you soon'"));
    }

    @Test
    public void invitationNewMemberAndHelpPushesAreListedAndNotified() throws Exception {
        logIn("Ann", "+447700900211", "pw");
        ann = pref("UserId");
        bob = "" + server.addUser("Bob", "Lee", "+447700900212", "bob@example.com", "pw");
        his = circleOf(bob);
        push("add_circle_invitation", "notification_title", "Invitation", "invitation_message", "Bob invites you", "add_circle_data", "[{user_type_id: 2, first_name: Bob,"
                + " request_receiver_id: " + ann + ", contact_no: x, circle_id: " + his + ", circle_name: Bobs, request_sender_id: " + bob + ", image_path: x}]");
        // The invitation is stored under the id of Bob's circle.
        assertEquals("Bob,Bobs", q("SELECT sender_first_name || ',' || circle_name FROM invitation_info WHERE _id = ?", his));
        assertEquals(".ActivityInvitationAccept", cls(opens()));
        // Tapping the notification opens the accept screen for that circle.
        assertEquals(Integer.parseInt(his), opens().getIntExtra("invitation_circle_id", 0));
        hers = circleOf(ann);
        join(hers, "+447700900212", bob);
        String data = "[{'" + hers + "': [{id: " + bob + ", first_name: Bob, last_name: Lee, contact_no: x, image_path: '" + pic(bob)
                + "', latitude: 51, longitude: 0, device_id: bob-dev, policyID: 1}]}]";
        push("new_member_added", "all_device_id", "['other-dev']", "new_member_data", data);
        // With all_device_id naming another device, the push is not applied and Bob is not stored.
        assertEquals("", name(bob));
        push("new_member_added", "new_member_data", data, "notification_title", "New member", "new_member_message", "Bob joined");
        // Bob joins her circle as a plain member (type 2) with sharing policy 1.
        assertEquals("Bob,bob-dev,2,1", q("SELECT first_name || ',' || device_id || ',' || user_type_id || ',' || share_id FROM user JOIN circle_user c"
                + " ON c.user_id = _id JOIN location_share s USING (user_id, circle_id) WHERE _id = ? AND circle_id = ?", bob, hers));
        assertEquals(".ActivityTracker", cls(opens()));
        push("A_FRIEND_NEEDS_HELP", "needy_friend_data", "[{address: x, name: Bob, latitude: 51, longitude: 0}]");
        // The help notification uses id 0, the same as the other notifications.
        assertEquals("Bob needs help.", notification(0).tickerText.toString());
        // Each push with a title or message adds a row to the notification table, in arrival
        // order.
        assertEquals("Invitation,New member,Bob needs help.", q("SELECT message FROM notification ORDER BY _id"));
    }

    @Test
    public void leavingMemberGoesWithHisLastCircle() throws Exception {
        annAndBob("+447700900241", "+447700900242");
        push("a_member_left", "member_left_data", "[{leaving_member_id: " + bob + ", circle_id: " + hers + "}]");
        // After leaving her circle, Bob remains only in his own, as admin (type 1).
        assertEquals(his + ":1", q("SELECT circle_id || ':' || user_type_id FROM circle_user WHERE user_id = ?", bob));
        // Bob still shares a circle with Ann, so his user row stays.
        assertEquals("Bob", name(bob));
        push("admin_changed", "new_admin_data", "[{new_admin_id: " + ann + ", circle_id: " + his + ", user_type_id: 1, old_admin_id: " + bob + "}]");
        assertEquals(ann + ":1", q("SELECT user_id || ':' || user_type_id FROM circle_user WHERE circle_id = ?", his));
        // Once Ann is admin of his circle and he is out of all her circles, his user row is
        // deleted.
        assertEquals("", name(bob));
    }

    @Test
    public void removedMemberGoesWithHisLastCircle() throws Exception {
        annAndBob("+447700900251", "+447700900252");
        push("a_member_removed_from_circle", "data", "[{circle_id: " + hers + ", user_id: " + bob + "}]");
        // ?1 is bound twice, so both tables show that Bob is left only in his own circle.
        assertEquals(his + "," + his, q("SELECT circle_id FROM circle_user WHERE user_id = ?1 UNION ALL SELECT circle_id FROM location_share WHERE user_id = ?1", bob));
        push("you_are_removed_from_circle", "data", "[{circle_id: " + his + "}]", "other_user_id", "['" + bob + "']");
        // Ann's removal from his circle deletes that circle locally, leaving only hers.
        assertEquals(hers, q("SELECT _id FROM circle"));
        assertEquals("", name(bob));
    }

    @Test
    public void accountPushesDeleteTheUserOrDeactivateThisDevice() throws Exception {
        annAndBob("+447700900261", "+447700900262");
        push("an_user_account_deleted_synchronize", "user_id", bob, "new_admin_changes", "[{circle_id: " + his + ", new_admin_id: " + ann + "}]");
        assertEquals("", name(bob));
        // The account-deletion push also applies the new admin that it carries.
        assertEquals(ann + ":1", q("SELECT user_id || ':' || user_type_id FROM circle_user WHERE circle_id = ?", his));
        push("requestForUpdatedLocation");
        assertEquals(".services.GPSTrackerService", cls(app().getNextStartedService()));
        push("deactivate_device");
        assertEquals(".services.GPSTrackerService", cls(app().getNextStoppedService()));
        // Deactivation stops the tracking service, returns to the launcher, empties the user and
        // circle tables and clears the saved user id.
        assertEquals(".ActivityLauncher", cls(app().getNextStartedActivity()));
        assertEquals("", q("SELECT _id FROM user UNION ALL SELECT _id FROM circle"));
        assertEquals(null, pref("UserId"));
    }

    /** Ann logs in once the server's invite endpoints have put Bob in her circle and her in his. */
    private void annAndBob(String annPhone, String bobPhone) throws Exception {
        logIn("Ann", annPhone, "pw");
        ann = pref("UserId");
        bob = "" + server.addUser("Bob", "Lee", bobPhone, "bob@example.com", "pw");
        hers = circleOf(ann);
        his = circleOf(bob);
        // Gives Bob a device id on the server, so Ann's later Login answer stores it.
        post("Login", "newdeviceId", "bob-dev", "userIdForDetails", bob);
        join(hers, bobPhone, bob);
        join(his, annPhone, ann);
        // Logging in again brings both cross memberships into Ann's local database.
        logIn(Integer.parseInt(ann), "Ann", "pw");
    }

    private void join(String circle, String phone, String user) throws Exception {
        // An invite followed by its acceptance, which puts the user into the circle.
        post("InviteFriend", "sendInvitationRequest", "yes", "circle_id", circle, "reciever_contact_no", phone, "currentTime", "now");
        post("AcceptInvitation", "invitationAccepted", "yes", "circle_id", circle, "request_receiver_id", user, "user_type_id", "2");
    }

    private String circleOf(String user) throws Exception {
        // The Login answer for a user is keyed by circle id, and the first key is taken as that
        // user's circle.
        return new JSONObject(post("Login", "userIdForDetails", user)).keys().next();
    }

    /** A push addressed to this device, unless the extras say otherwise. */
    @Override
    protected void push(String kind, String... extras) {
        String me = pref("registrationID");
        // The registration id is placed under every target key the pushes use.
        String[] toMe = {"receiver_device_id", me, "all_device_id", "['" + me + "']", "TOUSER", me};
        // The extras follow these defaults in the array sent on.
        super.push(kind, Stream.concat(Stream.of(toMe), Stream.of(extras)).toArray(String[]::new));
    }

    private ShadowApplication app() {
        return shadowOf((Application) context);
    }

    private android.app.Notification notification(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** What tapping the last notification opens. */
    private Intent opens() {
        // Reads the intent that the PendingIntent of notification 0 would start.
        return shadowOf(notification(0).contentIntent).getSavedIntent();
    }

    private static String cls(Intent intent) {
        // The short class name starts with "." for classes in the app's package, as in
        // ".ActivityTracker".
        return intent.getComponent().getShortClassName();
    }

    private String pic(String user) {
        return server.baseUrl() + "image/" + user;
    }

    private String name(String user) {
        // Returns "" when the user row no longer exists, which tests use to check a deletion.
        return q("SELECT first_name FROM user WHERE _id = ?", user);
    }

    /** The first column of every row, joined by commas. */
    private String q(String sql, String... args) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = new DatabaseHandler(context).open().rawQuery(sql, args)) {
            while (c.moveToNext()) rows.append(rows.length() > 0 ? "," : "").append(c.getString(0));
        }
        return rows.toString();
    }
}
