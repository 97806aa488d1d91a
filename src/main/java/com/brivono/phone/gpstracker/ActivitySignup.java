/*
 * Creates an account for the mobile number passed in the "mobile" extra. A valid form leads to
 * getGCMRegisterID, which gets a fresh push registration id in the background and, only if one was
 * obtained, starts SignupAsync. SignupAsync posts the form with that id and, on "success", wipes
 * local chats, preferences and database, stores the new user, their first circle and the session
 * preferences, then opens ActivityTracker. The shared fields (form values, registrationID, pd,
 * isClicked) carry state between these steps, so they must run in this order.
 */
package com.brivono.phone.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import com.brivono.phone.gpstracker.database.SharedPreference;
import com.brivono.phone.gpstracker.utils.ConnectionDetector;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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

/**
 * New account for the number verified by ActivityLauncher (extra "mobile"). On success it stores
 * what ActivityLogin stores after a login and opens ActivityTracker.
 */
public class ActivitySignup extends Activity implements View.OnClickListener {

	EditText etFirstName, etLastName, etEmail, etPassword;
	String firstName, lastName, email, password, mobile;
	String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
	/**
	 * Cleared for the whole chain of click, registration and sign-up; each path that ends without
	 * opening ActivityTracker sets it back.
	 */
	boolean isClicked = true;

	Typeface typeFace_heading, typeFace_message;
	ConnectionDetector connectionDetector;
	Container container;
	DatabaseHandler db;
	ProgressDialog pd;

	GoogleCloudMessaging gcm;
	String registrationID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signup);

		TextView tvSignup = (TextView) findViewById(R.id.tv_signup);
		etFirstName = (EditText) findViewById(R.id.et_signup_first_name);
		etLastName = (EditText) findViewById(R.id.et_signup_last_name);
		etEmail = (EditText) findViewById(R.id.et_signup_email);
		etPassword = (EditText) findViewById(R.id.et_signup_password);
		Button btnSignup = (Button) findViewById(R.id.btn_signup);

		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");
		tvSignup.setTypeface(typeFace_heading);
		etFirstName.setTypeface(typeFace_message);
		etLastName.setTypeface(typeFace_message);
		etEmail.setTypeface(typeFace_message);
		etPassword.setTypeface(typeFace_message);
		btnSignup.setTypeface(typeFace_message);

		// May be null if the extra is missing; it is sent unchanged as contact_no and stored as
		// the user's number.
		mobile = getIntent().getStringExtra("mobile");
		connectionDetector = new ConnectionDetector(this);
		container = new Container();
		db = new DatabaseHandler(this);
	}

	@Override
	public void onClick(View v) {
		// Clearing the flag before the checks blocks repeated taps, and both failure branches
		// below restore it.
		if (v.getId() == R.id.btn_signup && isClicked) {
			isClicked = false;
			if (!connectionDetector.isConnectingToInternet()) {
				Toast.makeText(this, "Not connected to Internet", Toast.LENGTH_SHORT).show();
				isClicked = true;
			} else if (dataValid()) {
				getGCMRegisterID();
			} else {
				isClicked = true;
			}
		}
	}

	/** Checks the fields as FragmentAccount does (e-mail pattern, password of 6 to 15). */
	private boolean dataValid() {
		firstName = etFirstName.getText().toString().trim();
		lastName = etLastName.getText().toString().trim();
		email = etEmail.getText().toString().trim();
		password = etPassword.getText().toString().trim();

		String error = null;
		if (firstName.length() == 0) {
			error = "Please Enter Your First Name";
		} else if (lastName.length() == 0) {
			error = "Please Enter Your Last Name";
		} else if (!email.matches(emailPattern)) {
			error = "Enter a valid e-mail id";
		} else if (password.length() < 6 || password.length() > 15) {
			error = "Password must be 6 to 15 characters";
			etPassword.setText(null);
		}
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
		return error == null;
	}

	/** GCM registration as in ActivityLogin, then the sign-up post. */
	private void getGCMRegisterID() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// Kept in a field so the background task below can use it.
		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(ActivitySignup.this);
				pd.setMessage("Loading...");
				pd.setCancelable(false);
				pd.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Unregisters first so register returns a fresh id; if either call throws,
					// registrationID keeps its earlier value, null on the first attempt.
					gcm.unregister();
					registrationID = gcm.register(Container.SENDER_ID);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return registrationID;
			}

			@Override
			protected void onPostExecute(String result) {
				pd.dismiss();
				if (result == null) {
					// registration failed: no device id to sign up with
					Toast.makeText(getApplicationContext(), "Sign up failed, Please Try Again",
							Toast.LENGTH_LONG).show();
					isClicked = true;
					return;
				}
				// Runs on the UI thread, so SignupAsync's own dialog replaces the one just
				// dismissed.
				new SignupAsync().execute();
			}
		}.execute();
	}

	/** Posts the new account; on success stores the user, his first circle and the prefs. */
	public class SignupAsync extends AsyncTask<Void, Void, Void> {

		HttpClient httpClient;
		HttpPost httpPost = new HttpPost(Container.SIGNUP_URL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		/**
		 * userExists is read before the success check, so onPostExecute can tell a taken number
		 * from other failures.
		 */
		String response, userExists;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ActivitySignup.this);
			pd.setMessage("Please Wait..........");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			queryParam.add(new BasicNameValuePair("first_name", firstName));
			queryParam.add(new BasicNameValuePair("last_name", lastName));
			queryParam.add(new BasicNameValuePair("email", email));
			queryParam.add(new BasicNameValuePair("password", password));
			queryParam.add(new BasicNameValuePair("contact_no", mobile));
			queryParam.add(new BasicNameValuePair("device_id", registrationID));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				httpClient = new DefaultHttpClient(httpParams);
				HttpResponse httpResponse = httpClient.execute(httpPost);

				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));
				String data;
				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}

				JSONObject jsonObj = new JSONObject(stringBuilder.toString());
				// optString gives an empty string when the key is absent, which onPostExecute
				// treats as "no".
				userExists = jsonObj.optString("user_exists");
				if (!jsonObj.getString("response").equals("success")) {
					// Leaving response null makes onPostExecute report failure.
					return null;
				}
				String userId = jsonObj.getString("user_id");
				String name = jsonObj.getString("name");
				String circleId = jsonObj.getString("circle_id");
				// A non-numeric id or circle id throws NumberFormatException, caught below, before
				// anything local is changed.
				int uid = Integer.parseInt(userId);
				int cid = Integer.parseInt(circleId);

				// another account's data may still be on the device
				getContentResolver().delete(MyChats.CONTENT_URI, null, null);
				// Cleared before the new values are saved further down; reversing the order would
				// erase them.
				getSharedPreferences("my_pref", MODE_PRIVATE).edit().clear().commit();

				// own user row with the picture from the server
				byte[] image = new byte[0];
				// On a null picture the row gets an empty byte array rather than null.
				Bitmap userImage = container.getImageFromServer(jsonObj.getString("image_path"));
				if (userImage != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Quality 100 is the highest JPEG setting.
					userImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					image = stream.toByteArray();
				}

				db.open();
				// All local records go first, so only this account's data remains.
				db.deleteAllRecord();
				// If the reply lacks them, the position defaults to "0.0" and the device id to the
				// one just registered.
				db.insertUserinfo(uid, firstName, lastName, mobile,
						jsonObj.optString("latitude", "0.0"),
						jsonObj.optString("longitude", "0.0"), image,
						jsonObj.optString("device_id", registrationID));
				// his first circle: admin (user type 1), sharing on (share id 1)
				db.insertCircleInfo(circleId, jsonObj.getString("circle_name"));
				db.insertCircleUserInfo(cid, uid, 1);
				db.insertLocSharing(uid, 1, cid);
				db.close();

				// Static copies let other screens read the session without going through
				// preferences.
				Container.UserId = userId;
				Container.user_name = name;
				SharedPreference.saveString(ActivitySignup.this, "UserId", userId);
				SharedPreference.saveString(ActivitySignup.this, "username", name);
				SharedPreference.saveString(ActivitySignup.this, "registrationID", registrationID);
				// Only the hash of the password is kept on the device.
				SharedPreference.saveString(ActivitySignup.this, "pass", SharedPreference.hash(password));
				SharedPreference.saveString(ActivitySignup.this, "log_out", "2");
				SharedPreference.saveString(ActivitySignup.this, "mail", email);
				SharedPreference.saveString(ActivitySignup.this, "mobile", mobile);
				// Set last, so any exception above leaves response null and the user sees the
				// failure message.
				response = "success";

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			isClicked = true;

			// Success is checked first, then a taken number, then any other failure including a
			// network or parse error.
			if ("success".equals(response)) {
				startActivity(new Intent(ActivitySignup.this, ActivityTracker.class));
				overridePendingTransition(0, 0);
				// Finished so that back from ActivityTracker does not return to the sign-up form.
				finish();
			} else if ("yes".equals(userExists)) {
				Toast.makeText(getApplicationContext(),
						"This mobile number is already registered", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Sign up failed, Please Try Again",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
