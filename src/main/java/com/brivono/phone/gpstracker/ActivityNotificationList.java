package com.brivono.phone.gpstracker;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.Notification;

/**
 * Lists stored notifications newest first through a cursor loader, marks all unread ones as read
 * on open, and deletes either one row or every row.
 */
public class ActivityNotificationList extends Activity implements LoaderManager.LoaderCallbacks<Cursor> ,OnClickListener{
	private ListView mListView;
	private MyCursorAdapter simpleCursorAdapter;	// Defines a list adapter for the ListView
	static final int NOTIFICATION_LOADER_ID = 78 ;		// To identify the Loader
	CursorLoader cursorLoader;						// For Loading content from database
	LoaderManager.LoaderCallbacks<Cursor> loaderCallback;
	TextView tvheader;
	Typeface typeFace_message;
	Typeface typeFace_heading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notification_list);
		typeFace_message=Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading=Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");

		tvheader=(TextView)findViewById(R.id.header_text);
		tvheader.setTypeface(typeFace_heading);

		mListView = (ListView) findViewById(R.id.listView);

		// Matched by position to the view ids below, so both arrays must keep the same order; each
		// name must also be a column in the onCreateLoader projection.
		String[] uiBindFrom = {

				"_id",
				"message",
				"data",
				"time_of_notification"
		};
		// Starts with no cursor; rows only appear once onLoadFinished swaps in the loaded cursor.
		simpleCursorAdapter = new MyCursorAdapter(this,
				R.layout.custom_notification, null,
				uiBindFrom,new int[] {R.id.tvNotificationId,
										R.id.tvNotificationTitle,
										R.id.tvNotificationMessage,
										R.id.tvNotificationTime
				}, 0);
		// Loader 78 is the only id onLoadFinished hands to the adapter.
		loaderCallback = this;

		//INITIALIZES LOADER AND ASSIGN TO LOADER OBJECT
		getLoaderManager().initLoader(NOTIFICATION_LOADER_ID, new Bundle(), loaderCallback);

		//SET ADAPTER FOR LIST VIEW
		mListView.setAdapter(simpleCursorAdapter);

		//RUNNIG UPDATE STATEMENT WITHING READ_STATUS = 0
		updateReadStatus();
	}


	//CREATE OPTION MENU IN ACTION BAR WITH ONE BUTTON CLEAR NOTIFICATION
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification, menu);
		return super.onCreateOptionsMenu(menu);
	}

	//DELETE ALL NOTIFICATION IF CLEARNOTIFICATION CLICKED
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){

			case R.id.clearNotification:
				// Removes every notification; the list is not refreshed here.
				deleteNotification();
				break;
		}


		// Still passed to super after handling, so other menu items reach the default behaviour.
		return super.onOptionsItemSelected(item);
	}


	//RUN DELETE STATEMENT TO DELETE ALL NOTIFICATION
	private void deleteNotification() {
		//DELETE ALL NOTIFICATION
		int no_of_row_deleted = getContentResolver().delete (

				Notification.CONTENT_URI,
				null,
				null
		);

		Log.d("d","no of row deleted" + no_of_row_deleted);
	}



	//SET READ STATUS=1 FOR ALL UNREAD NOTIFICATIONS
	private void updateReadStatus() {


		// Runs once per onCreate, so every notification present when the screen opens counts as
		// read.
		ContentValues cv  = new ContentValues();
		cv.put("read_status",1);

		// The where clause limits the write to rows still at 0; row_affected is how many were
		// switched.
		int row_affected = getContentResolver().update(
				Notification.CONTENT_URI,
				cv,
				"read_status = 0",
				null
		);


		Log.d("d","row affected " + row_affected);

	}


	//ON CREATE LOADER METHOD FOR LOADING ALL NOTIFICATION FROM THE DATABSE ORDER
	//BY ID
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Columns to return
		String[] projection = {
				"_id",
				"message",
				"data",
				"time_of_notification"
		};


		//LOAD CURSOR FROM DATABSE EXTEND BY URI CONTNET
		cursorLoader = new CursorLoader(
				this,
				Notification.CONTENT_URI,
				projection,
				null,
				null,
				"_id DESC "

		);
		
		// Sorted by _id descending, so the highest id, the newest row, is listed first.
		return cursorLoader;
	}


	//ON LOAD FINISH METHOD FOR SWAP CURSOR OBJ
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Cursors from any other loader id are ignored.
		switch (loader.getId()) {
			case NOTIFICATION_LOADER_ID:
				simpleCursorAdapter.swapCursor(cursor);
				break;
			default:
				break;
		}
	}

	//ON LOADER REST FOR RESET PREVIOUSLOADER
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor the loader is about to close.
		simpleCursorAdapter.swapCursor(null);
	}


	//ON CLICK EVENT OF SIMPLE CURSOR ADAPTER
	@Override
	public void onClick(View v) {

		switch(v.getId())
		{
			case R.id.top1:
				
				this.overridePendingTransition(0, 0);
				this.finish();
				break;
			case R.id.delete_notification:
				
				// The row id is read from the tvNotificationId text in the same row, so the delete
				// icon and that view must share one parent in custom_notification.
				ViewGroup parent =(ViewGroup) v.getParent();
				TextView idView=(TextView) parent.findViewById(R.id.tvNotificationId);
				String noti_id=idView.getText().toString();

				// The id is passed as a bound argument rather than joined into the where clause.
				int no_of_row_deleted = getContentResolver().delete (

						Notification.CONTENT_URI,
						"_id = ?",
						new String[]{noti_id}
				);
				
				// A count of 0 means no row had that id, so nothing is redrawn.
				if(no_of_row_deleted>0){
					simpleCursorAdapter.notifyDataSetChanged();
				}
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Applies the message typeface to each row and wires its delete icon to the activity.
	 */
	class MyCursorAdapter extends SimpleCursorAdapter
	{


		public MyCursorAdapter(Context context, int layout, Cursor c,
                               String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}



		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// super binds the four columns through the from/to mapping; the lines below then set
			// the same texts again explicitly.
			super.bindView(view, context, cursor);

			TextView notification_id=(TextView)view.findViewById(R.id.tvNotificationId);
			notification_id.setTypeface(typeFace_message);
			TextView notification_title=(TextView)view.findViewById(R.id.tvNotificationTitle);
			notification_title.setTypeface(typeFace_message);
			TextView notification_message=(TextView) view.findViewById(R.id.tvNotificationMessage);
			notification_message.setTypeface(typeFace_message);
			TextView notification_time=(TextView)view.findViewById(R.id.tvNotificationTime);
			notification_time.setTypeface(typeFace_message);
			ImageView delete_notification=(ImageView)view.findViewById(R.id.delete_notification);


			// getColumnIndex returns -1 for a name missing from the projection.
			String notificationID=cursor.getString(cursor.getColumnIndex("_id"));
			String notificationTitle=cursor.getString(cursor.getColumnIndex("message"));
			String notificationData=cursor.getString(cursor.getColumnIndex("data"));
			String notificationTime=cursor.getString(cursor.getColumnIndex("time_of_notification"));

			notification_id.setText(notificationID);     //gether notification ID from database & reurn to text view
			notification_title.setText(notificationTitle);   //gether notification title from database & reurn to text view
			notification_message.setText(notificationData); //gether notification msg from database & reurn to text view
			notification_time.setText(notificationTime); //gether notification time from database & reurn to text view



			//ON CLICK EVENT LISTNER FOR USER CAN DELETE NOTIFICATION
			delete_notification.setOnClickListener(ActivityNotificationList.this);


		}



	}

}
