package com.brivono.phone.gpstracker.database;

import android.net.Uri;

/**
 * Members and the user himself (table user). FragmentContact loads it; GCM pushes and invitations insert, update and delete rows.
 */
public class MyContacts extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.brivono.phone.gpstracker.database.MyContacts");

	public MyContacts() {
		super(DatabaseHandler.TABLE_USER, CONTENT_URI);
	}
}
