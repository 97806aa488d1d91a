/*
 * Receives push messages through the GCM base service and dispatches each one by its "SM" extra to
 * a handler that updates the local database and content providers, sends "update" and "invalidate"
 * refresh broadcasts, and may post a notification. Before dispatching, onMessage loads the
 * "my_pref" preferences and the logout flag into fields, because isDeviceIdExists,
 * deactivateDevice and both notification helpers read them later. Most handlers first check that
 * the message targets this device, either by comparing one receiver ID or through
 * isDeviceIdExists. Chat messages are stored by the inner ChatSave task, which then either
 * broadcasts to the open chat screen or posts a chat notification. A NullPointerException during
 * dispatch is logged, and the wakeful intent is released in every case.
 */
package com.brivono.phone.gpstracker.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivono.phone.gpstracker.ActivityInvitationAccept;
import com.brivono.phone.gpstracker.ActivityLauncher;
import com.brivono.phone.gpstracker.ActivityTracker;
import com.brivono.phone.gpstracker.ChatActivity;
import com.brivono.phone.gpstracker.R;
import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.MyChats;
import com.brivono.phone.gpstracker.database.MyContacts;
import com.brivono.phone.gpstracker.recievers.GcmBroadcastReceiver;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GCMNotificationIntentService extends GCMBaseIntentService {
	/**
	 * Replaced with a new handler at the start of every onMessage; each handler opens it before
	 * use.
	 */
	DatabaseHandler db;
	public static final String TAG = "d";
	private static final int NOTIFICATION_ID = 9001;
	NotificationManager notificationManager;
	GoogleCloudMessaging gcm;
	/**
	 * Set from the "senderName" extra just before ChatSave is constructed; each ChatSave copies it
	 * in its constructor, so a later message cannot change the name a pending task will show.
	 */
	String messageSenderName;
	Context mContext;
	/**
	 * Read from preferences at the start of each onMessage; the value "1" makes both
	 * generateNotification and sendChatNotification skip posting.
	 */
	String log_out;
	NotificationCompat.Builder builder;
	Intent notificationIntent;
	SharedPreferences sharedPref;
	Container container;
	/**
	 * Set to 1 once an invitation has been stored; generateNotification combines it with a null
	 * data argument to choose the invitation-accept screen.
	 */
	int FLAG_ACCEPT_INVITATION = 0;
	/**
	 * Circle ID from the most recent invitation, copied into the invitation notification's intent
	 * as "invitation_circle_id".
	 */
	int Circle_Id;
	/**
	 * Static, so other classes can read the latest coordinates from a member_moved message without
	 * querying the database; both stay null until such a message is parsed.
	 */
	public static String MOVING_USER_UPDATED_LATITUDE = null;
	public static String MOVING_USER_UPDATED_LONGITUDE = null;

	public GCMNotificationIntentService() {

		super("GcmIntentService");
	}

	/**
	 * Builds and posts a legacy Notification unless the user is logged out. The tap target depends
	 * on the third argument: null together with FLAG_ACCEPT_INVITATION == 1 opens
	 * ActivityInvitationAccept with the pending circle ID; any non-null value, including "help"
	 * from the help handler or the JSON string from new_member_added, opens ActivityTracker.
	 */
	private void generateNotification(Context context, final String message,
			String new_member_added_data) {

		if (!"1".equals(log_out)) {
			int icon = R.drawable.ico;
			long when = System.currentTimeMillis();
			sharedPref = getSharedPreferences("my_pref", MODE_PRIVATE);
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(icon, message, when);
			String title = context.getString(R.string.app_name);

			if (new_member_added_data == null
					&& FLAG_ACCEPT_INVITATION == 1) {

				notificationIntent = new Intent(context,
						ActivityInvitationAccept.class);
				notificationIntent.putExtra("invitation_circle_id", Circle_Id);
				FLAG_ACCEPT_INVITATION = 1;

			} else if (new_member_added_data != null) {

				notificationIntent = new Intent(context, ActivityTracker.class);
			}
			if (new_member_added_data != null
					&& new_member_added_data.equals("help")) {
				notificationIntent = new Intent(context, ActivityTracker.class);

			}
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 that
			// matches this intent, so the new extras such as the circle ID are the ones delivered
			// on tap.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, title, message,
					contentIntent);
			// Auto-cancel removes the notification when it is tapped; sound and vibration come
			// from the system defaults.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			// Every call posts with id 0, so each new notification from this method replaces the
			// previous one. Chat notifications use NOTIFICATION_ID and are kept separate.
			notificationManager.notify(0, notification);
		}
	}

	/**
	 * Only logs the error; no retry or state change happens here.
	 */
	@Override
	protected void onError(Context context, String registrationID) {
		Log.d(TAG, "gcmnotificationService@@@@@@@@@@@@@@@@@@@@"
				+ " inside on error with id " + registrationID);

	}

	/**
	 * Runs for every received push. Only MESSAGE_TYPE_MESSAGE is processed; send-error and deleted
	 * types fall through empty branches. The handler is chosen by comparing the "SM" extra against
	 * fixed values in two chains: the first compares with the constant as receiver, so a missing
	 * SM matches nothing, and the second, starting at "you_are_removed_from_circle", runs
	 * afterwards for every message and calls equals on the extra itself. Early returns, like
	 * normal completion, still pass through the finally block.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onMessage(Context context, Intent intent) {

		Log.d(TAG, "gcmnotificationService@@@@@@@@@@@@@@@@@@@@"
				+ " inside on message with " + intent.getExtras());

		// A fresh database handler and image helper are created for each message and shared by
		// whichever branch runs.
		db = new DatabaseHandler(getApplicationContext());
		container = new Container();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		// The preferences must be loaded before dispatch because isDeviceIdExists and
		// deactivateDevice use the sharedPref field rather than loading their own.
		sharedPref = getSharedPreferences("my_pref", MODE_PRIVATE);
		log_out = sharedPref.getString("log_out", null);

		try {

			// With null or empty extras nothing is processed, but the finally block still releases
			// the wake lock.
			if (extras != null)

				if (!extras.isEmpty()) { // has effect of unparcelling Bundle

					if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
							.equals(messageType)) {

					} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
							.equals(messageType)) {

					} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
							.equals(messageType)) {
						// USERLIST messages are accepted and ignored.
						if ("USERLIST".equals(extras.get("SM"))) {
						} else if ("CHAT".equals(extras.get("SM"))) {

							// Chat handling: the message is dropped unless the trimmed TOUSER
							// value equals this device's stored registration ID.
							String senderRegID = extras
									.getString("FROM_USER_DEVICE_ID");
							String receiverRegId = extras.getString("TOUSER")
									.trim();

							messageSenderName = extras.getString("senderName");

							String pref_registration_id = sharedPref.getString(
									"registrationID", null);

							if (!receiverRegId.equals(pref_registration_id))
								return;

							String message = extras
									.getString("CHATMESSAGE");

							// Always null here; ChatSave receives it but does not store it.
							String sender_contact_no = null;

							String currentTime = extras.getString("TIME_OF_CHAT");

							// getRunningTasks(1) returns the front task, and the class name of its
							// top activity shows whether the chat screen is currently visible.
							ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							List<ActivityManager.RunningTaskInfo> taskInfo = manager
									.getRunningTasks(1);

							String currentRunningActivity = taskInfo.get(0).topActivity
									.getClassName();
							Log.d(TAG, "current Activity name "
									+ currentRunningActivity);

							// Three outcomes. If the chat screen is in front and its TOUSER equals
							// the sender, the message is stored as read ("1") and broadcast to
							// that screen. In every other case it is stored as unread ("0") and a
							// chat notification is posted after the insert.
							if (currentRunningActivity
									.equals("com.brivono.phone.gpstracker.ChatActivity")) {

								if (senderRegID
										.equals(ChatActivity.TOUSER)) {

									Log.d(TAG,
											" both parties are talking to each other . no need to send notification");

									ChatSave chatSave = new ChatSave("1",
											senderRegID, receiverRegId,
											message, currentTime,
											sender_contact_no, true);

									// The array is not read by ChatSave.doInBackground; all data
									// comes from the constructor.
									chatSave.execute(new String[] { null,
											null, null });

									Log.d(TAG,
											"onHandleIntent - CHAT ");

								} else {

									// send notification

									Log.d(TAG,
											"both parties are not talking to each other , send notification");

									ChatSave chatSave = new ChatSave("0",
											senderRegID, receiverRegId,
											message, currentTime,
											sender_contact_no, false);

									chatSave.execute(new String[] { null,
											null, null });
								}

							} else {

								// send notification

								Log.d(TAG,
										"receiving party is not at chat activity , send notification");

								ChatSave chatSave = new ChatSave("0",
										senderRegID, receiverRegId,
										message, currentTime,
										sender_contact_no, false);

								chatSave.execute(new String[] { null, null,
										null });
							}

						} else if ("add_circle_invitation".equals(extras
								.get("SM"))) {

							// Circle invitation: accepted only when receiver_device_id equals this
							// device's registration ID; otherwise the method returns before
							// anything is stored.
							Log.d(TAG, "got invitation request ");

							String receiver_device_id = extras
									.getString("receiver_device_id");
							String pref_registration_id = sharedPref.getString(
									"registrationID", null);

							if (!receiver_device_id.equals(pref_registration_id))
								return;

							String notification_message = extras
									.getString("invitation_message");

							String cirlce_data = extras
									.getString("add_circle_data");

							String currentTime = extras.getString("current_time");

							String notification_title = extras
									.getString("notification_title");

							try {

								// Only the first object of the add_circle_data array is used. A
								// missing key or a non-integer ID throws JSONException, which is
								// logged and skips storage and notification.
								JSONArray add_circle_data = new JSONArray(
										cirlce_data);
								JSONObject jsonData = add_circle_data
										.getJSONObject(0);

								int usertypeid = jsonData
										.getInt("user_type_id");
								String sender_first_name = jsonData
										.getString("first_name");
								int reqreceiver_id = jsonData
										.getInt("request_receiver_id");

								String sender_contact_no = jsonData
										.getString("contact_no");
								Circle_Id = jsonData.getInt("circle_id");

								String circle_name = jsonData
										.getString("circle_name");

								int reqsender_id = jsonData
										.getInt("request_sender_id");


								String image_path = jsonData
										.getString("image_path");

								// Circle_Id is assigned above so that it is stored here and also
								// travels with the notification's intent.
								db.open();

								db.insertInvitationInfo(
										sender_first_name,
										usertypeid,
										sender_contact_no,
										Circle_Id,
										reqsender_id,
										circle_name,
										reqreceiver_id,image_path);

								// Must be set before generateNotification is called with null
								// data, or the invitation screen would not be chosen.
								FLAG_ACCEPT_INVITATION = 1;

								// Adds an unread row (read_status 0) to the notifications
								// provider, carrying the title, body and server-supplied time.
								ContentValues cv = new ContentValues();
								cv.put("message",
										notification_title);
								cv.put("data",
										notification_message);
								cv.put("read_status",0);
								cv.put("time_of_notification",currentTime);

								Uri uri = getContentResolver().insert(com.brivono.phone.gpstracker.database.Notification.CONTENT_URI, cv);
								// parseId reads the new row ID from the last path segment of the
								// returned URI; here it is only logged.
								long newMessageID = ContentUris.parseId(uri);

								Log.d(TAG,"new URI ---> " +newMessageID);


								// The "update" action goes out as a normal broadcast through the
								// application context, while "invalidate" goes only to receivers
								// registered with LocalBroadcastManager in this process. Most
								// handlers below send the same pair after changing data.
								Intent update_intent  = new Intent();
								update_intent.setAction("update");
								getApplicationContext().sendBroadcast(update_intent);


								Intent invalidate_intent = new Intent();
								invalidate_intent.setAction("invalidate");
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);

								generateNotification(
										getApplicationContext(),
										notification_message, null);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if ("new_member_added".equals(extras
								.getString("SM"))) {

							// New member: new_member_data is an array whose first object maps each
							// circle ID key to an array whose first element describes the user.
							// For example [{"12":[{"id":5,...}]}] yields circle 12 and user 5.
							String data = extras.getString("new_member_data");
							Log.e(TAG, "new_member_added_message " + data);

							String notification_message = extras
									.getString("new_member_message");

							String notification_title = extras
									.getString("notification_title");
							String currentTime = extras.getString("current_time");

							boolean deviceIDfound = isDeviceIdExists(extras);

							if (!deviceIDfound)
								return;

							try {

								JSONArray jsonArray = new JSONArray(data);
								JSONObject json = jsonArray.getJSONObject(0);
								Iterator<?> keys = json.keys();

								// Each key is handled in turn; for every circle key a notification
								// row and a system notification are produced, so a user added to
								// two circles gives two rows.
								db.open();

								while (keys.hasNext()) {

									String circle_id = (String) keys.next();
									JSONArray value = new JSONArray(
											json.getString(circle_id));

									JSONObject new_user_Data = value
											.getJSONObject(0);

									int userId = new_user_Data.getInt("id");
									// Counted before the image download so the contact row is
									// inserted only when no user with this ID is stored yet; the
									// circle link and sharing policy below are written either way.
									int count = db.getUserCount(userId);

									String first_name = new_user_Data
											.getString("first_name");
									String last_name = new_user_Data
											.getString("last_name");
									String contact_no = new_user_Data
											.getString("contact_no");
									String image_path = new_user_Data
											.getString("image_path");

									String lat = new_user_Data
											.getString("latitude");
									String lang = new_user_Data
											.getString("longitude");
									String device_id = new_user_Data
											.getString("device_id");
									int share_id = new_user_Data
											.getInt("policyID");

									Bitmap userImage = container
											.getImageFromServer(image_path);

									if (count == 0) {

										// The downloaded picture is stored as a JPEG byte array at
										// quality 100 in the contact's image column.
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										userImage.compress(
												Bitmap.CompressFormat.JPEG, 100,
												stream);

										byte[] byteArray = stream.toByteArray();
										ContentValues userValues = new ContentValues();

										userValues.put("_id", userId);
										userValues.put(
												"first_name",
												first_name);
										userValues.put("last_name",
												last_name);
										userValues.put("mobile_no",
												contact_no);
										userValues.put("latitude", lat);
										userValues.put("longitude",
												lang);
										userValues
												.put("image", byteArray);
										userValues.put("device_id",
												device_id);

										getContentResolver().insert(
												MyContacts.CONTENT_URI,
												userValues);

									}

									// Circle keys must be numeric strings; parseInt throws
									// NumberFormatException for anything else. The type value 2 is
									// the same one a_member_left passes when removing a member.
									db.insertCircleUserInfo(
											Integer.parseInt(circle_id), userId, 2);
									// Records the sharing policy ID (policyID) for this user in
									// this circle.
									db.insertLocSharing(userId, share_id,
											Integer.parseInt(circle_id));

									ContentValues cv = new ContentValues();
									cv.put("message",
											notification_title);
									cv.put("data",
											notification_message);
									cv.put("read_status",0);
									cv.put("time_of_notification",currentTime);

									Uri uri = getContentResolver().insert(com.brivono.phone.gpstracker.database.Notification.CONTENT_URI, cv);
									ContentUris.parseId(uri);

									Intent update_intent  = new Intent();
									update_intent.setAction("update");
									getApplicationContext().sendBroadcast(update_intent);


									Intent invalidate_intent = new Intent();
									invalidate_intent.setAction("invalidate");
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);

									// Passing the raw data string (non-null) makes
									// generateNotification open ActivityTracker.
									generateNotification(
											getApplicationContext(),
											notification_message, data);
								}

								// Closed only after the loop finishes; a JSONException inside the
								// loop jumps past this line to the catch.
								db.close();

							} catch (JSONException e1) {

								e1.printStackTrace();
							}

						} else if ("A_FRIEND_NEEDS_HELP".equals(extras
								.getString("SM"))) {

							// Help request: handled only when this device's registration ID is
							// listed in all_device_id.
							boolean deviceIDfound = isDeviceIdExists(extras);

							if (!deviceIDfound)
								return;

							String data = extras.getString("needy_friend_data");
							String currentTime = extras.getString("current_time");

							Log.d(TAG, "friend need help" + data);

							try {

								JSONArray jsonArray = new JSONArray(data);
								JSONObject json = jsonArray.getJSONObject(0);

								String address = json.getString("address");
								String name = json.getString("name");

								String help_long = json.getString("longitude");
								String help_lat = json.getString("latitude");

								// Builds the title and body. For name "Sam" the title is "Sam
								// needs help." and the body lists latitude, longitude and address
								// separated by blank lines.
								String message = name + " " + "needs help.";
								String notification_data = "Latitude : "
										+ help_lat + "\n\nLongitude : "
										+ help_long + "\n\nAddress : " + address
										+ "\n\n";

								ContentValues cv = new ContentValues();
								cv.put("message",
										message);
								cv.put("read_status",0);
								cv.put("data",
										notification_data);
								cv.put("time_of_notification",currentTime);

								Uri uri = getContentResolver().insert(com.brivono.phone.gpstracker.database.Notification.CONTENT_URI, cv);
								long newMessageID = ContentUris.parseId(uri);

							    Log.d(TAG,"new URI ---> " +newMessageID);

								// The "help" marker makes the notification open ActivityTracker.
								// This branch sends no update or invalidate broadcast.
								generateNotification(getApplicationContext(),
										message, "help");

							} catch (JSONException e) {

								e.printStackTrace();
							}

						} else if ("member_moved".equals(extras.get("SM"))) {

							String data = extras
									.getString("moving_member_data");

							// The device check runs before logging but the return comes after, so
							// non-targeted messages are still logged.
							boolean deviceIDfound = isDeviceIdExists(extras);

							Log.d(TAG, "member_moved" + data);

							if (!deviceIDfound)
								return;

							try {

								JSONArray jsonArray = new JSONArray(data);

								JSONObject json = jsonArray.getJSONObject(0);

								String new_lattitude = json
										.getString("new_lattitude");
								String new_longitude = json
										.getString("new_longitude");
								// The static fields are set before the database update, so they
								// hold the new coordinates even if the moving_user_id lookup then
								// fails.
								MOVING_USER_UPDATED_LATITUDE =  new_lattitude;
								MOVING_USER_UPDATED_LONGITUDE =  new_longitude;

								int moving_user_id = json
										.getInt("moving_user_id");

								db.open();
								db.updateUserinfo(moving_user_id, new_lattitude,
										new_longitude);
								db.close();

							} catch (JSONException e) {

								e.printStackTrace();
							}


							// The refresh broadcasts sit outside the try, so they are sent even
							// when the payload could not be parsed.
							Intent update_intent  = new Intent();
							update_intent.setAction("update");
							getApplicationContext().sendBroadcast(update_intent);


							Intent invalidate_intent = new Intent();
							invalidate_intent.setAction("invalidate");
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);

						} else if ("a_member_left".equals(extras.get("SM"))) {

							// A member left a circle: their link to that circle is removed with
							// type "2".
							boolean deviceIDfound = isDeviceIdExists(extras);
							if (!deviceIDfound)
								return;

							String data = extras.getString("member_left_data");
							Log.d(TAG, "a_member_left" + data);
							try {

								JSONArray jsonArray = new JSONArray(data);
								JSONObject jsonObject = jsonArray
										.getJSONObject(0);

								String leaving_mmbr_id = jsonObject
										.getString("leaving_member_id");
								String circle_id = jsonObject
										.getString("circle_id");

								db.open();
								db.deleteFromCircleUser(circle_id,
										leaving_mmbr_id, "2");

								// The contact row is deleted only when fetchUserIdFromCircleUser
								// returns 0 for the leaving member, checked after this circle's
								// link was removed.
								if(db.fetchUserIdFromCircleUser(leaving_mmbr_id) == 0)
									db.deleteUser(leaving_mmbr_id);


								Intent update_intent  = new Intent();
								update_intent.setAction("update");
								getApplicationContext().sendBroadcast(update_intent);


								Intent invalidate_intent = new Intent();
								invalidate_intent.setAction("invalidate");
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if ("admin_changed".equals(extras.get("SM"))) {

							String data = extras.getString("new_admin_data");
							Log.d(TAG, "admin_changed" + data);
							boolean deviceIDfound = isDeviceIdExists(extras);
							if (!deviceIDfound)
								return;
							try {

								JSONArray jsonArray = new JSONArray(data);
								JSONObject jsonObject = jsonArray
										.getJSONObject(0);

								String new_admin_id = jsonObject
										.getString("new_admin_id");
								String circle_id = jsonObject
										.getString("circle_id");
								String user_type_id = jsonObject
										.getString("user_type_id");
								String old_admin_id = jsonObject
										.getString("old_admin_id");

								db.open();
								db.deleteFromCircleUser(circle_id,
										old_admin_id, "1");
								db.updateCircleUser(circle_id, new_admin_id,
										user_type_id);

								if(db.fetchUserIdFromCircleUser(old_admin_id) == 0)
									db.deleteUser(old_admin_id);

								db.close();

								Intent update_intent  = new Intent();
								update_intent.setAction("update");
								getApplicationContext().sendBroadcast(update_intent);


								Intent invalidate_intent = new Intent();
								invalidate_intent.setAction("invalidate");
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if ("locationSharingPolicyChanged"
								.equals(extras.get("SM"))) {

							// Policy change: all three IDs arrive as strings and are parsed to
							// int; a non-numeric value throws NumberFormatException, which neither
							// catch here handles.
							String data = extras
									.getString("policy_changed_data");
							Log.d("data", data + "location sharing");
							boolean deviceIDfound = isDeviceIdExists(extras);
							if (!deviceIDfound)
								return;

							try {

								JSONArray jsonArray = new JSONArray(data);
								JSONObject jsonObject = jsonArray
										.getJSONObject(0);
								String circleID = jsonObject
										.getString("circleID");
								String policyID = jsonObject
										.getString("policyID");
								String userID = jsonObject.getString("userID");

								db.open();
								db.updateLocationShare(
										Integer.parseInt(userID),
										Integer.parseInt(policyID),
										Integer.parseInt(circleID));
								db.close();
							} catch (JSONException e) {

								// SQLite failures are caught separately from JSON failures, and in
								// both cases the refresh broadcasts below still run.
								e.printStackTrace();
							} catch (SQLiteException e) {

								e.printStackTrace();
							}

							Intent update_intent  = new Intent();
							update_intent.setAction("update");
							getApplicationContext().sendBroadcast(update_intent);


							Intent invalidate_intent = new Intent();
							invalidate_intent.setAction("invalidate");
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);

						} else if (extras.getString("SM") != null
								&& extras
										.getString("SM")
										.equals("an_user_account_deleted_synchronize")) {

							// Account deletion: the user row is deleted before the payload is
							// parsed, so it is removed even if new_admin_changes is malformed.
							boolean deviceIDfound = isDeviceIdExists(extras);
							if (!deviceIDfound)
								return;

							String data = extras.getString("new_admin_changes");
							String deleting_account_user_id = extras
									.getString("user_id");
							Log.d("an_user_account_deleted_synchronize",
									"delete" + data + deleting_account_user_id);
							db.open();
							db.deleteUser(deleting_account_user_id);

							try {

								JSONArray json_array = new JSONArray(data);

								// Unlike most handlers, every element is processed; each names a
								// circle whose admin changes to new_admin_id, written with type
								// "1".
								for (int i = 0; i < json_array.length(); i++) {

									JSONObject json_object = json_array
											.getJSONObject(i);
									String circle_id = json_object
											.getString("circle_id");
									String new_admin_id = json_object
											.getString("new_admin_id");

									db.updateCircleUser(circle_id,
											new_admin_id, "1");
								}

							} catch (JSONException e) {

								e.printStackTrace();
							}
							Intent update_intent  = new Intent();
							update_intent.setAction("update");
							getApplicationContext().sendBroadcast(update_intent);


							Intent invalidate_intent = new Intent();
							invalidate_intent.setAction("invalidate");
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);

						}

						// A message already handled above also reaches this chain but matches none
						// of its values. A message without an SM extra throws NullPointerException
						// here, which the outer catch logs.
						if (extras.getString("SM").equals(
								"you_are_removed_from_circle")) {

							boolean IDFound = isDeviceIdExists(extras);
							if (!IDFound)
								return;

							// Removed from a circle: the circle ID comes from the first object of
							// "data", while other_user_id is a separate extra holding a JSON array
							// of user IDs.
							String data = extras.getString("data");
							Log.d(TAG, "you_are_removed_from_circle" + data);

							try {

								JSONArray json_array = new JSONArray(data);
								JSONObject jsonObject = json_array
										.getJSONObject(0);

								String circle_id = jsonObject
										.getString("circle_id");
								String other_user_id = extras
										.getString("other_user_id");

								db.open();
								// The circle is removed first; then each listed user's contact row
								// is deleted only when fetchUserIdFromCircleUser returns 0 for
								// them.
								db.deleteCircleName(circle_id);

								// When other_user_id is absent, only the circle is removed.
								if (other_user_id != null) {
									JSONArray otherUserID = new JSONArray(
											other_user_id);

									for (int i = 0; i < otherUserID.length(); i++) {

										String id = otherUserID.getString(i);

										if(db.fetchUserIdFromCircleUser(id) == 0)

											db.deleteUser(id);
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
							Intent update_intent  = new Intent();
							update_intent.setAction("update");
							getApplicationContext().sendBroadcast(update_intent);


							Intent invalidate_intent = new Intent();
							invalidate_intent.setAction("invalidate");
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);


						} else if (extras.getString("SM").equals(
								"a_member_removed_from_circle")) {

							// Another member removed from a circle: their circle link and their
							// location-sharing row for that circle are both deleted before the
							// contact check.
							boolean deviceIDfound = isDeviceIdExists(extras);
							if (!deviceIDfound)
								return;

							String data = extras.getString("data");
							Log.d(TAG, "a_member_removed_from_circle" + data);

							try {

								JSONArray json_array = new JSONArray(data);
								JSONObject jsonObject = json_array
										.getJSONObject(0);

								String circle_id = jsonObject
										.getString("circle_id");
								String user_id = jsonObject
										.getString("user_id");

								db.open();

								db.deleteCircleUserWhnMmbrDeleted(circle_id,
										user_id);
								db.deleteFromLocationShare(circle_id, user_id);



									// Deletes the contact only when fetchUserIdFromCircleUser
									// returns 0 for this user.
									if(db.fetchUserIdFromCircleUser(user_id) == 0)
										db.deleteUser(user_id);

								db.close();

							} catch (JSONException e) {
								e.printStackTrace();
							}

							Intent update_intent  = new Intent();
							update_intent.setAction("update");
							getApplicationContext().sendBroadcast(update_intent);


							Intent invalidate_intent = new Intent();
							invalidate_intent.setAction("invalidate");
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(invalidate_intent);


						} else if (extras.getString("SM").equals(
								"a_user_device_updated")) {

							// Device change for a user: contact and chat rows keyed by the old
							// registration ID are moved to the new one.
							String data = extras.getString("updation_details");
							Log.d(TAG, "a_user_device_updated" + data);

							boolean deviceIDfound = isDeviceIdExists(extras);
							if (!deviceIDfound)
								return;

							String userOldDeviceID = null;

							try {
								JSONArray j_a = new JSONArray(data);

								JSONObject j_o = j_a.getJSONObject(0);

								String updated_device_id = j_o
										.getString("updated_device_id");

								String user_id = j_o.getString("user_id");

								// The old device ID must be read directly from the user table
								// before the contacts update below overwrites it; otherwise the
								// chat rows could not be matched.
								SQLiteDatabase database = db.open();

								Cursor user = database.query("user",
										new String[] { "device_id" },
										"_id = ?", new String[] { user_id }, null, null,
										null);

								// If no row matches, userOldDeviceID stays null and String.valueOf
								// turns it into the text "null", so the chat updates match only
								// rows holding that text.
								if (user.moveToNext()) {

									userOldDeviceID = user.getString(user
											.getColumnIndex("device_id"));
								}
								user.close();

								ContentValues cv = new ContentValues();
								cv.put("device_id", updated_device_id);

								ContentResolver contentResolver = getContentResolver();
								contentResolver.update(MyContacts.CONTENT_URI,
										cv, "_id = ?", new String[] { user_id });

								cv.clear();

								ContentValues cv1 = new ContentValues();

								cv1.put("sender_device_id",
										updated_device_id);
								cv1.put("chat_with_device_id",
										updated_device_id);
								// Incoming messages from the user are the rows where both
								// chat_with and sender hold the old ID; both columns are rewritten
								// to the new ID.
								contentResolver.update(
										MyChats.CONTENT_URI,
										cv1,
										DatabaseHandler.CHAT_WITH_DEVICE_ID + " = ? AND "
												+ DatabaseHandler.SENDER_DEVICE_ID
												+ " = ?",
										new String[] {
												String.valueOf(userOldDeviceID),
												String.valueOf(userOldDeviceID) });

								cv1.clear();

								cv1.put("receiver_device_id",
										updated_device_id);
								cv1.put("chat_with_device_id",
										updated_device_id);

								// Outgoing messages to the user are the rows whose receiver is the
								// old ID; receiver and chat_with are both rewritten. No refresh
								// broadcast is sent in this branch.
								contentResolver.update(MyChats.CONTENT_URI,
										cv1, DatabaseHandler.RECEIVER_DEVICE_ID
												+ " = ?",
										new String[] { String
												.valueOf(userOldDeviceID) });
								db.close();

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if (extras.getString("SM").equals(
								"deactivate_device")) {

							Log.d(TAG, "deactivate_device");

							// Deactivation uses the same single-ID check as invitations rather
							// than the all_device_id list.
							String receiver_device_id = extras
									.getString("receiver_device_id");
							String pref_registration_id = sharedPref.getString(
									"registrationID", null);

							if (!receiver_device_id.equals(pref_registration_id))
								return;

							deactivateDevice();

						} else if (extras.getString("SM").equals(
								"a_user_profile_updated")) {

							// Profile update: no device-ID check is made, so every receiving
							// device applies it.
							String data = extras.getString("updated_data");
							Log.d(TAG, "a_user_profile_updated" + data);

							try {

								JSONArray jsonArray = new JSONArray(data);

								JSONObject jsonObject = jsonArray
										.getJSONObject(0);

								String user_id = jsonObject.getString("user_id");
								String first_name = jsonObject
										.getString("first_name");
								String last_name = jsonObject
										.getString("last_name");
								String image_path = jsonObject
										.getString("image_path");

								Bitmap userImage = container
										.getImageFromServer(image_path);

								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								// When the picture could not be fetched, nothing is compressed and
								// the image column is left out of the update, keeping the stored
								// picture.
								if (userImage != null)
								userImage.compress(Bitmap.CompressFormat.JPEG,
										100, stream);

								byte[] byteArray = stream.toByteArray();

								SQLiteDatabase database = db.open();

								ContentValues cv = new ContentValues();

								cv.put("first_name",
										first_name);
								cv.put("last_name",
										last_name);
								if (userImage != null)
								cv.put("image", byteArray);

								// Writes straight to the user table through the handle returned by
								// db.open(); only the "update" broadcast follows, with no
								// "invalidate".
								database.update("user", cv,
										"_id = ?", new String[] { user_id });

								db.close();

								Intent update_intent  = new Intent();
								update_intent.setAction("update");
								getApplicationContext().sendBroadcast(update_intent);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else if (extras.getString("SM").equals(
								"requestForUpdatedLocation")) {
							// Starts GPSTrackerService; if it is already running, Android delivers
							// another start command to it instead of creating a second instance.
							Intent in = new Intent(getApplicationContext(),
									GPSTrackerService.class);
							startService(in);
							Log.d(TAG, "requestForUpdatedLocation");

						}

					}
				}
		}

		catch (NullPointerException e) {

			// Any NullPointerException from the branches above, such as a missing TOUSER or
			// receiver_device_id extra or a null SM in the second chain, ends processing here
			// without rethrowing.
			e.printStackTrace();
			Log.d("nullpointer", "nullpointer" + e);
		}
		finally {
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Wipes the local state for this account: database records, chat and contact providers, and
	 * every preference including the stored registration ID. It then stops GPSTrackerService and
	 * opens ActivityLauncher with NEW_TASK and CLEAR_TASK so no earlier screen remains in the back
	 * stack. It relies on sharedPref having been loaded in onMessage.
	 */
	private void deactivateDevice() {

		db.open();
		db.deleteAllRecord();
		db.close();

		getContentResolver().delete(MyChats.CONTENT_URI, null, null);

		getContentResolver().delete(MyContacts.CONTENT_URI, null, null);

		SharedPreferences.Editor edit = sharedPref.edit();
		edit.clear();
		// commit writes the cleared preferences synchronously, so they are empty before the
		// launcher starts.
		edit.commit();

		Intent service_stop = new Intent(getApplicationContext(),
				GPSTrackerService.class);
		stopService(service_stop);

		Intent backtohome = new Intent(getApplicationContext(),
				ActivityLauncher.class);
		backtohome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(backtohome);

	}

	/**
	 * Returns true as soon as an element of the all_device_id JSON array equals this device's
	 * stored registration ID; for ["a","b"] with stored "b" it returns true at index 1. It returns
	 * false when nothing matches, when no ID is stored, or when parsing throws JSONException.
	 */
	private boolean isDeviceIdExists(Bundle extras) {
		String deviceRegistrationId = sharedPref.getString(
				"registrationID", null);

		boolean deviceIDfound = false;

		JSONArray allDeviceID;
		try {
			allDeviceID = new JSONArray(extras.getString("all_device_id"));

			for (int count = 0; count < allDeviceID.length(); count++) {

				if (allDeviceID.getString(count).equals(deviceRegistrationId))

					return true;
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return deviceIDfound;
	}

	/**
	 * Only logs the new registration ID; nothing is stored here.
	 */
	@Override
	protected void onRegistered(Context context, String registrationID) {
		Log.d("gcmnotificationService@@@@@@@@@@@@@@@@@@@@",
				"inside on registerd with id " + registrationID);

	}

	/**
	 * Only logs; preferences and local data are unchanged.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationID) {
		Log.d("gcmnotificationService@@@@@@@@@@@@@@@@@@@@",
				"inside on unregisterd with id " + registrationID);

	}

	/**
	 * Posts a chat notification titled with the sender's name unless logged out; tapping it opens
	 * ActivityTracker with "chatnotifaction" set to true. It always uses NOTIFICATION_ID, so a
	 * newer chat notification replaces the older one, and FLAG_ONE_SHOT lets its PendingIntent
	 * fire only once.
	 */
	@SuppressWarnings("deprecation")
	private void sendChatNotification(String senderName, String message) {

		if (!"1".equals(log_out)) {

			// Prepare intent which is triggered if the
			// notification is selected
			Intent resultIntent = new Intent(this, ActivityTracker.class);
			resultIntent.putExtra("chatnotifaction", true);

			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
					this).setContentTitle("Message from " + senderName)
					.setContentText(message).setSmallIcon(R.drawable.ico);
			// Set pending intent
			mNotifyBuilder.setContentIntent(resultPendingIntent);

			// Set Vibrate, Sound and Light
			int defaults = 0;
			// Lights, vibration and sound all use the system defaults.
			defaults = defaults | Notification.DEFAULT_LIGHTS;
			defaults = defaults | Notification.DEFAULT_VIBRATE;
			defaults = defaults | Notification.DEFAULT_SOUND;

			mNotifyBuilder.setDefaults(defaults);

			// Replaces the plain text set above with the message parsed as HTML; each img source
			// is looked up as a drawable resource name in this app's package.
			mNotifyBuilder.setContentText(Html.fromHtml(message,
					new Html.ImageGetter() {

						@Override
						public Drawable getDrawable(String source) {
							Resources res = getApplicationContext()
									.getResources();
							int resourceId = res
									.getIdentifier(source, "drawable",
											getApplicationContext()
													.getPackageName());
							// getIdentifier returns 0 when no drawable has that name; returning
							// null leaves that image undrawn.
							if (resourceId == 0) {
								return null;
							}
							Drawable drawable = res.getDrawable(resourceId);
							Log.d(TAG, "source " + source);
							// Html requires explicit bounds on a returned drawable; using its
							// intrinsic size draws it at natural size.
							drawable.setBounds(0, 0,
									drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
							return drawable;
						}
					}, null));
			// Set autocancel
			mNotifyBuilder.setAutoCancel(true);
			// Post a notification
			mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
		}
	}

	/**
	 * Stores one received chat message on a background thread, then on the main thread posts a
	 * chat notification if one is due. The constructor captures all values, so the service fields
	 * may change while the task waits.
	 */
	class ChatSave extends AsyncTask<String, Void, Void> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker's writes
		 * visible to the main-thread callback.
		 */
		boolean sendNotification = false;
		String read;
		String senderRegID;
		String receiverRegId;
		String message;
		String currentTime;
		String sender_contact_no;
		String message_sender_name;
		/**
		 * True only when the chat screen is open with this sender; it selects broadcasting over
		 * notifying.
		 */
		boolean needToSendBroadcast;

		public ChatSave(String read, String senderRegID, String receiverRegId,
				String message, String currentTime, String sender_contact_no,
				boolean sendBroadcast) {
			this.read = read;
			this.senderRegID = senderRegID;
			this.receiverRegId = receiverRegId;
			this.message = message;
			this.currentTime = currentTime;
			this.sender_contact_no = sender_contact_no;
			this.needToSendBroadcast = sendBroadcast;
			// Copies the service's current sender name at construction time.
			this.message_sender_name = messageSenderName;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// read is "1" or "0" from onMessage; any other non-numeric text would throw
			// NumberFormatException here.
			int read_status = Integer.parseInt(read);

			ContentValues values = new ContentValues();
			values.put("read", read_status);
			values.put("sender_device_id", senderRegID);
			values.put("receiver_device_id", receiverRegId);
			values.put("message", message);
			values.put("time_of_chat", currentTime);
			// chat_with_device_id is set to the sender, so the row belongs to the conversation
			// with that device.
			values.put("chat_with_device_id", senderRegID);

			Uri uri = getContentResolver().insert(MyChats.CONTENT_URI, values);
			long newRowID = ContentUris.parseId(uri);

			Log.d(TAG, "new uri after inserting values in my chats "
					+ uri.toString());

			if (needToSendBroadcast) {
				// setPackage limits delivery to receivers in this app; the extras carry the text,
				// time and new row ID so the open chat screen can add the message.
				Intent chatIntent = new Intent("com.locator24.chat.CHATMESSAGE");
				chatIntent.setPackage(getPackageName());

				chatIntent.putExtra("CHATMESSAGE", message);
				chatIntent.putExtra("TIMEOFCHAT", currentTime);
				chatIntent.putExtra("NEW_CHAT_ROW_ID", newRowID);

				sendBroadcast(chatIntent);
			} else {
				// A notification is scheduled only when the insert returned a positive row ID.
				if (newRowID > 0) {
					sendNotification = true;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			if (sendNotification) {
				// Runs on the main thread after doInBackground, using the captured sender name
				// rather than the current service field.
				sendChatNotification(message_sender_name, message);

			}
		}

	}
}
