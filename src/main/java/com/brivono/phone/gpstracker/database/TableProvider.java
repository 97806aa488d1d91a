package com.brivono.phone.gpstracker.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A content provider over one table of DatabaseHandler's database. MyContacts, MyChats,
 * Notification, CircleProvider and InvitationProvider differ only in their table and uri.
 * <br> projection, selection and sortOrder go to SQLite as they are, so callers may use
 * expressions such as " SUM(read_status=0 )  unread_count".
 * <br> Every change notifies the table's CONTENT_URI, so CursorLoaders on it reload.
 */
public abstract class TableProvider extends ContentProvider {

	private final String table;
	private final Uri contentUri;
	private SQLiteDatabase database;

	protected TableProvider(String table, Uri contentUri) {
		this.table = table;
		this.contentUri = contentUri;
	}

	@Override
	public boolean onCreate() {
		// The database is opened on first use, because providers are created before the
		// application starts.
		return true;
	}

	/**
	 * DatabaseHandler.open() gives its database without going through any provider.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = new DatabaseHandler(getContext()).open();
		}
		return database;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(contentUri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = getDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
		return cursor;
	}

	/**
	 * Returns CONTENT_URI with the new row id appended; the id is -1 when the row is rejected
	 * (e.g. a duplicate key), and then nothing is notified.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = getDatabase().insert(table, null, values);
		if (rowId != -1) {
			notifyChange();
		}
		return ContentUris.withAppendedId(contentUri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = getDatabase().update(table, values, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/**
	 * A null selection deletes every row of the table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// With a null where clause SQLiteDatabase.delete reports 0; "1" makes it count the rows.
		int count = getDatabase().delete(table, selection == null ? "1" : selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.com.brivono.phone.gpstracker." + table;
	}
}
