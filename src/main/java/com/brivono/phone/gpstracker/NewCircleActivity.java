/*
 * Activity where the user names a new group (circle) and saves it on the server and in the local
 * database. Save checks connectivity and a non-blank name, then starts AddNewCircleAsync, which
 * posts the name with Container.UserId to Container.NEW_CIRCLE_URL. On a "success" reply the
 * returned circle id is written locally as a circle record, a membership row and a
 * location-sharing row, and the activity finishes. Back and Cancel finish without saving.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

public class NewCircleActivity extends Activity {

	private LinearLayout back_layout;
	private TextView save, cancel;
	private EditText circle_name;
	DatabaseHandler db;
	ConnectionDetector cd;
	String et_circlename;
	Typeface typeFace_message, typeFace_heading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_circle);
		db = new DatabaseHandler(getApplicationContext());

		back_layout = (LinearLayout) findViewById(R.id.addcircle_back);
		save = (TextView) findViewById(R.id.save);
		TextView tvBack = (TextView) findViewById(R.id.header_text);
		cancel = (TextView) findViewById(R.id.cancel);
		circle_name = (EditText) findViewById(R.id.et_circle_name);
		cd = new ConnectionDetector(this);
		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");

		
		tvBack.setTypeface(typeFace_heading);
		circle_name.setTypeface(typeFace_message);
		save.setTypeface(typeFace_message);
		cancel.setTypeface(typeFace_message);
		
		
		back_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Connectivity is checked first, so when offline the name is never validated and
				// only the connection toast appears.
				if (cd.isConnectingToInternet()) {
					et_circlename = circle_name.getText().toString().trim();
					// Surrounding spaces are removed before the check, so a name of only spaces is
					// rejected like an empty field.
					if (et_circlename.equals("")
							|| et_circlename.length() <= 0) {
						Toast.makeText(getApplicationContext(), "Please Enter A Group Name", Toast.LENGTH_SHORT).show();
					} else {
						// A new task object on every tap, because one AsyncTask instance can be
						// executed only once.
						new AddNewCircleAsync().execute();
					}

				} else {
					Toast.makeText(NewCircleActivity.this,
							"check your internet connection.", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	
	}

	/**
	 * Shows a progress dialog, posts the request and parses the JSON reply in the background, then
	 * dismisses the dialog and either finishes or asks to try again. The result is passed through
	 * the field res instead of the task's return value.
	 */
	public class AddNewCircleAsync extends
			AsyncTask<Void, Void, Void> {

		/**
		 * This client is replaced in doInBackground by one built with the timeout settings.
		 */
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Container.NEW_CIRCLE_URL);
		/**
		 * Starts empty, because each task object runs once.
		 */
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		HttpResponse httpResponse;
		List<NameValuePair> params;
		ProgressDialog pd;
		String response, res, new_circle_id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			params = new ArrayList<NameValuePair>();
			pd = new ProgressDialog(NewCircleActivity.this);
			pd.setMessage("Please Wait..........");
			pd.show();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {

			
			
			// The field is read again and trimmed the same way as in the save check, so the name
			// sent matches the one validated.
			String name = circle_name.getText().toString().trim();

			queryParam.add(new BasicNameValuePair("requestForNewCircle", "yes"));
			queryParam.add(new BasicNameValuePair("circle_name", name));
			queryParam.add(new BasicNameValuePair(
					"user_id", Container.UserId));
			queryParam.add(new BasicNameValuePair("user_type_id", "1"));

			StringBuilder stringBuilder = new StringBuilder();
			String data;

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				// 30000 ms, that is 30 seconds, limits only setting up the connection, not waiting
				// for the reply.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);

				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						is));

				// Lines are joined with no separator, which does not change the meaning of a JSON
				// reply.
				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				br.close();
				response = stringBuilder.toString();

				if (response != null) {
					try {
						JSONObject jsonObj = new JSONObject(response);
						// getString throws JSONException when "response" is missing. It is caught
						// below, res stays null, and onPostExecute shows "Please Try Again".
						res = jsonObj.getString("response");

						// Any response other than "success" leaves the local database untouched,
						// and the screen stays open with a failure message.
						if (res.equals("success")) {
							// The server's id for the new circle becomes the local key for all
							// three inserts below.
							new_circle_id = jsonObj
									.getString("new_circle_id");

							db.open();

							// Stores the id with the trimmed name under which it was created.
							db.insertCircleInfo(new_circle_id, name);

							// Adds the creating user as a member of the new circle, with 1 as the
							// third argument; both ids are parsed from strings to int.
							db.insertCircleUserInfo(
									Integer.parseInt(new_circle_id),
									Integer.parseInt(Container.UserId),
									1);

							// Adds a location-sharing row for the creating user in the new circle,
							// with the same fixed value 1 as the second argument.
							db.insertLocSharing(
									Integer.parseInt(Container.UserId), 1,
									Integer.parseInt(new_circle_id));

							db.close();

						}

					} catch (JSONException e) {
						e.printStackTrace();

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
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog closes whatever the outcome; only a "success" reply finishes the
			// activity, anything else keeps the typed name for another try.
			pd.dismiss();
			if ("success".equals(res)) {
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Please Try Again", Toast.LENGTH_LONG).show();
			}
		}

	}
}
