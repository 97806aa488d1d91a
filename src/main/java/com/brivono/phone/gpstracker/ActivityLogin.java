/*
 * Checks the password passed in by the launcher against the typed one, registers the device with
 * Google Cloud Messaging, then downloads the user's circles into the local database and opens the
 * tracker. submit looks at stored preferences to tell whether the same user is logging in again. A
 * different user's chats and contacts are deleted first, and the preferences are always cleared.
 * Control then passes through getGCMRegisterID to FetchUserInfo, or goes straight to FetchUserInfo
 * when a registration id is already stored. FetchUserInfo stores users, circles, memberships and
 * sharing policies, then saves the preferences the launcher uses to skip login. A forgot-password
 * dialog posts the email and password through PassAsync.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.MyChats;
import com.brivono.phone.gpstracker.database.MyContacts;
import com.brivono.phone.gpstracker.database.SharedPreference;
import com.brivono.phone.gpstracker.utils.ConnectionDetector;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

public class ActivityLogin extends Activity implements View.OnClickListener {
	TextView tvLogin;
	TextView tvForgetPass;
	EditText etPassword;
	Button btnLogin;
	Dialog dial;
	String password;
	String email;
	String imagePath;

	Typeface typeFace_heading;
	Typeface typeFace_message;
	Container container;
	ConnectionDetector connectionDetector;

	/**
	 * Serves both as the login button guard and as the failure signal: onClick clears it, the
	 * catch blocks in FetchUserInfo set it back, and FetchUserInfo.onPostExecute treats true as a
	 * failed request.
	 */
	private boolean isLogin = true;

	SharedPreferences sharedPref;
	SharedPreferences.Editor edit;

	private ProgressDialog pd;
	DatabaseHandler db;

	Bitmap bitmap;

	/*** GCM related Members ***/

	GoogleCloudMessaging gcm;
	String registrationID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		// get the references
		findViews();

		/*** to get values from previous activity ***/

		Intent i = getIntent();
		String name = i.getStringExtra("name");
		email = i.getStringExtra("mail");
		password = i.getStringExtra("pswd");
		imagePath = i.getStringExtra("image_path");
		// Held in static Container fields so FetchUserInfo can send and save them later.
		Container.UserId = i.getStringExtra("user_id");
		Container.user_name = name;

		// Connection detector
		connectionDetector = new ConnectionDetector(this);

		// initialize shared preference
		sharedPref = getSharedPreferences("my_pref", MODE_PRIVATE);
		edit = sharedPref.edit();

		db = new DatabaseHandler(this);

		// set font for text view
		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface
				.createFromAsset(getAssets(), "tt0628m_.ttf");

		tvLogin.setTypeface(typeFace_heading);
		tvForgetPass.setTypeface(typeFace_message);
		etPassword.setTypeface(typeFace_message);
		btnLogin.setTypeface(typeFace_message);

		// initialize Container
		container = new Container();

	}

	/* To get the reference */
	public void findViews() {

		tvLogin = (TextView) findViewById(R.id.tv_login);
		tvForgetPass = (TextView) findViewById(R.id.forget_password);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnLogin = (Button) findViewById(R.id.btn_login);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.forget_password:
			openForgetPasswordDialog();
			// openForgetPasswordDialog builds a fresh dialog each time, so dial is set before its
			// send or cancel buttons can be clicked.
			dial.show();
			break;
		case R.id.btn_login:
			if (isLogin) {
				isLogin = false;
				submit();
			}

			break;
		case R.id.cancel:
			dial.dismiss();
			break;
		case R.id.send:

			// PassAsync reads params[0] as the email and params[1] as the password.
			new PassAsync(Container.URL_SEND_EMAIL).execute(email, password);
			dial.dismiss();

			break;

		default:
			break;
		}
	}

	/**
	 * Pop when user forget password
	 */

	private void openForgetPasswordDialog() {
		dial = new Dialog(this);
		dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dial.setContentView(R.layout.dialog_forget_password);
		// Send and cancel route back to this activity's onClick by their view ids.
		TextView send = (TextView) dial.findViewById(R.id.send);
		TextView cancel = (TextView) dial.findViewById(R.id.cancel);
		TextView title = (TextView) dial.findViewById(R.id.password_recovery);

		send.setOnClickListener(this);
		cancel.setOnClickListener(this);

		title.setTypeface(typeFace_heading);
		cancel.setTypeface(typeFace_message);
		send.setTypeface(typeFace_message);
	}

	/**
	 * To check user password is correct or not
	 * */

	public void submit() {

		if (!connectionDetector.isConnectingToInternet()) {
			Toast.makeText(this, "Not connected to Internet", Toast.LENGTH_SHORT)
					.show();
			isLogin = true;
			return;
		}

		// Login proceeds only when the launcher supplied a password, and it needs an exact string
		// match with the typed text.
		if (password != null) {

			if (etPassword.getText().toString().equals(password)) {

				String u_id = sharedPref.getString("UserId", null);

				if (u_id != null) {
					// Same user as last time: a stored registration id is reused, and GCM is only
					// contacted when none is stored.
					if (Container.UserId.equals(u_id)) {
						registrationID = sharedPref.getString("registrationID",
								null);

						// Clearing removes the stored registrationID too, but the field keeps the
						// value read above; FetchUserInfo saves it back in its finally block.
						edit.clear();
						edit.commit();

						if (registrationID == null) {
							getGCMRegisterID();
						} else {
							new FetchUserInfo().execute();
						}
					}

					else {

						// if a new user logged in into the device then
						// previous user data must be deleted
						getContentResolver().delete(MyChats.CONTENT_URI, null,
								null);
						getContentResolver().delete(MyContacts.CONTENT_URI,
								null, null);
						edit.clear();
						edit.commit();
						getGCMRegisterID();

					}

				} else {
					// No user stored on the device, so preferences are wiped and a fresh
					// registration is requested.
					edit.clear();
					edit.commit();
					getGCMRegisterID();
				}

			} else {
				// Clears the field, changes the hint and re-enables the button for another try.
				etPassword.setText(null);
				etPassword.setHint("Please Re-Enter Your Password");
				Toast.makeText(getApplicationContext(),
						"Your Password is Incorrect", Toast.LENGTH_SHORT)
						.show();

				isLogin = true;
			}
		}
	}

	/**
	 * Downloads the user's image and stores it with the user's details in the
	 * database
	 */

	private void loadImagenStore(String image_path, String first_name,
			String last_name, String contact_no, String lat, String lang,
			String device_id, int user_id) {

		// Called from FetchUserInfo.doInBackground, so the image download runs off the UI thread;
		// if it yields null, the stream stays empty and a zero-length byte array is stored.
		Bitmap userImage = container.getImageFromServer(image_path);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (userImage != null)
			userImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		/*** to save values in database ***/

		try {
			db.open();
			db.insertUserinfo(user_id, first_name, last_name, contact_no, lat,
					lang, byteArray, device_id);
		} catch (android.database.SQLException e) {
			// An insert failure is only logged, so one bad user row does not stop the circle
			// download.
			e.printStackTrace();
		}
	}

	/**
	 * ASYNC TASK for forget password
	 */

	private class PassAsync extends AsyncTask<String, Void, Void> {

		String response;
		HttpClient httpClient = new DefaultHttpClient();

		List<NameValuePair> queryParam;
		HttpPost httpPost;
		HttpResponse httpResponse;

		public PassAsync(String url) {

			// Assigns the activity-level pd, the same field the GCM registration task uses.
			pd = new ProgressDialog(ActivityLogin.this);
			queryParam = new ArrayList<NameValuePair>();
			httpPost = new HttpPost(url);

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			pd.setMessage("Please Wait..........");
			pd.show();

		}

		@Override
		protected Void doInBackground(String... params) {

			queryParam.add(new BasicNameValuePair("email", params[0]));
			queryParam.add(new BasicNameValuePair("password", params[1]));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));

				HttpParams httpParams = new BasicHttpParams();
				// Gives up on establishing the connection after 30000 ms, i.e. 30 seconds.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				httpClient = new DefaultHttpClient(httpParams);

				httpResponse = httpClient.execute(httpPost);
				StringBuilder stringBuilder = new StringBuilder();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));

				String data;

				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}

				String res = stringBuilder.toString();

				JSONObject jObject = new JSONObject(res);
				// Only a "response" value of exactly "success" counts; any exception leaves
				// response null and the user sees "Please Try Again".
				response = jObject.getString("response");

			}

			catch (ClientProtocolException e) {

			} catch (UnsupportedEncodingException e) {

			} catch (IOException e) {

			} catch (NumberFormatException e) {

			} catch (JSONException e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			if (response != null && response.equals("success")) {
				Toast.makeText(
						getApplicationContext(),
						"Password sent successfully on " + email
								+ "check your inbox or spam folder",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Please Try Again",
						Toast.LENGTH_LONG).show();

			}

			pd.dismiss();
		}
	}

	/**
	 * To get GCM Registration ID
	 * */
	private void getGCMRegisterID() {

		// These checks run on the UI thread before the background task starts.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

				pd = new ProgressDialog(ActivityLogin.this);
				pd.setMessage("Loading...");
				pd.setCancelable(false);
				pd.show();

			}

			@Override
			protected String doInBackground(Void... params) {
				try {

					// Unregistering first makes register return a new id; on IOException
					// registrationID keeps whatever it held before, and that value is returned.
					gcm.unregister();
					registrationID = gcm.register(Container.SENDER_ID);


				} catch (IOException e) {
					isLogin = true;

				}
				return registrationID;
			}

			@Override
			protected void onPostExecute(String result) {

				// FetchUserInfo starts only if the dialog is still showing and a registration id
				// was obtained.
				if (pd.isShowing()) {

					pd.dismiss();
					if (result == null) {
						// registration failed: no device id to log in with
						Toast.makeText(getApplicationContext(), "Please Try Again",
								Toast.LENGTH_LONG).show();
						return;
					}
					new FetchUserInfo().execute();
				}

			}

		}.execute(null, null, null);

	}

	/**
	 * To get all details of user after successful login
	 * */
	public class FetchUserInfo extends AsyncTask<Void, Void, Void> {
		HttpClient httpClient;
		HttpPost httpPost;
		HttpResponse httpResponse;
		List<NameValuePair> queryParam;
		ProgressDialog pd;

		/**
		 * Constructor initialize members
		 */
		public FetchUserInfo() {

			httpClient = new DefaultHttpClient();
			// Each instance sends one request; a new instance is created for every login attempt.
			httpPost = new HttpPost(Container.LOGIN_URL);
			queryParam = new ArrayList<NameValuePair>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ActivityLogin.this);
			pd.setMessage("Loading...");
			pd.show();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {

			/**
			 * -- registration id as deviceId -- user_id as userIdForDetails
			 **/
			queryParam.add(new BasicNameValuePair("newdeviceId",
					registrationID));
			queryParam.add(new BasicNameValuePair("userIdForDetails",
					Container.UserId));

			StringBuilder stringBuilder = new StringBuilder();
			String data;
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams params_httpClient = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params_httpClient,
						30000);
				httpClient = new DefaultHttpClient(params_httpClient);
				httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}

				// users already stored, shared across all circles
				Set<Integer> userSet = new HashSet<Integer>();

				// Expected shape: top-level keys are circle ids, except "geo_details", which is
				// skipped. Each circle value is an array whose first element is the member array,
				// e.g. {"12":[[{"user_id":"5",...},{"user_id":"7",...}]]} gives circle 12 with
				// users 5 and 7.
				JSONObject jsonObject = new JSONObject(stringBuilder.toString());
				String set_key;
				Iterator<String> anKeys = jsonObject.keys();

				// Opened once for the whole parse and closed in finally, whether parsing succeeds
				// or fails.
				db.open();

				while (anKeys.hasNext()) {
					set_key = anKeys.next();

					if (set_key.equals("geo_details"))
						continue;

					JSONArray jsonArray_contents = jsonObject
							.getJSONArray(set_key);

					JSONArray jsonArray_users = jsonArray_contents
							.getJSONArray(0);

					// it contains list of user according to circle_id

					JSONObject[] json_object_user = new JSONObject[jsonArray_users
							.length()];

					for (int i = 0; i < jsonArray_users.length(); i++) {

						json_object_user[i] = jsonArray_users.getJSONObject(i);

						// A non-numeric user_id, set_key, user_type_id or policyID throws
						// NumberFormatException, which ends the whole parse and marks the login as
						// failed.
						int user_id = Integer.parseInt(json_object_user[i]
								.getString("user_id"));
						String first_name = json_object_user[i]
								.getString("first_name");
						String circle_name = json_object_user[i]
								.getString("circle_name");
						String last_name = json_object_user[i]
								.getString("last_name");
						String user_type_id = json_object_user[i]
								.getString("user_type_id");
						String contact_no = json_object_user[i]
								.getString("contact_no");
						// The value is unused, but getString throws if "type" is missing, so every
						// member object must carry it.
						json_object_user[i].getString("type");
						String image_path = json_object_user[i]
								.getString("image_path");
						String lat = json_object_user[i].getString("latitude");
						String lang = json_object_user[i]
								.getString("longitude");
						String share_id = json_object_user[i]
								.getString("policyID");
						String device_id = json_object_user[i]
								.getString("device_id");

						// A user who belongs to several circles is downloaded and stored once,
						// while the membership and sharing rows below are still added for each
						// circle.
						if (!(userSet.contains(user_id))) {
							loadImagenStore(image_path, first_name, last_name,
									contact_no, lat, lang, device_id, user_id);
							userSet.add(user_id);
						}

						// The circle row takes its name from the first member; a circle with an
						// empty member array gets no circle row.
						if (i == 0) {
 							try {
								db.insertCircleInfo(set_key, circle_name);
							} catch (android.database.SQLException e) {
								e.printStackTrace();
							}
						}

						// Each insert has its own try, so an SQLException on one row does not
						// block the other rows.
						try {
							db.insertCircleUserInfo(Integer.parseInt(set_key),
									user_id, Integer.parseInt(user_type_id));
						} catch (android.database.SQLException e) {
							e.printStackTrace();
						}

						try {
							db.insertLocSharing(user_id,
									Integer.parseInt(share_id),
									Integer.parseInt(set_key));
						} catch (android.database.SQLException e) {
							e.printStackTrace();
						}
					}
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
				isLogin = true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				isLogin = true;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				isLogin = true;
			} catch (IOException e) {
				e.printStackTrace();
				isLogin = true;
			} catch (JSONException e) {
				e.printStackTrace();
				isLogin = true;
			} finally {
				/**
				 * Saving values in SharedPreference After updating from server
				 * */
				SharedPreference.saveString(ActivityLogin.this, "UserId",
						Container.UserId);

				// Because these run in finally, UserId, username and registrationID are saved even
				// after a failed download; submit reads UserId and registrationID on the next
				// attempt.
				SharedPreference.saveString(ActivityLogin.this, "username",
						Container.user_name);

				SharedPreference.saveString(ActivityLogin.this,
						"registrationID", registrationID);

				if (db != null) {
					db.close();
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			if (isLogin) {
				// the request failed (the catches above let the user try again)
				pd.dismiss();
				Toast.makeText(getApplicationContext(), "Please Try Again",
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent home = new Intent(ActivityLogin.this, ActivityTracker.class);
			startActivity(home);

			// The hashed "pass" and "log_out" = "2" are the pair ActivityLauncher.onCreate checks
			// to go straight to the tracker on the next start.
			SharedPreference.saveString(ActivityLogin.this, "pass",
					SharedPreference.hash(password));
			SharedPreference.saveString(ActivityLogin.this, "log_out", "2");
			SharedPreference.saveString(ActivityLogin.this, "mail", email);

			pd.dismiss();
			// Reset after success so the flag reads as idle if the activity is reused before it
			// finishes.
			isLogin = true;
			finish();
		}
	}

}
