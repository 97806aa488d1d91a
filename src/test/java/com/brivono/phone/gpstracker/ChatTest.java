/*
 * Drives the chat screens under Robolectric against the test server, using CHAT pushes, taps and
 * typed text, then checks the lists, the chats table and what the server received. Each test logs
 * a user in and either gets a friend into her circle through the server or inserts chat rows
 * through the content provider. The shared `friend` field is the other party's device id: push
 * sends from it and openChat opens a chat with it. Tests reassign `friend` before a push or
 * openChat to change who is on the other side. annWithBob must run first when a test needs a
 * registered friend, because it sets `friend` and logs Ann in again so Login returns Bob.
 */
package com.brivono.phone.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.MyChats;
import com.brivono.phone.gpstracker.database.MyContacts;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatTest extends AppTest {

    /**
     * Device id of the other party, read by push as the sender and by openChat as the chat
     * partner; it is set by annWithBob or by hand in a test.
     */
    String friend;

    /** Ann logs in, Bob joins her circle on the server, Ann logs in again: Login brings both. */
    private ActivityTracker annWithBob(String annPhone, String bobPhone) throws Exception {
        logIn("Ann", annPhone, "pw");
        DatabaseHandler db = new DatabaseHandler(context);
        db.open();
        // The circle id comes from the local database after the first login, so the invite and
        // accept posts below target Ann's own circle.
        String circle = "" + db.getcircleId();
        int bob = server.addUser("Bob", "Test", bobPhone, "bob@example.com", "pw");
        // The id is built from the phone number, so tests that pass different numbers get
        // different device ids.
        friend = "bob-" + bobPhone;
        // Registers Bob's device id on the server, so later Login answers can carry it to Ann's
        // device.
        post("Login", "newdeviceId", friend, "userIdForDetails", "" + bob);
        post("InviteFriend", "sendInvitationRequest", "yes", "circle_id", circle, "reciever_contact_no", bobPhone, "currentTime", "now");
        post("AcceptInvitation", "invitationAccepted", "yes", "circle_id", circle, "request_receiver_id", "" + bob, "user_type_id", "2");
        // The second login reloads circles from the server, so Bob is stored locally before the
        // tracker is handed back.
        return logIn(Integer.parseInt(pref("UserId")), "Ann", "pw");
    }

    /** A CHAT push from `friend` to `to` as GCM delivers it, `top` in front. */
    private void push(String message, String to, Activity top) {
        // Robolectric's ActivityManager is made to report `top` as the task in front, so the push
        // is handled as if that screen were showing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, top.getClass());
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // Every message comes from whatever `friend` holds at call time; the time of chat is
        // fixed, so tests do not rely on real clock values.
        push("CHAT", "FROM_USER_DEVICE_ID", friend, "senderName", "Bob", "TOUSER", to,
                "CHATMESSAGE", message, "TIME_OF_CHAT", "01-Jan-2030 10:00 AM");
    }

    private static ListView list(Activity a, int id) {
        // Waits because the tab contents and chat lists may not exist yet when the call that shows
        // them returns; the cast assumes the id names a ListView.
        waitFor(() -> a.findViewById(id) != null);
        return (ListView) a.findViewById(id);
    }

    private static CharSequence row(ListView l, int position, int id) {
        // Asks the adapter for a fresh row instead of reading an on-screen child, so positions
        // that are not laid out can still be read.
        return ((TextView) l.getAdapter().getView(position, null, l).findViewById(id)).getText();
    }

    private ChatActivity openChat() {
        ByteArrayOutputStream pic = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed to PNG gives the USERPIC bytes that the chat screen reads
        // from its intent.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, pic);
        return start(ChatActivity.class, new Intent(context, ChatActivity.class).putExtra("TOUSER", friend)
                .putExtra("USERNAME", "Bob").putExtra("USERPIC", pic.toByteArray()));
    }

    private int storedChats() {
        // Counts rows in the chats table straight through DatabaseHandler, so deletes are checked
        // in storage and not only in the list.
        return new DatabaseHandler(context).open().rawQuery("SELECT * FROM chats", null).getCount();
    }

    @Test
    public void chatsAndContactsTabsOpenTheChatWithTheFriend() throws Exception {
        ActivityTracker tracker = annWithBob("+447700900501", "+447700900502");
        // The img tag names a smiley that does not exist, which tests how the chat list renders
        // unknown images.
        push("Hi Ann<img src=\"no_such_smiley\">", pref("registrationID"), tracker); // notified, and listed below
        TabHost tabs = (TabHost) tracker.findViewById(android.R.id.tabhost);
        // Tab 1 holds the chats list and tab 2 holds the friends list.
        tabs.setCurrentTab(1);
        ListView chats = list(tracker, R.id.lvFriendsChat);
        waitFor(() -> chats.getCount() == 1);
        assertEquals("Bob", "" + row(chats, 0, R.id.tvSenderNameOrNumber));
        // U+FFFC is the object replacement character, so the unknown img tag became one embedded
        // object and not literal markup.
        assertEquals("Hi Ann\uFFFC", "" + row(chats, 0, R.id.tvUnreadMessage));
        assertEquals("1", "" + row(chats, 0, R.id.tvNoOfUnreadMessage));
        // Tapping the chat row starts ChatActivity, and the unread count of 1 travels with it.
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        Intent chat = shadowOf(tracker).getNextStartedActivity();
        assertEquals(friend, chat.getStringExtra("TOUSER"));
        assertEquals("Bob", chat.getStringExtra("USERNAME"));
        assertEquals(1, chat.getIntExtra("UNREAD_MESSAGE", 0));

        tabs.setCurrentTab(2);
        ListView friends = list(tracker, R.id.lvFriendList);
        waitFor(() -> friends.getCount() == 2); // Bob and the invite footer, not Ann herself
        ContentValues cat = new ContentValues(); // a friend without a stored picture
        cat.put("first_name", "Cat");
        cat.put("device_id", "cat");
        context.getContentResolver().insert(MyContacts.CONTENT_URI, cat);
        // The list picks up the new contact inserted through the provider without the tab being
        // reopened.
        waitFor(() -> friends.getCount() == 3);
        View row = friends.getAdapter().getView(0, null, friends);
        friends.getAdapter().getView(1, row, friends); // Bob's row reused for Cat
        assertTrue(((ImageView) row.findViewById(R.id.ivContactProfile)).getDrawable() == null);
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        chat = shadowOf(tracker).getNextStartedActivity();
        assertEquals(friend, chat.getStringExtra("TOUSER"));
        // The default of -1 makes sure the extra is really present: opening a chat from contacts
        // passes 0 unread.
        assertEquals(0, chat.getIntExtra("UNREAD_MESSAGE", -1));
        // Builds a real ChatActivity from the intent that the tap produced, so the unread state
        // changes through the app's own code.
        ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        tabs.setCurrentTab(1); // the opened chat marks Bob's message read
        waitFor(() -> "0".equals("" + row(list(tracker, R.id.lvFriendsChat), 0, R.id.tvNoOfUnreadMessage)));
        opened.destroy(); // a closed chat stops taking messages
        // Once the chat is destroyed, no receiver is left registered for the chat broadcast
        // action.
        assertTrue(shadowOf(tracker.getApplication()).getReceiversForIntent(new Intent("com.locator24.chat.CHATMESSAGE")).isEmpty());

        friend = "cat"; // Cat has no picture: a recycled chat row drops Bob's
        push("Hey", pref("registrationID"), tracker);
        ListView both = list(tracker, R.id.lvFriendsChat);
        // Two conversations now exist; Cat's newer one takes position 0 and Bob's moves to 1.
        waitFor(() -> both.getCount() == 2);
        View bobRow = both.getAdapter().getView(1, null, both);
        assertTrue(((ImageView) bobRow.findViewById(R.id.ivMessangerProfile)).getDrawable() != null);
        // Passing Bob's row as convertView for Cat's conversation must clear the old picture,
        // because Cat has none stored.
        both.getAdapter().getView(0, bobRow, both);
        assertEquals(null, ((ImageView) bobRow.findViewById(R.id.ivMessangerProfile)).getDrawable());
    }

    @Test
    public void chatShowsSendsSmileysTakesPushesAndDeletes() throws Exception {
        ActivityTracker tracker = annWithBob("+447700900511", "+447700900512");
        push("Hello", pref("registrationID"), tracker);
        ChatActivity chat = openChat();
        ListView messages = list(chat, R.id.listView1);
        waitFor(() -> messages.getCount() == 1);
        assertEquals("Hello", "" + row(messages, 0, R.id.singleMessage));

        EditText typed = (EditText) chat.findViewById(R.id.chatText);
        typed.setText("Fine ");
        // The caret sits after "Fine " (5 characters), so the chosen smiley goes in after the
        // space.
        typed.setSelection(5);
        click(chat, R.id.tbSmileyKeyboard);
        waitFor(() -> chat.smileyPanel.isVisible());
        // While the panel is open, the toggle's label switches to "Keys".
        assertEquals("Keys", "" + ((TextView) chat.findViewById(R.id.tbSmileyKeyboard)).getText());
        GridView smileys = (GridView) ((ViewGroup) chat.findViewById(R.id.smileyPager)).getChildAt(0);
        // Position 1 of the first smiley page is the smiley that is later posted as smiley_1.
        smileys.performItemClick(null, 1, smileys.getItemIdAtPosition(1));
        click(chat, R.id.chatText); // the text box hides the panel; one tap on the toggle opens it again
        waitFor(() -> !chat.smileyPanel.isVisible());
        click(chat, R.id.tbSmileyKeyboard);
        waitFor(() -> chat.smileyPanel.isVisible());
        click(chat, R.id.buttonSend);
        // The sent message shows up at once, without waiting for the server round trip.
        assertEquals(2, messages.getCount());
        Spanned sent = (Spanned) row(messages, 1, R.id.singleMessage);
        assertEquals(1, sent.getSpans(0, sent.length(), ImageSpan.class).length);
        assertEquals("", typed.getText().toString());
        // Posting happens in the background, so the test waits for a Chat post whose data names
        // this friend.
        waitFor(() -> server.lastPost("Chat") != null && server.lastPost("Chat").get("data").contains(friend));
        JSONObject data = new JSONObject(server.lastPost("Chat").get("data"));
        // The message is posted with the smiley as an img tag and not as an image span.
        assertEquals("Fine <img src=\"smiley_1\">", data.getString("CHATMESSAGE"));
        typed.setText("See you"); // a second message from the same screen reaches the server too
        click(chat, R.id.buttonSend);
        waitFor(() -> server.lastPost("Chat").get("data").contains("See you"));

        push("Still there?", pref("registrationID"), chat);
        // The four rows are Hello, the smiley message, See you and the pushed Still there?.
        waitFor(() -> messages.getCount() == 4);
        assertEquals("Still there?", "" + row(messages, 3, R.id.singleMessage));

        // A long press on the first row starts the action mode whose menu holds delete.
        messages.getOnItemLongClickListener().onItemLongClick(messages, messages.getAdapter().getView(0, null, messages), 0, 0);
        chat.mActionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Button -1 is DialogInterface.BUTTON_POSITIVE, which confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        waitFor(() -> messages.getCount() == 3);
        assertEquals("Still there?", "" + row(messages, 2, R.id.singleMessage));
        // The deleted message is removed from the table as well as from the list.
        assertEquals(3, storedChats());

        shadowOf(chat).clickMenuItem(R.id.deleteConversation);
        // Deleting the whole conversation empties both the list and the chats table.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        waitFor(() -> messages.getCount() == 0);
        assertEquals(0, storedChats());
    }

    @Test
    public void pushesForOthersStayOutOfTheOpenChat() {
        logIn("Cy", "+447700900521", "pw");
        // The chat is opened with a device id that no circle member has.
        friend = "dee-device";
        ChatActivity chat = openChat();
        ListView messages = list(chat, R.id.listView1);
        // A push addressed to another device is dropped, so nothing is stored.
        push("Not for you", "someone-else", chat);
        assertEquals(0, storedChats());
        friend = "eve-device";
        // A message from a third device while Dee's chat is open is stored and notified, but stays
        // out of the open list.
        push("From Eve", pref("registrationID"), chat);
        waitFor(() -> shadowOf(context.getSystemService(NotificationManager.class)).size() == 1);
        assertEquals(1, storedChats());
        assertEquals(0, messages.getCount());
    }

    @Test
    public void loadMoreAddsTheMessagesBeforeTheLastHundredAtTheTop() {
        logIn("Di", "+447700900531", "pw");
        friend = "dee-device";
        for (int i = 1; i <= 105; i++) {
            ContentValues v = new ContentValues();
            // Odd rows come from the friend and even rows from this device, so both directions are
            // present in the history.
            v.put("sender_device_id", i % 2 == 0 ? pref("registrationID") : friend);
            v.put("receiver_device_id", i % 2 == 0 ? friend : pref("registrationID"));
            v.put("time_of_chat", "01-Jan-2020 10:00 AM");
            v.put("read", 1);
            v.put("message", "m" + i);
            v.put("chat_with_device_id", friend);
            context.getContentResolver().insert(MyChats.CONTENT_URI, v);
        }
        ListView messages = list(openChat(), R.id.listView1);
        waitFor(() -> messages.getCount() == 101); // the load_more header and the last 100
        // Of 105 messages the last 100 are m6 to m105; position 0 is the header, so position 1 is
        // m6.
        assertEquals("m6", "" + row(messages, 1, R.id.singleMessage));
        // performClick returns true only if the load-more view has a click listener.
        assertTrue(messages.getChildAt(0).findViewById(R.id.loadMore).performClick());
        // The header is gone and m1 to m5 are added at the top: 100 + 5 = 105 rows.
        assertEquals(105, messages.getCount());
        // Position i now holds m(i+1): 0 is m1, 4 is m5, 5 is m6 and 104 is m105.
        for (int i : new int[] {0, 4, 5, 104})
            assertEquals("m" + (i + 1), "" + row(messages, i, R.id.singleMessage));
    }
}
