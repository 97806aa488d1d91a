package com.brivono.phone.gpstracker.database;

import android.net.Uri;

/**
 * Circles (table circle). ActivityTracker lists them in the circle selector.
 */
public class CircleProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.brivono.phone.gpstracker.database.CircleProvider");

	public CircleProvider() {
		super(DatabaseHandler.TABLE_CIRCLE, CONTENT_URI);
	}
}
