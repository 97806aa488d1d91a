package com.brivono.phone.gpstracker.database;

import android.net.Uri;

/**
 * Pending invitations (table invitation_info). ActivityTracker lists and counts them.
 */
public class InvitationProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.brivono.phone.gpstracker.database.InvitationProvider");

	public InvitationProvider() {
		super(DatabaseHandler.TABLE_INVITATION_RECORD, CONTENT_URI);
	}
}
