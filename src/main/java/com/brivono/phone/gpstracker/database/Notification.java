package com.brivono.phone.gpstracker.database;

import android.net.Uri;

/**
 * Notifications (table notification). ActivityNotificationList lists them; ActivityTracker counts the unread ones.
 */
public class Notification extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.brivono.phone.gpstracker.database.Notification");

	public Notification() {
		super(DatabaseHandler.TABLE_NOTIFICATION, CONTENT_URI);
	}
}
