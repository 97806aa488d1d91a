/*
 * Shows the members of one circle from the local database and lets the current user leave the
 * circle, hand the admin role to another member, or remove members, sending each change to the
 * server as an HTTP POST. onCreate reads the circle id from the intent and loads the member
 * cursor. checkCircleDeletion then derives the admin flags and the checkBox array, which the list
 * adapter and both background tasks read. Tapping edit broadcasts update_delete, which the
 * receiver registered in onResume turns into delete mode for the rows. LeaveCircle and
 * MemberDeleted send their requests off the UI thread and close the activity once the server
 * reports success.
 */
package com.brivono.phone.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.utils.ConnectionDetector;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCircleDetail extends Activity implements OnClickListener
{
	public TextView circleDetailBack;
	ListView circleMemberList;
	/**
	 * Circle id from the launching intent's "id" extra, or 0 when the extra is absent; both
	 * background tasks send it as circleID.
	 */
	int circle_id;
	Cursor cursor_circle;
	DatabaseHandler db;
	CustomBaseAdapter circleMmbrAdapter;
	String user_type_id;
	RelativeLayout layEdit;
	public Typeface typeFace_heading, typeFace_message;
	ConnectionDetector cd;
	TextView circleName;
	Button btnLeaveGroup;
	/**
	 * Filled from db.getAllCreatedCircle for the current user; a value of 1 together with
	 * checkAdmin == 1 blocks both leaving and switching admin.
	 */
	int circle_count; // for counting no of circle any body created
	int deleteUserPosition;
	/**
	 * Only the value 1 counts as admin; any other value is treated as a plain member.
	 */
	int checkAdmin;// for checking admin(it check' current login user create
					// this circle or not)

	int FLAG = 0;
	/**
	 * Set to 1 only when the current user is admin and the sole member, so LeaveCircle asks for
	 * remove_circle instead of remove_me_from_circle.
	 */
	int FLAG_REMOVE_CIRCLE = 0;
	/**
	 * While 1, rows show their delete icon in place of the admin checkbox; checkCircleDeletion
	 * sets it only briefly to hide the edit layout and then resets it to 0.
	 */
	int FLAG_DELETE_BTN_VISIBLE = 0;
	LinearLayout footer;
	/**
	 * One entry per member row, in cursor order; true marks the row shown as admin, and after a
	 * switch tap only the chosen row is true.
	 */
	public boolean[] checkBox;
	/**
	 * Row chosen as next admin; it starts at 0 until a row is tapped.
	 */
	int newAdminPosition;
	/**
	 * Member id, from cursor column 0, of the row chosen as next admin; null until a row is
	 * picked, which the leave button treats as no switch chosen.
	 */
	String newAdminId;
	/**
	 * Id of the last row whose user_type_id is "1"; LeaveCircle sends it as leaving_member_id when
	 * it requests an admin switch.
	 */
	String oldAdminId;
	updateDeleteBtnLay receiver;
	public Container container;
	JSONArray json_array;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_circle_detail);

		container = new Container();

		// Initialization
		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");
		circleDetailBack = (TextView) findViewById(R.id.circle_detail_back);
		layEdit = (RelativeLayout) findViewById(R.id.edit_);

		final TextView tvEdit = (TextView) findViewById(R.id.edit_geofence);
		TextView message = (TextView) findViewById(R.id.circle_detailmsg);
		circleName = (TextView) findViewById(R.id.circle_name);
		btnLeaveGroup = (Button) findViewById(R.id.leave_circle);
		circleMemberList = (ListView) findViewById(R.id.circle_member_list);
		footer = (LinearLayout) findViewById(R.id.footer);

		// set type face
		circleDetailBack.setTypeface(typeFace_heading);
		tvEdit.setTypeface(typeFace_message);
		message.setTypeface(typeFace_message);
		circleName.setTypeface(typeFace_message);
		btnLeaveGroup.setTypeface(typeFace_message);

		// onclick event
		circleDetailBack.setOnClickListener(this);
		layEdit.setOnClickListener(this);
		btnLeaveGroup.setOnClickListener(this);

		db = new DatabaseHandler(this);
		cd = new ConnectionDetector(this);

		Intent ii = getIntent();
		// With the extra missing, the member query below runs for circle 0.
		circle_id = ii.getIntExtra("id", 0);

		String circle_name = ii.getStringExtra("circle_name");
		circleName.setText(circle_name);

		db.open();
		// The cursor stays open for the activity's life, because the adapter, checkCircleDeletion
		// and LeaveCircle all read it.
		cursor_circle = db.getAllmemberfromAcircle(circle_id);

		// Must run before the adapter is built, since getView indexes checkBox, which is allocated
		// there.
		checkCircleDeletion(cursor_circle);

		String[] columns = new String[] { "first_name", "_id" };
		int[] to = new int[] { R.id.circle_mmbr_name };
		// SimpleCursorAdapter binds the member name; the subclass adds the admin checkbox and
		// delete icon to each row.
		circleMmbrAdapter = new CustomBaseAdapter(this, R.layout.circle_detail_item, cursor_circle, columns, to, 0);
		circleMemberList.setAdapter(circleMmbrAdapter);

	}// End onCreat

	public void onClick(View v)
	{

		switch (v.getId())
		{
		case R.id.circle_detail_back:
			// Passing 0, 0 closes the activity without an exit animation.
			overridePendingTransition(0, 0);
			finish();
			break;

		case R.id.edit_:
			Intent intent = new Intent();
			// Only caught while the activity is resumed, since the receiver is registered in
			// onResume and dropped in onPause.
			intent.setAction("update_delete");
			sendBroadcast(intent);
			layEdit.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);

			break;

		case R.id.leave_circle:
			// this if block check user member of only one group time than this
			// user(admin)don't leave
			// this group.if there is no member in given group and only admin of
			// the group than admin can leave the group
			if (circle_count == 1 && checkAdmin == 1)
			{
				Toast.makeText(this.getApplicationContext(), "You can't leave this group", 1000).show();
				finish();
			}

			else
			{
				if (cd.isConnectingToInternet())
				{
					// && binds tighter than ||, so this blocks the leave only for an admin with
					// other members (FLAG 1) who has not picked anyone yet or whose picked row is
					// the current admin.
					if (FLAG == 1 && oldAdminId.equals(newAdminId) || FLAG == 1 && newAdminId == null)
					{
						Toast.makeText(getApplicationContext(), "Please Switch Admin", 1000).show();
					}

					else
					{
						// Non-admins and a lone admin (FLAG 0) come straight here; LeaveCircle
						// picks the request type from FLAG and FLAG_REMOVE_CIRCLE.
						new LeaveCircle().execute();
					}

				}
				else
				{
					Toast.makeText(getApplicationContext(), "please check your internet connection", 1000).show();
				}

			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume()
	{

		super.onResume();
		// A new receiver is created on each resume and paired with unregisterReceiver in onPause,
		// so no registration outlives the visible activity.
		receiver = new updateDeleteBtnLay();
		IntentFilter inf = new IntentFilter();
		inf.addAction("update_delete");
		registerReceiver(receiver, inf);

	}

	public class updateDeleteBtnLay extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Rebinding the rows makes getView show the delete icons and hide the admin checkbox
			// and label.
			FLAG_DELETE_BTN_VISIBLE = 1;
			circleMmbrAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(receiver);
	}

	public class CustomBaseAdapter extends SimpleCursorAdapter
	{
		public CustomBaseAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// The super call binds the name from the cursor; listeners are attached again on each
			// bind so they capture this row's position.
			View view = super.getView(position, convertView, parent);
			CheckBox cbAdmin = (CheckBox) view.findViewById(R.id.cb_make_admin);
			ImageView deleteMmbr = (ImageView) view.findViewById(R.id.delete);
			TextView txtAdmin = (TextView) view.findViewById(R.id.admin);
			TextView txtCircleMmbrName = (TextView) view.findViewById(R.id.circle_mmbr_name);
			txtCircleMmbrName.setTypeface(typeFace_message);
			txtAdmin.setTypeface(typeFace_message);
			if (FLAG_DELETE_BTN_VISIBLE == 1)
			{
				deleteMmbr.setVisibility(View.VISIBLE);
				txtAdmin.setVisibility(View.GONE);
				cbAdmin.setVisibility(View.GONE);
			}

			else
			{
				// Outside delete mode the checkbox mirrors checkBox, which the click handler below
				// edits before calling notifyDataSetChanged.
				cbAdmin.setChecked(checkBox[position]);

			}

			deleteMmbr.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// This is kept in a field because MemberDeleted reads the row at this position
					// before it starts.
					deleteUserPosition = position;
					// A row with its box set is the admin or the chosen next admin, so deleting it
					// is refused.
					if (checkBox[position] == false)
					{
						if (cd.isConnectingToInternet())
						{
							new MemberDeleted().execute();
						}
						else
						{
							Toast.makeText(getApplicationContext(), "please check your internet connection", Toast.LENGTH_LONG).show();
						}
					}

					else
					{
						Toast.makeText(getApplicationContext(), "Admin can't be deleted", Toast.LENGTH_LONG).show();
					}
				}
			});

			cbAdmin.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					// getItem moves the shared cursor to this row and returns it, so the column
					// reads below refer to the tapped member.
					Cursor c = (Cursor) circleMemberList.getAdapter().getItem(position);

					// If column 5 equals the admin user_type_id and column 0 is not the current
					// user, the tapped row is another member's admin row, and its box is forced
					// back on.
					if (c.getString(5).equals(user_type_id) && !Container.UserId.equals(c.getString(0)))
					{
						checkBox[position] = true;
						Toast.makeText(getApplicationContext(), "You are not admin in this group", 1000).show();
					}

					else
					{

						// Only an admin with other members (FLAG 1) can pick a new admin, and not
						// when circle_count is 1.
						if (FLAG == 1 && circle_count != 1)
						{

							// Tapping a box that is already checked clears it, but
							// newAdminPosition keeps its earlier value, so the loop below checks
							// that earlier row again.
							if (checkBox[position] == true)
							{
								for (int i = 0; i < checkBox.length; i++)
								{
									if (i == position)
									{
										checkBox[position] = false;
									}
								}
							}

							else
							{
								// Remembers the tapped row as the new admin; the loop below then
								// sets its box.
								checkBox[position] = false;
								newAdminPosition = position;
							}

							// Leaves exactly one box checked. With three rows and the admin at row
							// 0, tapping row 2 gives {false, false, true} and takes newAdminId
							// from row 2; tapping row 2 again clears it above, and this loop sets
							// it back.
							for (int i = 0; i < checkBox.length; i++)
							{
								if (i == newAdminPosition)
								{
									checkBox[i] = true;
									newAdminId = ((Cursor) getItem(i)).getString(0);
								}
								else
								{
									checkBox[i] = false;
								}
							}

						}

						else
						{
							// A lone circle admin gets a different message from a non-admin.
							if (circle_count == 1 && checkAdmin == 1)
							{
								Toast.makeText(getApplicationContext(), "You can't switch Admin", 1000).show();
							}
							else
							{
								Toast.makeText(getApplicationContext(), "You are not admin in this group", 1000).show();
							}

						}
					}

					// Rebinds all rows so their checkboxes show the updated array.
					notifyDataSetChanged();
				}
			});

			return view;

		}
	}

	public void checkCircleDeletion(Cursor mCursor)
	{
		// Moves forward on every row, so checkBox[i] always matches cursor position i.
		int i = 0;
		db.open();

		// this block check user who create this group and check if cursor count
		// is not zero
		// then this block will execute otherwise not
		if (mCursor.getCount() > 0)
		{
			// Allocated only when there is at least one row; with an empty cursor, checkBox keeps
			// its earlier value.
			checkBox = new boolean[mCursor.getCount()];
			mCursor.moveToFirst();
			do
			{
				String usertype_id = mCursor.getString(mCursor.getColumnIndex("user_type_id"));
				String user_id = mCursor.getString(mCursor.getColumnIndex("_id"));

				// Rows with user_type_id "1" start checked; if several rows match, oldAdminId ends
				// up with the last one.
				if (usertype_id.equals("1"))
				{
					checkBox[i] = true;
					oldAdminId = user_id;
					user_type_id = usertype_id;
				}
				i++;

			} while (mCursor.moveToNext());

		}

		// it check that user create this group or not basically it is used for
		// deleting group
		checkAdmin = db.getUsertypeid(Container.UserId, circle_id);

		// variable circle_count count no of group created by any user
		circle_count = db.getAllCreatedCircle(Container.UserId);

		// if user is admin and the group has more than one member then this
		// flag is turn 1
		// if count is 1 means binded group only , then this flag is 0 and
		// FLAG_REMOVE_CIRCLE is 1
		// if user is not admin of that group and turn FLAG_DELETE_BTN_VISIBLE
		// is 1
		if (checkAdmin == 1)
		{
			// In the call from onCreate, mCursor is cursor_circle; more than one member means a
			// leaving admin must first hand over the role.
			if (cursor_circle.getCount() > 1)
			{
				FLAG = 1;
			}
			else
			{
				FLAG = 0;
				FLAG_REMOVE_CIRCLE = 1;
			}
		}
		else
		{
			// A non-admin sets the delete flag only so that the block below hides the edit layout.
			FLAG = 0;
			FLAG_DELETE_BTN_VISIBLE = 1;
		}

		// this block describe that if user is not admin then don't show delete
		// member button which will be on the bottom of this member list
		if (FLAG_DELETE_BTN_VISIBLE == 1)
		{
			// Hides the edit button for non-admins, then resets the flag so rows still open with
			// checkboxes rather than delete icons.
			layEdit.setVisibility(View.GONE);
			FLAG_DELETE_BTN_VISIBLE = 0;
		}

	}

	/**
	 * Sends the leave request, updates the local tables from the reply and closes the activity on
	 * success; FLAG chooses between a plain leave and an admin switch.
	 */
	public class LeaveCircle extends AsyncTask<Void, Void, Void>
	{
		List<NameValuePair> params;
		HttpResponse httpResponse;
		ProgressDialog pd;
		/**
		 * doInBackground replaces this with a client built with a 30-second connection timeout.
		 */
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Container.LEAVE_CIRCLE_URL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		/**
		 * The server's "response" value; it stays null when the request or the parsing fails, and
		 * onPostExecute reports that as a failure.
		 */
		String res;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			params = new ArrayList<NameValuePair>();
			pd = new ProgressDialog(ActivityCircleDetail.this);
			pd.setMessage("Please Wait..........");
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params)
		{
			queryParam.add(new BasicNameValuePair("requestForLeaveCircle", "yes"));
			queryParam.add(new BasicNameValuePair("circleID", "" + circle_id));

			// FLAG 0: the current user leaves, and the whole circle is removed when they are its
			// only member and admin. FLAG 1: the admin leaves and hands the role to newAdminId.
			if (FLAG == 0)
			{
				queryParam.add(new BasicNameValuePair("leaving_member_id", Container.UserId));
				if (FLAG_REMOVE_CIRCLE == 1)
				{

					queryParam.add(new BasicNameValuePair("remove_circle", "yes"));
				}
				else
				{
					queryParam.add(new BasicNameValuePair("remove_me_from_circle", "yes"));
				}
			}

			else
			{
				queryParam.add(new BasicNameValuePair("leaving_member_id", oldAdminId));

				queryParam.add(new BasicNameValuePair("newAdminID", newAdminId));
				queryParam.add(new BasicNameValuePair("switch_admin", "yes"));
			}

			StringBuilder stringBuilder = new StringBuilder();
			try
			{
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);

				// Connection attempts give up after 30000 ms.
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String data;

				// Lines are joined without separators, which still yields a single parseable JSON
				// object.
				while ((data = br.readLine()) != null)
				{
					stringBuilder.append(data);

				}
				br.close();

				String s = stringBuilder.toString();

				if (s != null)
				{
					JSONObject jsonObject = new JSONObject(s);
					// res is set before the later getString calls. If the reply lacks
					// other_user_id or switch_admin, the JSONException comes after res is known,
					// so the activity still closes but the rest of the local cleanup is skipped.
					res = jsonObject.getString("response");

					if (res != null && res.equals("success"))
					{
						// A success reply names the circle under circle_id, while a remove_circle
						// reply uses circleID.
						String circle_id = jsonObject.getString("circle_id");

						db.open();
						db.deleteCircleName(circle_id);
					}

					else if (res != null && res.equals("remove_circle"))
					{

						String circle_id = jsonObject.getString("circleID");
						db.open();
						db.deleteCircleName(circle_id);
						db.close();
						// Cleared only once the circle is removed, so a failed request is retried as
						// remove_circle.
						FLAG_REMOVE_CIRCLE = 0;
					}

					String other_user_id = jsonObject.getString("other_user_id");

					if (other_user_id != null)
					{
						db.open();
						// other_user_id holds a JSON array as a string; each listed user is
						// dropped from the local user table when fetchUserIdFromCircleUser returns
						// 0 for them.
						JSONArray otherUserID = new JSONArray(other_user_id);
						for (int i = 0; i < otherUserID.length(); i++)
						{
							String id = otherUserID.getString(i);

							if (db.fetchUserIdFromCircleUser(id) == 0)
							{
								db.deleteUser(id);
							}
						}
					}

					String admin_switch = jsonObject.getString("switch_admin");
					if (admin_switch.equals("yes"))
					{
						// Walks every member row of this circle and drops each user for whom
						// fetchUserIdFromCircleUser returns 0.
						for (int z = 0; z < cursor_circle.getCount(); z++)
						{
							Cursor c = (Cursor) circleMemberList.getAdapter().getItem(z);

							db.open();

							if (db.fetchUserIdFromCircleUser(c.getString(0)) == 0)
							{
								db.deleteUser(c.getString(0));
							}

						}

					}

				}
			}

			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			catch (NullPointerException e)
			{
				e.printStackTrace();
			}

			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Each caught exception leaves res unchanged, so it is null if no reply was parsed,
			// and onPostExecute then shows the retry message.
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			pd.dismiss();
			// The activity closes once the server has taken the leave; otherwise it stays open
			// with a failure message.
			if ("success".equals(res) || "remove_circle".equals(res))
			{
				finish();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Please Try Again", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks the server to remove the member at deleteUserPosition. On a "success" reply the activity
	 * closes instead of refreshing the list; otherwise it stays open with a failure message.
	 */
	public class MemberDeleted extends AsyncTask<Void, Void, Void>
	{
		HttpResponse httpResponse;
		/**
		 * responce holds the server's "response" value; removingUserID is read from the row at
		 * deleteUserPosition in onPreExecute.
		 */
		String responce, removingUserID;
		ProgressDialog pd;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Container.REMOVE_MEMBER_URL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = new ProgressDialog(ActivityCircleDetail.this);
			pd.setMessage("Please Wait..........");
			pd.show();
			// Read here on the UI thread, which also moves the list's cursor when it binds rows.
			Cursor c = (Cursor) circleMemberList.getAdapter().getItem(deleteUserPosition);
			removingUserID = c.getString(0);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// These are the form fields of the removal request; circleAdminID is always the
			// current user.
			queryParam.add(new BasicNameValuePair("reqeustForRemovingMember", "yes"));
			queryParam.add(new BasicNameValuePair("removingUserID", removingUserID));
			queryParam.add(new BasicNameValuePair("circleAdminID", "" + Container.UserId));
			queryParam.add(new BasicNameValuePair("circleID", "" + circle_id));

			StringBuilder stringBuilder = new StringBuilder();

			try
			{
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);

				InputStream inputStream = httpResponse.getEntity().getContent();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String data;

				while ((data = bufferedReader.readLine()) != null)
				{

					stringBuilder.append(data);
				}
				bufferedReader.close();
				// Any failure before this assignment leaves responce null, which onPostExecute
				// treats as failure.
				responce = new JSONObject(stringBuilder.toString()).getString("response");

			}

			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (pd != null && pd.isShowing())
			{
				pd.dismiss();
			}
			if ("success".equals(responce))
			{
				finish();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Please Try Again", Toast.LENGTH_LONG).show();
			}
		}
	}
}
