/*
 * Collects a country code and a phone number, then sends a circle invitation to that number
 * through the server, for the circle_id saved in the my_pref preferences. Tapping the code field
 * opens ActivityCountryCode for a result that fills the field. Tapping send checks connectivity,
 * formats the number internationally through Container, rejects numbers already among the circle's
 * contacts and then runs SendInvitation. When the server reports the number has no account, a
 * share dialog offers to send an app link instead, and its buttons route back through the same
 * click handler.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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

public class ActivityInvite extends Activity implements View.OnClickListener {

	EditText _phoneno;
	TextView _isd;
	Button invite;
	int circle_id;
	String p_no, isd_code;
	SharedPreferences sharedPref;
	DatabaseHandler dataBAdapter;
	/**
	 * Numbers already in the current circle, appended from the database on every send tap and
	 * never cleared. Repeated entries do not change the membership check.
	 */
	public ArrayList<String> added_mobile_number;
	Container container;
	ConnectionDetector connectionDetector;
	Dialog share_dialog;
	Typeface typeFace_heading, typeFace_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_layout);
		getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		sharedPref = getSharedPreferences("my_pref", MODE_PRIVATE);
		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");
		dataBAdapter = new DatabaseHandler(this);
		added_mobile_number = new ArrayList<String>();
		_isd = (TextView) findViewById(R.id.editText4);
		_phoneno = (EditText) findViewById(R.id.editText5);
		invite = (Button) findViewById(R.id.send_invitation);
		container = new Container();
		connectionDetector = new ConnectionDetector(this);

		// An optional phno extra prefills the number field.
		String ph = getIntent().getStringExtra("phno");
		if (ph != null) {
			_phoneno.setText(ph);
		}
		
		_isd.setTypeface(typeFace_message);
		_phoneno.setTypeface(typeFace_message);
		invite.setTypeface(typeFace_message);
		
		_isd.setOnClickListener(this);
		invite.setOnClickListener(this);
		// Defaults to 0 when no circle has been saved.
		circle_id = sharedPref.getInt("circle_id", 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// Request code 1 is the country-code picker started from onClick. Its result carries
			// the chosen code in the code extra.
			if (requestCode == 1) {
				isd_code = data.getStringExtra("code");
				_isd.setText(isd_code);
			}
		}
	}
	
	/**
	 * Builds the dialog but does not show it; the caller does that. Both of its buttons use this
	 * activity's onClick, so their ids are handled there.
	 */
	public void shareDialog() {
		share_dialog = new Dialog(ActivityInvite.this);
		share_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		share_dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		share_dialog.setContentView(R.layout.dialog_user_not_exists);
		TextView cancel = (TextView) share_dialog.findViewById(R.id.share_cancel);
		TextView share = (TextView) share_dialog.findViewById(R.id.share_);
		TextView tvTitle = (TextView) share_dialog.findViewById(R.id.textView1);
		TextView msg = (TextView) share_dialog.findViewById(R.id.invite_msg);
		
	    tvTitle.setTypeface(typeFace_heading);
	    msg.setTypeface(typeFace_message);
		share.setTypeface(typeFace_message);
		cancel.setTypeface(typeFace_message);
		
		cancel.setOnClickListener(ActivityInvite.this);
		share.setOnClickListener(ActivityInvite.this);
	}

	@Override
	public void onClick(View v) {
		String ph_no = "";
		switch (v.getId()) {
		case R.id.share_cancel:
			share_dialog.dismiss();
			finish();
			break;
		case R.id.share_:
			shareApp();
			share_dialog.dismiss();
			finish();
			break;
		case R.id.editText4:
			Intent i = new Intent(this, ActivityCountryCode.class);
			startActivityForResult(i, 1);
			break;
		case R.id.send_invitation:
			int FLAG = 0;
			if (!connectionDetector.isConnectingToInternet()) {
				Toast.makeText(ActivityInvite.this, "Not connected to Internet.",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// This local variable shadows the field. SendInvitation still posts the field value
			// read in onCreate.
			int circle_id = sharedPref.getInt("circle_id", 0);
			Cursor cursor_mobile;
			dataBAdapter.open();
			cursor_mobile = dataBAdapter.getContactFromCircle(circle_id);
			if (cursor_mobile != null && cursor_mobile.moveToFirst()) {
				do {
					String mobile_no = cursor_mobile.getString(cursor_mobile
							.getColumnIndex("mobile_no"));
					
					added_mobile_number.add(mobile_no);
				} while (cursor_mobile.moveToNext());
			}
			if (cursor_mobile != null) cursor_mobile.close();

			String isd_code = _isd.getText().toString().trim();
			String phone_number = _phoneno.getText().toString().trim();

			// Both fields are checked before any number is built. break leaves the switch, so
			// nothing is sent.
			if (isd_code.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please choose a isd code", 500).show();
				break;
			}

			if (phone_number.length() > 0) {
				String ph = isd_code;
				// Only the digits of the code are kept, e.g. a code of +91 and a number of 98765
				// give +9198765 before formatting.
				ph = ph.replaceAll("\\D+", ""); //remove all non-numeric chars
				ph_no = "+" + ph + _phoneno.getText().toString();
				// A null result means the number could not be formatted, and nothing is sent.
				p_no = container.getContactInInternationalFormat(ph_no, false,
						ActivityInvite.this);
			} else {
				Toast.makeText(getApplicationContext(),
						"Please Enter Phone Number", 500).show();
				break;
			}
			if (p_no != null) {
				
				// The formatted number must equal a stored mobile_no string exactly. A stored
				// number written in another format does not match.
				for (int j = 0; j < added_mobile_number.size(); j++) {
					if (p_no.equals(added_mobile_number.get(j))) {
						FLAG = 1;
					}
				}
				if (FLAG != 1) {
					new SendInvitation().execute();
				}else{
					Toast.makeText(ActivityInvite.this, "Already added in this circle",
							500).show();
				}
			}
			break;
		}
	}
	
	private void shareApp() {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		share.putExtra(Intent.EXTRA_SUBJECT, "Install Phone Locator ! \n");
		share.putExtra(Intent.EXTRA_TEXT,
						"Hey use this cool android app and get in touch with me \n https://store.example/apps/developer?id=SampleStudio&hl=en");
		startActivity(Intent.createChooser(share, "Share via..."));
	}

	/**
	 * Posts the invitation and parses two string flags from the reply into res and user_exist for
	 * onPostExecute.
	 */
	public class SendInvitation extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;
		String res;
		String user_exist;
		HttpPost httpPost = new HttpPost(Container.INVITE_FRIEND_URL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpResponse httpResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ActivityInvite.this);
			pd.setMessage("Please Wait..........");
			pd.show();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {

			String currentTime = Container.getSystemCurrentTime();

			queryParam.add(new BasicNameValuePair("sendInvitationRequest",
					"yes"));
			queryParam.add(new BasicNameValuePair("circle_id", "" + circle_id));
			// p_no is the internationally formatted number built in onClick.
			queryParam.add(new BasicNameValuePair("reciever_contact_no", p_no));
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

				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				br.close();

				// The reply must be a JSON object with both success and user_exists keys. If
				// success is missing, neither flag is set. If only user_exists is missing, res is
				// set and user_exist stays null.
				if (stringBuilder.toString() != null) {
					String s = stringBuilder.toString();
					JSONObject jsonObject = new JSONObject(s);
					res = jsonObject.getString("success");
					user_exist = jsonObject.getString("user_exists");
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// There are four outcomes. "0" for an existing user closes with a failure message.
			// "1" closes with a success message. An unknown number keeps the screen open behind
			// the share dialog. Any other reply, or none, shows the failure message and keeps the
			// screen open.
			if (res != null && user_exist.equals("no") == false && res.equals("0")) {
				Toast.makeText(ActivityInvite.this.getApplicationContext(),
						"Sending Failed", Toast.LENGTH_SHORT).show();
				finish();
			} else if (res != null && res.equals("1")) {
				Toast.makeText(ActivityInvite.this.getApplicationContext(),
						"Invitation sent successfully", Toast.LENGTH_SHORT)
						.show();

				ActivityInvite.this.finish();
			} else if (user_exist != null && user_exist.equals("no")) {
				
				// shareDialog only builds the dialog, so it must run before show.
				shareDialog();
				share_dialog.show();
			} else {
				Toast.makeText(ActivityInvite.this.getApplicationContext(),
						"Sending Failed", Toast.LENGTH_SHORT).show();
			}
			// The progress dialog is dismissed on every branch, including when the share dialog is
			// shown.
			pd.dismiss();
		}
	}
}
