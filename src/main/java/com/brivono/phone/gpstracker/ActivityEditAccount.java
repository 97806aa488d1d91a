/*
 * Lets the signed-in user change their first name, last name and e-mail, then returns to the
 * account screen. onCreate fills the fields from the local user row and the "mail" preference.
 * Save goes through an internet check and dataValid, which copies the trimmed text into the shared
 * fields. UpdateProfileAsync then posts those fields and, only on a "success" reply, writes the
 * names to the user row and the name and e-mail to the preferences. The isClicked flag is cleared
 * while the task runs and set again when it ends, so only one update is in flight at a time.
 */
package com.brivono.phone.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.MyContacts;
import com.brivono.phone.gpstracker.database.SharedPreference;
import com.brivono.phone.gpstracker.utils.ConnectionDetector;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.BufferedReader;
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
 * Edits the account's first name, last name and e-mail (opened from FragmentAccount), then goes
 * back to the account screen (AllSettingFragmentActivity, pos 2).
 */
public class ActivityEditAccount extends Activity implements View.OnClickListener {

	EditText etFirstName, etLastName, etEmail;
	String firstName, lastName, email, userId;
	String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
	/**
	 * Guards Save against a second post: it is set false only when UpdateProfileAsync starts and
	 * is restored in onPostExecute.
	 */
	boolean isClicked = true;

	Typeface typeFace_heading, typeFace_message;
	ConnectionDetector connectionDetector;
	SharedPreferences sharedPref;
	DatabaseHandler db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_account);

		TextView tvHeading = (TextView) findViewById(R.id.tv_edit_account_heading);
		etFirstName = (EditText) findViewById(R.id.et_edit_first_name);
		etLastName = (EditText) findViewById(R.id.et_edit_last_name);
		etEmail = (EditText) findViewById(R.id.et_edit_email);
		Button btnSave = (Button) findViewById(R.id.btn_edit_account_save);
		findViewById(R.id.edit_account_back).setOnClickListener(this);
		btnSave.setOnClickListener(this);

		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");
		tvHeading.setTypeface(typeFace_heading);
		etFirstName.setTypeface(typeFace_message);
		etLastName.setTypeface(typeFace_message);
		etEmail.setTypeface(typeFace_message);
		btnSave.setTypeface(typeFace_message);

		connectionDetector = new ConnectionDetector(this);
		sharedPref = getSharedPreferences("my_pref", MODE_PRIVATE);
		// The stored "UserId" preference wins; Container.UserId is used only when that key is
		// absent.
		userId = sharedPref.getString("UserId", Container.UserId);
		db = new DatabaseHandler(this);

		// fill the fields from the stored account
		db.open();
		Cursor c = db.getUserInfo(userId);
		// With no row for this id the name fields stay empty, but the cursor and database are
		// still closed.
		if (c.moveToFirst()) {
			etFirstName.setText(c.getString(c.getColumnIndex("first_name")));
			etLastName.setText(c.getString(c.getColumnIndex("last_name")));
		}
		c.close();
		db.close();
		// E-mail is not read from the user row; it comes from the "mail" preference that
		// UpdateProfileAsync writes, and is empty when unset.
		etEmail.setText(sharedPref.getString("mail", ""));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_account_back:
			backToAccount();
			break;
		case R.id.btn_edit_account_save:
			// A tap while an update is running is ignored.
			if (!isClicked) {
				break;
			}
			if (!connectionDetector.isConnectingToInternet()) {
				Toast.makeText(this, "Not connected to Internet", Toast.LENGTH_SHORT).show();
			} else if (dataValid()) {
				// Cleared only after validation passes, so an offline or invalid attempt leaves
				// Save usable.
				isClicked = false;
				new UpdateProfileAsync().execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		backToAccount();
	}

	/** Back to the account screen, as the settings screens go back. */
	private void backToAccount() {
		Intent in = new Intent(this, AllSettingFragmentActivity.class);
		// Rather than just finishing, this reopens the settings screen on tab 2 and finishes this
		// one, so back and a successful save both land on the account view.
		in.putExtra("pos", 2);
		startActivity(in);
		overridePendingTransition(0, 0);
		finish();
	}

	/** Checks the fields as FragmentAccount does (e-mail pattern). */
	private boolean dataValid() {
		firstName = etFirstName.getText().toString().trim();
		lastName = etLastName.getText().toString().trim();
		email = etEmail.getText().toString().trim();

		String error = null;
		// Checks run in order and only the first failure is shown, e.g. an empty last name hides a
		// bad e-mail.
		if (firstName.length() == 0) {
			error = "Please Enter Your First Name";
		} else if (lastName.length() == 0) {
			error = "Please Enter Your Last Name";
		} else if (!email.matches(emailPattern)) {
			error = "Enter a valid e-mail id";
		}
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
		return error == null;
	}

	/** Posts the new profile; on success stores it in the user row and the prefs. */
	public class UpdateProfileAsync extends AsyncTask<Void, Void, Void> {

		HttpClient httpClient;
		/**
		 * Built per task instance; each Save creates a new task, so the parameter list never holds
		 * an earlier request.
		 */
		HttpPost httpPost = new HttpPost(Container.UPDATE_PROFILE_URL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		ProgressDialog pd;
		String response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ActivityEditAccount.this);
			pd.setMessage("Updating..........");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the fields dataValid filled on the UI thread just before execute.
			queryParam.add(new BasicNameValuePair("user_id", userId));
			queryParam.add(new BasicNameValuePair("first_name", firstName));
			queryParam.add(new BasicNameValuePair("last_name", lastName));
			queryParam.add(new BasicNameValuePair("email", email));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				// 30000 ms, which is 30 seconds, to open the connection.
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
				// Lines are joined without separators, then the "response" key is read; a missing
				// key throws JSONException and leaves response unset.
				response = new JSONObject(stringBuilder.toString()).getString("response");

				if (response.equals("success")) {
					ContentValues values = new ContentValues();
					values.put(DatabaseHandler.KEY_FIRST_NAME, firstName);
					values.put(DatabaseHandler.KEY_LAST_NAME, lastName);
					// Only the first and last name go into the user row matched by KEY_ID; the
					// e-mail is kept in the "mail" preference instead.
					getContentResolver().update(MyContacts.CONTENT_URI, values,
							DatabaseHandler.KEY_ID + " = ?", new String[] { userId });

					// "username" holds the first name the server calls "name"
					Container.user_name = firstName;
					SharedPreference.saveString(ActivityEditAccount.this, "username", firstName);
					SharedPreference.saveString(ActivityEditAccount.this, "mail", email);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The outcome is handed to onPostExecute through the response field, not the return
			// value.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Restored on every outcome, so Save works again after a failure.
			isClicked = true;

			// Written this way round so a null response after an exception counts as failure.
			if ("success".equals(response)) {
				Toast.makeText(getApplicationContext(), "Account updated",
						Toast.LENGTH_SHORT).show();
				backToAccount();
			} else {
				Toast.makeText(getApplicationContext(), "Please Try Again",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
