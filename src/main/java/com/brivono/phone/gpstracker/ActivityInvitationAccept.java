/*
 * Shows a dialog-styled screen for one pending circle invitation, identified by the circle id
 * passed in the starting intent. onCreate reads the receiver, user type and sender ids for that
 * circle from the local database into fields that the background tasks and the click handler read
 * later. Accept, when online, runs AcceptInvitation, which posts the acceptance and copies the
 * returned circle members into the contacts provider and the circle tables. On a success reply it
 * then runs sendAcknowledgement to report the new member. Accept and decline both remove the
 * stored invitation and clear the notification through Container before the screen closes.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.MyContacts;
import com.brivono.phone.gpstracker.utils.ConnectionDetector;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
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

public class ActivityInvitationAccept extends Activity implements View.OnClickListener {
	
	TextView btnAccept, btnDecline ,tvMessage;
	ConnectionDetector cd;
	DatabaseHandler db;
	/**
	 * Filled in onCreate from the stored invitation row, and left at 0 when no row matches the
	 * circle id. user_id is overwritten for each member processed in AcceptInvitation.
	 */
	int circle_id, request_receiver_id, user_type_id, req_sender_id ,user_id;
	Container container;
	Typeface typeFace_heading, typeFace_message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invitation_accept);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		Cursor cursor;
		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");
		db = new DatabaseHandler(this);
		TextView tvTitle = (TextView)findViewById(R.id.title);
		btnAccept = (TextView) findViewById(R.id.accept);
		btnDecline = (TextView) findViewById(R.id.decline);
		tvMessage = (TextView)findViewById(R.id.message);
		
		tvTitle.setTypeface(typeFace_heading);
		btnAccept.setTypeface(typeFace_message);
		btnDecline.setTypeface(typeFace_message);
		tvMessage.setTypeface(typeFace_message);
		
		btnAccept.setOnClickListener(this);
		btnDecline.setOnClickListener(this);
		
		container = new Container();
		cd = new ConnectionDetector(this);
		// getExtras() is used without a null check, so the starting intent must carry the
		// invitation_circle_id extra.
		circle_id = getIntent().getExtras().getInt("invitation_circle_id");

		db.open();
		cursor = db.getInvitationInfoThrCircle(circle_id);
		// Only the first matching row is read. With no rows the ids keep their default of 0, and
		// those zeros are still sent if the user accepts.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			request_receiver_id = cursor.getInt(cursor
					.getColumnIndex("receiver_id"));

			user_type_id = cursor.getInt(cursor.getColumnIndex("user_type_id"));

			req_sender_id = cursor
					.getInt(cursor.getColumnIndex("req_sender_id"));

		}
		cursor.close();
	}

	/**
	 * Posts the acceptance on a worker thread and, on a success reply, stores the circle's members
	 * locally. responce carries the server's verdict over to onPostExecute.
	 */
	public class AcceptInvitation extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;
		/**
		 * The request and its parameter list belong to this task object, and an AsyncTask runs
		 * only once, so each accept tap builds a new task.
		 */
		HttpPost httpPost = new HttpPost(Container.INVITAION_ACCEPTED_URL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpResponse httpResponse;
		String responce;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ActivityInvitationAccept.this);
			pd.setMessage("Please Wait..........");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			queryParam
					.add(new BasicNameValuePair("invitationAccepted", "yes"));
			queryParam.add(new BasicNameValuePair("circle_id", "" + circle_id));

			queryParam.add(new BasicNameValuePair("request_receiver_id", ""
					+ request_receiver_id));

			queryParam.add(new BasicNameValuePair("user_type_id", ""
					+ user_type_id));

			StringBuilder stringBuilder = null;
			try {

				// Sends the four fields as a form-encoded body, e.g.
				// invitationAccepted=yes&circle_id=7&request_receiver_id=12&user_type_id=2.
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				stringBuilder = new StringBuilder();

				HttpParams httpParams = new BasicHttpParams();
				// Only the 30-second connect timeout is set here.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String data = null;

				// readLine drops line breaks, so a reply spread over several lines is joined into
				// one string before it is parsed as JSON.
				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				br.close();

				String res = stringBuilder.toString();
				JSONObject jsonObject = new JSONObject(res);
				// getString throws JSONException when the key is missing. The catch below absorbs
				// it and leaves responce null, so onPostExecute only closes the screen.
				responce = jsonObject.getString("response");
				if (responce != null) {
					if (responce.equals("success")) {

						// On success the members sit under a key equal to the circle id, in an
						// array whose first element is itself the array of member objects, e.g.
						// {"response":"success","7":[[{...},{...}]]}.
						JSONArray jsonArray = jsonObject.getJSONArray(""
								+ circle_id);
						JSONArray jsonArray1 = jsonArray.getJSONArray(0);
					
						JSONObject json_object_user[] = null;
				
						json_object_user = new JSONObject[jsonArray1.length()];
						
						db.open();
						ContentResolver contentResolver = getContentResolver();
						ContentValues contentValues = new ContentValues();
						
						// Every member must carry each field read below. A missing field throws
						// and stops the loop, and members handled before it stay stored.
						for (int i = 0; i < jsonArray1.length(); i++) {

							json_object_user[i] = jsonArray1.getJSONObject(i);
							user_id = Integer.parseInt(json_object_user[i]
									.getString("user_id"));
							int count = db.getUserCount(user_id);
							String first_name = json_object_user[i].getString("first_name");
							String circle_name = json_object_user[i].getString("circle_name");
							String last_name = json_object_user[i].getString("last_name");
							String user_type_id = json_object_user[i].getString("user_type_id");
							String contact_no = json_object_user[i].getString("contact_no");
							String lat = json_object_user[i].getString("latitude");
							String lang = json_object_user[i].getString("longitude");
							String image_path = json_object_user[i].getString("image_path");
							String share_id = json_object_user[i].getString("policyID");	
							String device_id = json_object_user[i].getString("device_id");
							// The picture is fetched for every member, including ones already
							// stored locally, and is null if the download or decode fails.
							Bitmap userImage = getImageFromServer(image_path);
							
							// A contact row is inserted only for users the database does not yet
							// count, so existing users keep their old name, number and picture.
							// With no image, the stored blob is an empty byte array.
							if (count == 0) {
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								if (userImage != null) {
									userImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
								}
								byte[] byteArray = stream.toByteArray();
								// The same ContentValues object is reused for every member, so it
								// is cleared before each insert.
								contentValues.clear();
								contentValues.put("_id", user_id);
								contentValues.put("first_name",first_name);
								contentValues.put("last_name", last_name);
								contentValues.put("mobile_no",contact_no);
								contentValues.put("latitude", lat);
								contentValues.put("longitude",lang);
								contentValues.put("image", byteArray);
								contentValues.put("device_id", device_id);
								contentResolver.insert(MyContacts.CONTENT_URI,contentValues);
							}
                            // The circle row is written once, taking circle_name from the first
                            // member only.
                            if(i==0)
                            {
							db.insertCircleInfo("" + circle_id, circle_name);
                            }
							// Membership and location-sharing rows are written for every member,
							// whether or not a contact row was just added. The share id comes from
							// the policyID field.
							db.insertCircleUserInfo(circle_id, user_id, Integer.parseInt(user_type_id));
							db.insertLocSharing(user_id, Integer.parseInt(share_id), circle_id);
						}

						db.close();
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread. On success the invitation is removed, the notification is
			// cleared and the acknowledgement task starts; that task's onPostExecute shows the
			// membership toast. A duplicate reply cleans up the same way but sends no
			// acknowledgement. Any other reply, or no reply after a failure, just closes the
			// screen.
			if (responce != null) {
				if (responce.equals("success")) {

					db.open();
					db.deleteInvitationInfo(circle_id, req_sender_id);
					db.close();	
					container.clearNotification(ActivityInvitationAccept.this);
					new sendAcknowledgement().execute();

				} else if (responce.equals("duplicate")) {

					Toast.makeText(getApplicationContext(), "Already added",
							Toast.LENGTH_SHORT).show();
					db.open();
					db.deleteInvitationInfo(circle_id, req_sender_id);
					db.close();	
					container.clearNotification(ActivityInvitationAccept.this);
					finish();
				}
			}
			finish();
			pd.dismiss();
		}
	}

	/**
	 * Downloads and decodes the image at the given address. It returns null on a malformed
	 * address, an I/O failure or data that BitmapFactory cannot decode.
	 */
	private Bitmap getImageFromServer(String image_path) {
		
		Bitmap b = null;
		URL u;
		try {
	        u = new URL(image_path);

	       // convert our url to work properly with spaces

	        try {
	            // The multi-argument URI constructor quotes illegal characters such as spaces,
	            // e.g. /img/my photo.jpg becomes /img/my%20photo.jpg. If that fails, the unencoded
	            // URL is used.
	            u = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toURL();
	        } catch (URISyntaxException e) {
	            e.printStackTrace();
	        }

	        // u is now encoded properly
	        // now get our bitmap from the url

	        HttpURLConnection conn = (HttpURLConnection)u.openConnection();
	        conn.connect();
	                InputStream input = conn.getInputStream();
	                b = BitmapFactory.decodeStream(input);
	                input.close();
	                conn.disconnect();
	        }
	        catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	        catch (ClientProtocolException e) {
	            e.printStackTrace();
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }
		return b;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accept:
			// Accept needs a network connection. Offline, it only shows a toast and leaves the
			// invitation pending.
			if (cd.isConnectingToInternet()) {
				new AcceptInvitation().execute();
			} else {
				Toast.makeText(getApplicationContext(),
						"check your internet connection", Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.decline:
			// Decline stays local: it deletes the invitation row and clears the notification
			// without contacting the server.
			db.open();
			db.deleteInvitationInfo(circle_id, req_sender_id);
			db.close();		
			container.clearNotification(this);
			finish();
			break;
		}
	}

	/**
	 * Tells the server that the receiver has joined the circle, then shows the membership toast
	 * and closes the screen. Only AcceptInvitation's success path starts it.
	 */
	public class sendAcknowledgement extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;
		HttpPost httpPost = new HttpPost(Container.NEW_MEMBER_URL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpResponse httpResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ActivityInvitationAccept.this);
			pd.setMessage("Please Wait..........");
			pd.show();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {

			String currentTime = Container.getSystemCurrentTime();

			queryParam.add(new BasicNameValuePair("new_member_added_to_circle",
					"yes"));
			// The receiver id from the invitation row is reported as the new member's user_id.
			queryParam.add(new BasicNameValuePair("user_id", ""
					+ request_receiver_id));
			queryParam.add(new BasicNameValuePair("circle_id", "" + circle_id));
			queryParam.add(new BasicNameValuePair("currentTime", currentTime));

			StringBuilder stringBuilder = null;
			try {

				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				stringBuilder = new StringBuilder();

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String data = null;

				// The reply is read to the end but never inspected. onPostExecute shows the same
				// toast whatever the server returns and whether or not the post failed.
				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				br.close();

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			 
			
			Toast.makeText(getApplicationContext(),
					"Now you are the member of this group",Toast.LENGTH_LONG).show();
			finish();
		}
	}

}
