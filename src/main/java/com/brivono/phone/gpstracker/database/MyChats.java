package com.brivono.phone.gpstracker.database;

import android.net.Uri;

/**
 * Chat messages (table chats). ChatActivity and GCMNotificationIntentService write them; FragmentChat loads them.
 */
public class MyChats extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.brivono.phone.gpstracker.database.MyChats");

	public MyChats() {
		super(DatabaseHandler.CHATS_TABLE_NAME, CONTENT_URI);
	}
}
