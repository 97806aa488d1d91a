/*
 * Entry screen that either jumps straight to the tracker when stored preferences show a finished
 * login, or collects an ISD code and mobile number and asks the server whether that number is
 * registered. onClick opens the country picker, whose result fills country_code, or runs
 * checkUserRegistered. checkUserRegistered builds an international number and starts
 * FetchUserExistenceOnServer. The task posts the number, parses the JSON reply, and in
 * onPostExecute opens login with the user's details, opens signup with the number, or shows an
 * error. The isClicked flag is shared by the click handler and the task so only one check runs at
 * a time.
 */
package com.brivono.phone.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.phone.gpstracker.utils.ConnectionDetector;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.BufferedReader;
import java.io.IOException;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLauncher extends Activity implements View.OnClickListener {

	TextView tvLogin;
	Button tvCountryCode;
	TextView tvGetStart;
	EditText tvMobileNo;
	Typeface typeFace_heading;
	Typeface typeFace_message;

	/**
	 * One-shot guard for Get Started: cleared when a check begins, set back on every early return
	 * in checkUserRegistered and at the end of onPostExecute.
	 */
	boolean isClicked = true;
	Container container;
	/**
	 * Stays null until the country picker returns; checkUserRegistered refuses to continue while
	 * it is null or empty.
	 */
	String country_code;
	SharedPreferences sharedPref;
	ConnectionDetector connectionDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_launcher);

		tvLogin = (TextView) findViewById(R.id.tv_login);
		tvCountryCode = (Button) findViewById(R.id.btn_country_code);
		tvGetStart = (Button) findViewById(R.id.get_started);
		tvMobileNo = (EditText) findViewById(R.id.mobile_number);

		// set fonts

		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface
				.createFromAsset(getAssets(), "tt0628m_.ttf");

		tvLogin.setTypeface(typeFace_message);
		tvCountryCode.setTypeface(typeFace_message);
		tvGetStart.setTypeface(typeFace_message);
		tvMobileNo.setTypeface(typeFace_message);
		// Overrides the message font given to tvLogin above, so the title ends up with the heading
		// font.
		tvLogin.setTypeface(typeFace_heading);

		// initialize container
		container = new Container();

		// initialize connection detector
		connectionDetector = new ConnectionDetector(this);

		sharedPref = getSharedPreferences("my_pref", MODE_PRIVATE);
		 

		// Both keys are written by ActivityLogin only after a full login; "log_out" equal to "2"
		// marks a live session.
		String passs = sharedPref.getString("pass", null);
		String 	log_out = sharedPref.getString("log_out", null); 
	 
		if(passs!=null&&log_out!=null){
          if(log_out.equals("2")){
	           Intent ii = new Intent(getApplicationContext(), ActivityTracker.class);
			   startActivity(ii);
			  // Finishing removes the launcher from the back stack, so Back from the tracker does
			  // not return here.
			  finish();
	  
          }
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_country_code:

			Intent intentCountryList = new Intent(this,
					ActivityCountryCode.class);
			// Request code 1 is the case matched in onActivityResult.
			startActivityForResult(intentCountryList, 1);

			break;
		case R.id.get_started:

			if (isClicked) {
				isClicked = false;
				checkUserRegistered();
			}

			break;

		default:
			break;
		}

	}

	/**
	 * To check user registered with the application or not
	 */
	private void checkUserRegistered() {

		if (!connectionDetector.isConnectingToInternet()) {
			Toast.makeText(this, "Not connected to Internet", Toast.LENGTH_SHORT)
					.show();
			isClicked =true;
			return;
		}

		if (country_code != null && country_code.length() > 0) {
			// Every non-digit is stripped from the code, then "+" and the typed number are joined
			// to it, e.g. code "+44" and "7700900123" give "+447700900123".
			String phone_no = country_code.replaceAll("\\D+", "");
			phone_no = "+" + phone_no + tvMobileNo.getText().toString();
			// A null result is treated as an invalid number; otherwise the returned string is what
			// the server receives.
			String Mobile_Number = container.getContactInInternationalFormat(
					phone_no, false, this);
			if (Mobile_Number != null) {

				FetchUserExistenceOnServer userInfo = new FetchUserExistenceOnServer(Container.VERIFY_URL);
				userInfo.execute(Mobile_Number);

			} else {
				Toast.makeText(getApplicationContext(),
						"Enter A Valid  Mobile Number", Toast.LENGTH_SHORT)
						.show();
				isClicked = true;
			}
		} else {
			Toast.makeText(getApplicationContext(), "Please select ISD Code",
					Toast.LENGTH_SHORT).show();
			isClicked = true;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// With no result Intent, country_code and the button text keep their previous values.
		if (data != null) {
			switch (requestCode) {
			case 1:

				/*
				 * To set country's  ISD code into the 
				 * button after user selects from list.
				 */

				country_code = data.getStringExtra("code");
				tvCountryCode.setText(country_code);

				break;
			}
		}
	}


	/**
	 * User existence check,
	 * On server
	 */

	public class FetchUserExistenceOnServer extends
	AsyncTask<String, Void, Void> {

		/**
		 * Response fields are filled in doInBackground and read on the UI thread in onPostExecute.
		 */
		HttpClient httpClient;
		HttpResponse httpResponse;
		HttpPost httpPost;
		List<NameValuePair> reqEntity;
		/**
		 * Created with the task, shown in onPreExecute and dismissed at the end of onPostExecute.
		 */
		ProgressDialog pDialog = new ProgressDialog(ActivityLauncher.this);
		String response; 
		String user;
		String Mobile_number;
		String name;
		String deviceid;
		String mail;
		String userId;
		String pswd;
		String imagePath;



		public FetchUserExistenceOnServer(String Url) {
			httpPost = new HttpPost(Url);
			reqEntity = new ArrayList<NameValuePair>();

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			pDialog.setMessage("Please wait....");
			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {	
				// Kept so the signup screen can receive the same international number that was
				// checked.
				Mobile_number = params[0];	 
				reqEntity.add(new BasicNameValuePair(
						"queryForUserVerification", "yes"));
				reqEntity.add(new BasicNameValuePair("contact_no", params[0]));
				httpPost.setEntity(new UrlEncodedFormEntity(reqEntity));

				httpClient = new DefaultHttpClient();

				httpResponse = httpClient.execute(httpPost);
				StringBuilder stringBuilder = new StringBuilder();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent()));    
				String data;

				// readLine drops line breaks, so a multi-line reply is joined into one string
				// before JSON parsing.
				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				br.close();
				response = stringBuilder.toString();

				if (response != null) {
					JSONObject jsonObj = new JSONObject(response);
					// getString throws on the first missing key, so a reply lacking a later key
					// still sets user while the fields after it stay null.
					user = jsonObj.getString("user_exists");
					name = jsonObj.getString("name");
					deviceid = jsonObj.getString("device_id");
					pswd = jsonObj.getString("password");
					mail = jsonObj.getString("email"); 
					userId =jsonObj.getString("user_id");
					imagePath =jsonObj.getString("image_path");


				}
			}

			catch (ClientProtocolException e) {
				// On any network failure user stays null, so onPostExecute falls through to the
				// "Server ERROR" toast.
				isClicked = true;

			} catch (UnsupportedEncodingException e) {
				isClicked = true;
			} catch (IOException e) {
				isClicked = true;
			}

			catch (NumberFormatException e) {
				
			} catch (JSONException e) {
				 
				e.printStackTrace();
				isClicked = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// "yes" leads to login, "no" to signup, and anything else, null included, to an error
			// toast.
			if (user != null && user.equals("yes")) {

				Intent loginIntent = new Intent(ActivityLauncher.this,
						ActivityLogin.class);
				loginIntent.putExtra("name", name);
				loginIntent.putExtra("pswd", pswd);
				loginIntent.putExtra("mail", mail);
				loginIntent.putExtra("user_id", userId);
				loginIntent.putExtra("image_path", imagePath);

				startActivity(loginIntent);
				finish();
			}

			else if (user != null && user.equals("no")) {

				Intent ii = new Intent(ActivityLauncher.this,
						ActivitySignup.class);
				ii.putExtra("mobile", Mobile_number);
				startActivity(ii);
				// Passing 0 for both animations makes the switch to signup instant.
				overridePendingTransition(0, 0);
				finish();

			} else{
				Toast.makeText(getApplicationContext(), "Server ERROR",
						Toast.LENGTH_SHORT).show();

			}
	 
		 // Re-enabled whatever the outcome, so a failed check can be retried.
		 isClicked = true;
			pDialog.dismiss();
		}
	}

}
