/*
 * Shows one conversation between this device and a peer, stored in a local chats table, and lets
 * the user page back through older messages, send new ones, receive incoming ones and delete
 * messages. onCreate reads the peer from the Intent and the own ID from shared preferences, counts
 * the conversation's rows, and posts a Runnable that loads the newest page into the adapter.
 * Sending goes from buttonSend through sendChatMessage, which stores the row via the content
 * provider, shows it and hands a JSON payload to messageSender. startIndex and limit are shared
 * between the first load and each "load more" click. mActionMode links long click, item click and
 * the delete callback.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivono.phone.gpstracker.adapter.ChatArrayAdapter;
import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.MyChats;
import com.brivono.phone.gpstracker.smiley.Communicator;
import com.brivono.phone.gpstracker.smiley.SmileyMainFragment;
import com.brivono.phone.gpstracker.smiley.TabsViewPagerFragmentActivity;
import com.brivono.phone.gpstracker.smiley.Variables;
import com.brivono.phone.gpstracker.utils.ChatMessage;
import com.brivono.phone.gpstracker.utils.ConnectionDetector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks, list item clicks and smiley-panel callbacks, so listeners are set to
 * this activity rather than to separate objects.
 */
public class ChatActivity extends FragmentActivity
		implements View.OnClickListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener, Communicator {

	/**
	 * Raw image bytes from the Intent, decoded into the action bar icon; it must be non-null
	 * because its length is read in onCreate.
	 */
	private byte[] userPic;
	private String userName;
	private static final String TAG = "d";
	/**
	 * Offset for the SQLite "LIMIT offset, count" clause; it stays 0 unless the conversation has
	 * more rows than limit.
	 */
	int startIndex;
	/**
	 * Page size for each load; getMoreRecordsUpdateUI shrinks it to the remaining row count on the
	 * final page.
	 */
	int limit = 100;
	private Handler handler;
	/**
	 * Own registration ID from preferences, used as a sender or receiver match in queries and as
	 * the sender when saving.
	 */
	public String FROM_USER_DEVICE_ID;
	View loadMoreView;
	int no_of_list_item_selected = 0;
	/**
	 * Peer device ID from the Intent, trimmed; rows whose sender_device_id equals it are shown as
	 * the other user's messages.
	 */
	public static String TOUSER;
	private Button loadMore, buttonSend;
	private EditText chatText;
	TabsViewPagerFragmentActivity smileyPanel;
	SharedPreferences sharedPref;
	ConnectionDetector connectionDetector;
	private ListView listView;
	public String applicationUserName;
	String contact_no;
	private ChatArrayAdapter chatArrayAdapter;
	Button sendButton;
	LayoutInflater inflater;
	ToggleButton smileyKeyboard;
	private static final int FIRST_SMILEY_PAGE = 0;
	FragmentManager fManager;
	MessageSender messageSender ;
	GoogleCloudMessaging gcm;
	SmileyMainFragment mainFragment;
	FragmentTransaction fragmentTransaction;
	InputMethodManager inputMethodManager;
	Editable currentText;
	int total_row_in_database;
	/**
	 * Non-null only while the contextual delete mode is open: set in onItemLongClick, cleared in
	 * onDestroyActionMode.
	 */
	protected ActionMode mActionMode;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smiley_fragment);
		
		// Must run before anything below, because it sets mainFragment and chatText, which the
		// list lookup and the Runnable use.
		initialize();
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		DatabaseHandler dbAdapter = new DatabaseHandler(this);
		final SQLiteDatabase database = dbAdapter.open();
		// The list lives inside the fragment's view, so the fragment must already have a view when
		// onCreate reaches this point.
		listView = (ListView) mainFragment.getView().findViewById(R.id.listView1);
		Intent i = getIntent();
		userName = i.getStringExtra("USERNAME");
		TOUSER = i.getStringExtra("TOUSER").trim();
		userPic = i.getByteArrayExtra("USERPIC");
		// Defaults to 0 when absent; the Runnable uses it to choose the scroll position.
		final int unreadMessageCount = i.getIntExtra("UNREAD_MESSAGE", 0);
		sharedPref = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
		FROM_USER_DEVICE_ID = sharedPref.getString("registrationID", null);
		applicationUserName = sharedPref.getString("username", "an user");
		contact_no = sharedPref.getString("contact_no", null);
		connectionDetector = new ConnectionDetector(this);
		setTitle(userName);
		// Decodes the picture bytes into a bitmap drawable.
		Drawable image = new BitmapDrawable(null, BitmapFactory.decodeByteArray(
				userPic, 0, userPic.length));
		getActionBar().setIcon(image);
		handler = new Handler();
		buttonSend = (Button)mainFragment.getView().findViewById(R.id.buttonSend);
		loadMore = (Button) loadMoreView.findViewById(R.id.loadMore);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.locator24.chat.CHATMESSAGE"));
		final String[] ss = { "_id", "message",
				"sender_device_id", "time_of_chat", };
		// Order matches the four placeholders: two values for the sender condition, then two for
		// the receiver condition, so messages in both directions match.
		final String[] selectionArgs = { TOUSER,
				FROM_USER_DEVICE_ID, TOUSER, FROM_USER_DEVICE_ID, };
		Log.d(TAG, "to user " + TOUSER);
		Log.d(TAG, "from user " + FROM_USER_DEVICE_ID);
		
		/*
		 * Selecting total row count so that we can take decision whether we
		 * should display load more button and use them to decide how many rows
		 * to load in listview
		 */
		String queryForTotalNoOfrow = "SELECT COUNT(*) AS total_row_count FROM chats"
				+ " WHERE ( sender_device_id = ? OR sender_device_id = ? )"
				+ " AND ( receiver_device_id = ? OR receiver_device_id = ?  )";
		// Example: 250 matching rows and limit 100 give startIndex 150 and a "load more" header,
		// so the first page is rows 150 to 249; with 100 rows or fewer startIndex stays 0 and no
		// header is added.
		Cursor cursor1 = database.rawQuery(queryForTotalNoOfrow, selectionArgs);
		if (cursor1 != null && cursor1.moveToNext()) {
			total_row_in_database = cursor1.getInt(cursor1
					.getColumnIndex("total_row_count"));
			if (total_row_in_database > limit) {
				startIndex = total_row_in_database - limit;
				listView.addHeaderView(loadMoreView);
			}
		}
		cursor1.close();
		// startIndex and limit are appended as numbers into the LIMIT clause; c.total_rows counts
		// every row in chats, not only this conversation.
		final String query = "SELECT _id,message,sender_device_id,time_of_chat,"
				+ "c.total_rows FROM chats  t ,"
				+ " ( SELECT COUNT(*) total_rows FROM chats) c"
				+ " WHERE ( sender_device_id = ? OR sender_device_id = ? )"
				+ " AND ( receiver_device_id = ? OR receiver_device_id = ?  ) LIMIT  "
				+ startIndex + ", " + limit;
		messageSender = new MessageSender();
		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		chatArrayAdapter = new ChatArrayAdapter(getApplicationContext(),
				R.layout.activity_chat_singlemessage);
		listView.setAdapter(chatArrayAdapter);
		loadMore.setOnClickListener(this);
		buttonSend.setOnClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		Cursor cur = database.rawQuery(query, null);
		if (cur != null && cur.moveToNext()) {
			total_row_in_database = cur.getInt(cur
					.getColumnIndex("total_rows"));
		}
		cur.close();
		// Posted to a Handler created on the main thread, so it runs on the UI thread after
		// onCreate returns and adds rows in cursor order.
		final Runnable runnable = new Runnable() {
			public void run() {
				Cursor cursor = database.rawQuery(query, selectionArgs);
				int row_count = cursor.getCount();
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						for (int i = 0; i < row_count; i++) {
							long messageID = cursor
									.getLong(cursor
											.getColumnIndex("_id"));
							String chat_message = cursor.getString(cursor
									.getColumnIndex("message"));
							String time = cursor.getString(cursor
									.getColumnIndex("time_of_chat"));
							String time_of_message = ""; /* time of message */
							time_of_message = getTimeOfMessage(time);
							// True when the peer sent the row, which marks the item as incoming
							// for the adapter.
							boolean other_user = cursor
									.getString(
											cursor.getColumnIndex("sender_device_id"))
									.equals(TOUSER);
							chatArrayAdapter.add(new ChatMessage(other_user,
									chat_message, time_of_message,messageID));
							chatText.setText("");
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
				// The handle opened in onCreate is closed here; each later page load opens its
				// own.
				database.close();
				// Example: 100 items with 3 unread selects position 97, so the view opens at the
				// unread block; otherwise it selects the last item.
				if (unreadMessageCount > 0) {
					listView.setSelection(chatArrayAdapter.getCount()
							- unreadMessageCount);
				} else {
					listView.setSelection(chatArrayAdapter.getCount() - 1);
				}
			}
		};
		handler.post(runnable);
		// Marks the peer's messages read as soon as the conversation is opened.
		updateReadStatus(TOUSER);
	}

	/**
	 * Finds the layout's SmileyMainFragment, caches its views, and adds the smiley panel hidden,
	 * so the toggle can later show or hide it without adding it again.
	 */
	private void initialize() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fManager = getSupportFragmentManager();
		mainFragment=(SmileyMainFragment) fragmentManager
				.findFragmentById(R.id.fragment_2);
		chatText= (EditText) mainFragment.getView().findViewById(R.id.chatText);
		chatText.requestFocus();
		smileyKeyboard= (ToggleButton) mainFragment.getView().findViewById(R.id.tbSmileyKeyboard);
		sendButton=(Button)mainFragment.getView().findViewById(R.id.buttonSend);
		smileyPanel = TabsViewPagerFragmentActivity
				.newInstance(FIRST_SMILEY_PAGE);
		smileyPanel.setRetainInstance(true);

		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.main_viewgroup, smileyPanel);
		// Hidden at start so typing begins with the soft keyboard rather than the smiley panel.
		fragmentTransaction.hide(smileyPanel);
		fragmentTransaction.commit();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		smileyKeyboard.setOnClickListener(this);
		chatText.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Asks for confirmation before removing every stored message exchanged with the peer.
		case R.id.deleteConversation:
			AlertDialog.Builder alert = new AlertDialog.Builder(
					this);
			alert.setTitle("Delete confirmation");
			alert.setMessage("Do you want to delete this conversation ?");
			alert.setPositiveButton("Delete",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							deleteConversation(TOUSER);
						}
					});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();

						}
					});
			alert.create();
			alert.show();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// If the smiley panel is open, performClick flips the toggle, and onClick then hides the
		// panel instead of leaving the screen.
		if (smileyKeyboard.isChecked()) {
			smileyKeyboard.performClick();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Deletes through the content provider by chat_with_device_id; the adapter is cleared only
	 * when at least one row was removed.
	 */
	private void deleteConversation(String chatWithDeviceID) {
		int no_of_row_deleted = getContentResolver().delete(
				MyChats.CONTENT_URI,
				"chat_with_device_id = ?",
				new String[] { chatWithDeviceID });
		if (no_of_row_deleted > 0) {
			chatArrayAdapter.clearAll();
		}
	}

	@SuppressLint("NewApi") protected void deleteMessages(String[] selectedIDs, String toUser) {
		// Builds one placeholder per ID, for example 3 IDs give "_id IN (?,?,?)", so the IDs bind
		// as selection arguments.
		String whereCondition = "_id IN (";
		int length = selectedIDs.length;
		for (int i = 0; i < length; i++) {
			if (i == length - 1) {
				whereCondition = whereCondition + "?)";
			} else {
				whereCondition = whereCondition + "?,";
				
			}
			
		}
		int no_of_row_deleted = getContentResolver().delete(
				MyChats.CONTENT_URI,
				whereCondition,selectedIDs);
		// Finishing the action mode runs onDestroyActionMode, which clears the adapter's
		// selection.
		if (no_of_row_deleted > 0) {
			chatArrayAdapter.remove(selectedIDs);
			chatArrayAdapter.notifyDataSetChanged();
			mActionMode.finish();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String getTimeOfMessage(String time) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"dd-MMM-yyyy hh:mm a");
		Date today = new Date();
		String currentTime = dateFormatter.format(today);
		String timeToReturn = null;
		try {
			Date currentDate = dateFormatter.parse(currentTime);
			Date dateOfChat = dateFormatter.parse(time);
			long diff = currentDate.getTime() - dateOfChat.getTime();
			// hours
			long diffHours = diff / (60 * 60 * 1000);
			if (diffHours <= 24) {
				/*
				 * display only time because chat happened within the last 24
				 * hours
				 */
				SimpleDateFormat onlyTimeFormatter = new SimpleDateFormat(
						"hh:mm a");
				timeToReturn = onlyTimeFormatter.format(dateOfChat);
			} else if (diffHours > 24 && diffHours <= 48) {
				timeToReturn = "Yesterday";
			} else {
				SimpleDateFormat onlyDateFormatter = new SimpleDateFormat(
						"dd-MMM-yyyy hh:mm a");
				timeToReturn = onlyDateFormatter.format(dateOfChat);
			}
		} catch (ParseException e) {
			// If either string does not match the pattern, the method returns null.
			e.printStackTrace();
		}
		return timeToReturn;
	}

	/**
	 * Runs the update on a background thread, setting read to 1 on this peer's rows whose read
	 * status is still 0.
	 */
	private void updateReadStatus(final String senderDeviceID) {
		/*
		 * update read status for senderDeviceID i.e others from whom we have
		 * received messages
		 */
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... senderDeviceID) {
				// mark all your contact's message read
				ContentValues contentValues = new ContentValues();
				contentValues.put("read", 1);
				getContentResolver().update(
						MyChats.CONTENT_URI,
						contentValues,
						DatabaseHandler.CHAT_WITH_DEVICE_ID + " = ? AND "
								+ DatabaseHandler.READ_STATUS + " =0",
						new String[] { senderDeviceID[0] });
				return null;
			}

		}.execute(senderDeviceID);
	}

	@SuppressLint("SimpleDateFormat")
	private boolean sendChatMessage(String htmlString) {
		boolean sent = false;
		String deviceCurrentTime = new SimpleDateFormat("hh:mm a")
				.format(new Date());
		// used to store server and in local database
		String currentTime = new SimpleDateFormat("dd-MMM-yyyy hh:mm a") .format(new Date());
		
		// if device is not connected to internet
		if (!connectionDetector.isConnectingToInternet()) {
			// Show mesage box, device not connected to internet
			Toast.makeText(this, "Not connected to internet!",
					Toast.LENGTH_SHORT).show();
		}
		// if device is connected to internet
		else {
			// but message is empty
			if (htmlString.length() == 0) {
			} else {
			// Stored with read status "1" and chat_with_device_id set to the peer, so
			// deleteConversation and updateReadStatus find the row.
			long newMessageID=	saveChatinDatabase(FROM_USER_DEVICE_ID, TOUSER, currentTime,
						"1", htmlString, TOUSER);
				// used to display on UI
				chatArrayAdapter.add(new ChatMessage(false, htmlString, deviceCurrentTime,newMessageID));
				listView.setSelection(chatArrayAdapter.getCount() - 1);
				chatText.setText("");
				// used to send to server
				JSONObject chatData = new JSONObject();
				try {
					chatData.put("ACTION", "CHAT");
					chatData.put("TOUSER", TOUSER);
					chatData.put("FROM_USER_DEVICE_ID", FROM_USER_DEVICE_ID);
					chatData.put("CHATMESSAGE", htmlString);
					chatData.put("TIME_OF_CHAT", currentTime);
					chatData.put("sender_name", applicationUserName);
					messageSender.send(chatData.toString());					
					} catch (JSONException e) {
					e.printStackTrace();
				}
				sent = true;
			}
		}
		return sent;
	}

	/**
	 * The TOUSER parameter hides the static field of the same name; readStatus must be numeric,
	 * since Integer.parseInt throws otherwise.
	 */
	private long saveChatinDatabase(String senderDeviceID, String TOUSER,
			String currentTime, String readStatus, String chatMessage,
			String chatWithDeviceID) {
		ContentValues values = new ContentValues();
		values.put("sender_device_id", senderDeviceID);
		values.put("receiver_device_id", TOUSER);
		values.put("time_of_chat", currentTime);
		values.put("read", Integer.parseInt(readStatus));
		values.put("message", chatMessage);
		values.put("chat_with_device_id", chatWithDeviceID);
		Uri newUri = getContentResolver().insert(MyChats.CONTENT_URI,
				values);
		// The row ID is parsed from the last path segment of the URI returned by the insert.
		long newMessageID=	ContentUris.parseId(newUri);
		Log.d(TAG,"new URI while user has just sent a message "+newUri.toString());
		return newMessageID;
	}

	@Override
	public void onTabChanged(String tabId) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// isChecked already holds the state after this click: checked shows the panel and hides
		// the soft keyboard; unchecked reverses both.
		case R.id.tbSmileyKeyboard:
			if (smileyKeyboard.isChecked()) {
				fragmentTransaction = fManager.beginTransaction();
				fragmentTransaction.show(smileyPanel);
				smileyKeyboard
						.setBackgroundResource(R.drawable.keyboard);
				fragmentTransaction.commit();
				inputMethodManager.hideSoftInputFromWindow(
						chatText.getWindowToken(), 0);
			} else {
				fragmentTransaction = fManager.beginTransaction();
				fragmentTransaction.hide(smileyPanel);
				smileyKeyboard
						.setBackgroundResource(R.drawable.smiley_icon);
				fragmentTransaction.commit();
				inputMethodManager.showSoftInput(chatText, InputMethodManager.SHOW_IMPLICIT);
			}
			break;

		// Tapping the text field always returns to keyboard mode, hiding the panel and resetting
		// the toggle and its icon.
		case R.id.chatText:
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.hide(smileyPanel);
			fragmentTransaction.commit();
			smileyKeyboard.setChecked(false);
			smileyKeyboard
					.setBackgroundResource(R.drawable.smiley_icon);
			break;
		case R.id.buttonSend:
			// Whitespace-only text is not sent, but non-empty text is sent untrimmed.
			String htmlString = mainFragment.get_msg();
			int len=htmlString.trim().length();
			if(len>0)
			sendChatMessage(htmlString);
		
			break;
		case R.id.loadMore:
			getMoreRecordsUpdateUI();
			break;
		}
	}

	/*
	 * get the previous set of rows and add them to the top of the ListView
	 */
	private void getMoreRecordsUpdateUI() {
		DatabaseHandler db = new DatabaseHandler(this);
		SQLiteDatabase database = db.open();
		final String[] selectionArgs = { TOUSER,
				FROM_USER_DEVICE_ID, TOUSER, FROM_USER_DEVICE_ID, };
		// check if index is less than limit
		if (startIndex < limit) {
			limit = startIndex;
			startIndex = 0;
			listView.removeHeaderView(loadMoreView);
		} else if (startIndex == limit) {
			startIndex -= limit;
			listView.removeHeaderView(loadMoreView);
		} else {
			startIndex -= limit;
		}
		String query = "SELECT _id,message,sender_device_id,time_of_chat,"
				+ "c.total_rows FROM chats  t ,"
				+ " ( SELECT COUNT(*) total_rows FROM chats) c"
				+ " WHERE ( sender_device_id = ? OR sender_device_id = ? )"
				+ " AND ( receiver_device_id = ? OR receiver_device_id = ?  )"
				+ "  " + " LIMIT  " + startIndex + ", " + limit;
		// get cursor of next set of data
		Cursor cursor = database.rawQuery(query, selectionArgs);
		int row_count = cursor.getCount();
		// get listView previous last visible position
		int listViewPosition = listView.getLastVisiblePosition();
		if (cursor != null) {
			if (row_count > 0) {
				// now move cursor to last row
				cursor.moveToLast();
				for (int i = 0; i < row_count; i++) {
					long chatRowID = cursor.getLong(cursor.getColumnIndex("_id"));
						String chat_message = cursor.getString(cursor.getColumnIndex("message"));
						String time = cursor.getString(cursor.getColumnIndex("time_of_chat"));
						String time_of_message = "";
						time_of_message = getTimeOfMessage(time);
						
						boolean other_user = cursor.getString(cursor.getColumnIndex("sender_device_id")).equals(TOUSER);
					// add chat one by one to ListView
					chatArrayAdapter.add(new ChatMessage(other_user,chat_message, time_of_message, chatRowID),true);
					cursor.moveToPrevious();
				}
				// tell to listview to scroll to recent position
				listView.smoothScrollToPosition(listViewPosition);
			}
			// close the cursor
			cursor.close();
		}
		database.close();
	}

	/**
	 * Starts the delete mode only when none is open and returns false while one is, leaving the
	 * long click unconsumed; selection is keyed by message ID, not list position.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parentView, View view,
			int position, long id) {
		boolean consumed = true;
		if (mActionMode != null) {
			consumed = false;
		} else {
			mActionMode = startActionMode(mActionModeCallback);
			ChatMessage chat = (ChatMessage) listView
					.getItemAtPosition(position);
			int chatID = (int) chat.messageID;
			chatArrayAdapter.toggleSelection(chatID);
			int selectedCount = chatArrayAdapter.getSelectedCount();
			mActionMode.setTitle(selectedCount + " Selected");
			view.setBackgroundColor( 0X9934B5E4);
			view.setSelected(true);
		}
		return consumed;
	}

	/**
	 * Drives the contextual delete bar: it inflates the delete menu, converts the adapter's
	 * selected IDs to strings and confirms before deleting.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.delete_chat_message, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing in the menu changes between shows, so false is returned.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.delete:
				SparseBooleanArray selectedItemIDs = chatArrayAdapter
						.getSelectedIds();
				// The keys of the selection array are the message IDs, turned into strings to
				// serve as selection arguments.
				final String[] selectedIDs = new String[selectedItemIDs.size()];
				for (int i = 0; i < selectedItemIDs.size(); i++) {
					selectedIDs[i] = String
							.valueOf(selectedItemIDs.keyAt(i));
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ChatActivity.this);
				alert.setTitle("Delete confirmation");
				alert.setMessage("Do you want to delete selected message(s) ?");
				alert.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteMessages(selectedIDs, TOUSER);
							
							}
						});

				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();

							}
						});

				alert.create();
				alert.show();
				break;
			default:
				break;
			}
			return false;
		}
		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared so the next long click opens a new mode.
			mActionMode = null;
			
			chatArrayAdapter.clearSelection();
		}
	};

	/**
	 * Outside the delete mode taps do nothing; inside it, the toggle result picks the background,
	 * and the mode closes once no item is selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position,
			long id) {
		if (mActionMode != null) {
			ChatMessage chat = (ChatMessage) listView
					.getItemAtPosition(position);
			int chatID = (int) chat.messageID;
			boolean isViewSelected = chatArrayAdapter.toggleSelection(chatID);
			if (isViewSelected) {
				view.setBackgroundColor(Color.TRANSPARENT);
			} else {
				view.setBackgroundColor( 0X9934B5E4);
			}
			int selectedCount = chatArrayAdapter.getSelectedCount();
			if (selectedCount == 0) {
				mActionMode.finish();
			} else {
				mActionMode.setTitle(selectedCount + " Selected");
			}
		}
	}

	
	/**
	 * Adds an incoming message to the list; the server timestamp is shortened to "hh:mm a", and
	 * the original string is kept if it cannot be parsed.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onReceive(Context context, Intent intent) {
			String chatMessage = intent.getStringExtra("CHATMESSAGE");
			String timeOfChat = intent.getStringExtra("TIMEOFCHAT");
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd-MMM-yyyy hh:mm a");
			try {
				Date chatTime = dateFormat.parse(timeOfChat);
				SimpleDateFormat onlyTimeFormatter = new SimpleDateFormat(
						"hh:mm a");
				timeOfChat = onlyTimeFormatter.format(chatTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// -1 is used when the Intent carries no row ID.
			long newChatID=	intent.getLongExtra("NEW_CHAT_ROW_ID", -1);
			Log.d(TAG , "Broadcast receiver running with Messagev:"+chatMessage);
			Log.d(TAG , "Time of chat from server : "+timeOfChat);
			chatArrayAdapter.add(new ChatMessage(true, chatMessage, timeOfChat,newChatID));
			listView.setSelection(chatArrayAdapter.getCount() - 1);
		}
	};
	
	/**
	 * Communicator callback that forwards the integer to the fragment's ChangeText.
	 */
	public void respond(Integer data) {
		SmileyMainFragment smileyMainFragment= (SmileyMainFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_2);
		smileyMainFragment.ChangeText(data);
		   }

	/**
	 * Communicator callback that passes the page position to the fragment's setSmileyPage.
	 */
	public void tabselect(Integer pos) {
		SmileyMainFragment smileyMainFragment= (SmileyMainFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_2);
		smileyMainFragment.setSmileyPage(pos);
		   }
	
	/**
	 * Type 1 clears the field, 2 sends one delete key-down to the field, and 3 stores the current
	 * Editable in Variables.sText; other values do nothing.
	 */
	public void helper(int type)
	{
		switch (type) {
		case 1:
			 chatText.setText("");
			break;
		case 2:
			
			chatText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			break;
		case 3:
			Variables.sText=chatText.getText();
			break;
		}
	}
}
