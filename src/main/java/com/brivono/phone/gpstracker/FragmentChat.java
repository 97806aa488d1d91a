package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.MyChats;

import java.io.ByteArrayOutputStream;

/**
 * This FragmentChat class is used to show last chat message for all your friends. 
 * 
 * @param mainFragmentActivity this variable is to store the reference of MainFragmentActivity.
 * @param sharedPreference this variable is used to hold the value of default shared preferences.
 * @param userDeviceID it can hold the device ID of the user. 
 * @param chatList it refers to the ListView. It can hold the UI for all chats as list. 
 */
public class FragmentChat extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener{

	//Variable Declaration
	//Adapter related variables.
	static final int CHAT_LOADER_ID = 78;
	FragmentActivity mainFragmentActivity;
	SharedPreferences sharedPreference;
	SimpleCursorAdapter simpleCursorAdapter;
	ListView chatList;
	LoaderManager.LoaderCallbacks<Cursor> loaderCallback;
	Cursor cursor;
	String projectionForDB [];
	CursorLoader cursorLoader ;
	String userDeviceID;
	//Database related variables.
	DatabaseHandler dbAdapter;
	SQLiteDatabase database;
	//For Emoji purpose. 
	Resources resources;
	Context applicationContext;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//Layout is set from this section.
		View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
		
		//Activity and Preference related declaration.
		mainFragmentActivity = getActivity();
		applicationContext = getActivity().getApplicationContext();
		resources = applicationContext.getResources();
		sharedPreference = getActivity().getSharedPreferences("my_pref", Context.MODE_PRIVATE);
		userDeviceID = sharedPreference.getString("registrationID",null);

		//ListViews references are stored in a local variable.
		chatList = (ListView)rootView.findViewById(R.id.lvFriendsChat);//This listview holds all the list of chats using SimpleCursorAdapter

		//Create a database object.
		dbAdapter = new DatabaseHandler(mainFragmentActivity);
		database = dbAdapter.open();


		String[] uiBindFrom = { "chat_with_device_id", "count_read","message",
				"time_of_chat","first_name","image"};
		int[] uiBindTo = { R.id.tvDeviceId, R.id.tvNoOfUnreadMessage,R.id.tvUnreadMessage,R.id.tvTimeOfChat,R.id.tvSenderNameOrNumber,R.id.ivMessangerProfile};

		loaderCallback = this;
		//Created new SimpleCursorAdapter object.
		simpleCursorAdapter = new SimpleCursorAdapter(
				mainFragmentActivity, R.layout.custom_chats,
				null, uiBindFrom,
				uiBindTo, 0);
		simpleCursorAdapter.setViewBinder(new MyBinder());
		chatList.setAdapter(simpleCursorAdapter);
		chatList.setOnItemClickListener(this);
		//initLoader method helps to query the underlying database tables.
		mainFragmentActivity.getLoaderManager().initLoader(CHAT_LOADER_ID, new Bundle(), loaderCallback);
		return rootView;



	}



	//It directs the user to the ChatActivity once user tap on any of the item of list.
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView no_of_unreadMessage = (TextView)view.findViewById(R.id.tvNoOfUnreadMessage);
		TextView name = (TextView)view.findViewById(R.id.tvSenderNameOrNumber);
		TextView deviceID = (TextView)view.findViewById(R.id.tvDeviceId);
		ImageView profilePic = (ImageView)view.findViewById(R.id.ivMessangerProfile);

		String device_registered_id = deviceID.getText().toString();
		String nameOfUser = name.getText().toString();
		int no_of_unread_message = Integer.parseInt(no_of_unreadMessage.getText().toString());

		profilePic.setDrawingCacheEnabled(true);
		profilePic.buildDrawingCache();
		Bitmap bm = profilePic.getDrawingCache();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();


		Intent chat = new Intent(mainFragmentActivity,ChatActivity.class);
		chat.putExtra("TOUSER", device_registered_id);
		chat.putExtra("USERNAME",nameOfUser);
		chat.putExtra("USERPIC", byteArray);
		chat.putExtra("UNREAD_MESSAGE", no_of_unread_message);
		startActivity(chat);


	}


	/*
	 * Creates the loader over the chats provider, excluding messages sent by this device.
	 * The list itself is filled in onLoadFinished.
	 * */


	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
		String[] projection = { "_id", "chat_with_device_id", "sender_device_id", " SUM(read=0 )  count_read",
				"time_of_chat"};
		cursorLoader = new CursorLoader(mainFragmentActivity, MyChats.CONTENT_URI, 
				projection, "sender_device_id !='"+userDeviceID+"' " ,
				null, 
				null);
		return cursorLoader;
		
		
	}

	//Joins the chat table with the user table and shows the last chat message per friend.
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId()){
		case CHAT_LOADER_ID:
			String query = "SELECT a._id,a.chat_with_device_id,a.message,a.time_of_chat,SUM(read=0) AS count_read,b.first_name,b.image " +
					"FROM chats a " +
					"INNER JOIN user b ON a.chat_with_device_id = b.device_id " +
					"GROUP BY a.chat_with_device_id " +
					"ORDER BY  a._id   DESC";
			Cursor cursor1 = database.rawQuery(query, null);
			simpleCursorAdapter.changeCursor(cursor1);
			break;
		}
	}
	public void onLoaderReset(Loader<Cursor> arg0) {
		simpleCursorAdapter.swapCursor(null);
		
	}

	/**
	 * This class is used to update UI.
	 * In the chat list, all the View are updated based on their ID and column index.
	 * */

	class MyBinder implements SimpleCursorAdapter.ViewBinder
	{
		int unreadCount;
		public boolean setViewValue(View view, Cursor cursor, int column)
		{
			boolean isValid = true;
			int viewID = view.getId();
			switch (viewID) {
			//Assigned value to the TextViews holding device reg. ID of the user.
			case R.id.tvDeviceId:
				TextView deviceID = (TextView)view;
				String device_id = cursor.getString(cursor.getColumnIndex("chat_with_device_id"));
				deviceID.setText(device_id);
				
				break;
				//Here we are checking and filling the user name to the chat list. 
				//If the user name is empty, false is returned so the adapter binds the view itself.
			case R.id.tvSenderNameOrNumber:
				TextView senderName = (TextView)view;
				String friend_name = cursor.getString(cursor.getColumnIndex("first_name"));
				if(friend_name == null || friend_name.length() == 0){
					isValid = false;
				}
				senderName.setText(friend_name);
				break;
				//If user has a profile picture then it will be shown here. 
			case R.id.ivMessangerProfile:
				ImageView image = (ImageView)view;
				byte[] person_profile_pic = cursor.getBlob(cursor.getColumnIndex("image"));
				if(person_profile_pic != null){
					image.setImageBitmap(BitmapFactory.decodeByteArray(person_profile_pic, 0, person_profile_pic.length));
				}else{
					image.setImageDrawable(null);
					image.setBackgroundResource(R.drawable.bubble_a);
				}
				break;
				//Here the last chat message is shown in the chat list. 
			case R.id.tvUnreadMessage:
				TextView message = (TextView)view;
				String value = cursor.getString(cursor.getColumnIndex("message"));
				//"Html.fromHtml" has been used to show emoticons in our chat interface. 
				//ImageGetter resolves emoticon names to drawable resources.
				message.setText( Html.fromHtml(value, new Html.ImageGetter() {
					
					public Drawable getDrawable(String source) {
						int resourceId = resources.getIdentifier(source, "drawable", 
								applicationContext.getPackageName());
						if (resourceId == 0) {
							return null;
						}
						Drawable emoji = resources.getDrawable(resourceId);
						emoji.setBounds(0, 0, emoji.getIntrinsicWidth(), emoji.getIntrinsicHeight());
						return emoji;
					}
				}, null));
				if(unreadCount > 0){
					//Change Text Style to Bold
					message.setTypeface(null,Typeface.BOLD);
				}else{
					//Change Text Style to Normal
					message.setTypeface(null,Typeface.NORMAL);
				}
				break;
				//Assigning values to the TextView displaying unread message. 
			case R.id.tvNoOfUnreadMessage:
				TextView noOfUnreadMessage = (TextView)view;
				int unread_count = cursor.getInt(cursor.getColumnIndex("count_read"));
				noOfUnreadMessage.setText(""+unread_count);
				unreadCount = unread_count;
				if(unread_count > 0){
					noOfUnreadMessage.setVisibility(View.VISIBLE);
				}else{
					noOfUnreadMessage.setVisibility(View.INVISIBLE);
				}
				break;
				//Here the time of chat is displayed for each chat message.
			case R.id.tvTimeOfChat: 
				TextView timeOfChat = (TextView)view;
				String time_of_chat = cursor.getString(cursor.getColumnIndex("time_of_chat"));
				timeOfChat.setText(time_of_chat);
				break;
			}
			return isValid;
		}

	}


}
