/*
 * Shows the current circle's name, its members with their pictures, the user's own picture and a
 * switch for the user's location-sharing policy in that circle. onCreateView reads all of this
 * from the local database. The circle id comes from the "my_pref" preferences and the user id from
 * Container. Tapping the switch while a connection is present flips shareId and runs
 * locationSharing, which posts the new policy to the server on a background thread. Only when the
 * server answers "success" does onPostExecute store the policy locally and redraw the switch;
 * otherwise shareId is flipped back.
 */
package com.brivono.phone.gpstracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.roundedimage.RoundedImageView;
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

public class FragmentLocationSharing extends Fragment implements
		View.OnClickListener {

	Bitmap profile_bmp;
	DatabaseHandler db;
	SharedPreferences sharedPref;
	RoundedImageView profilePic;
	ListView circleMmberList;
	CustomBaseAdapter circleMmbrAdapter;
	int i=0;

	ConnectionDetector cd;

	int circle_id;

	ImageView onOff;
	TextView tvOnOff, txtAdmin;

	/**
	 * The server's "response" value, written by doInBackground on the worker thread and read by
	 * onPostExecute; it stays null when the request or the JSON parsing fails.
	 */
	String res;
	Typeface typeFace_message, typeFace_heading;
	/**
	 * The user's policy in this circle: 1 is shown as ON and 2 as OFF, and any other value leaves
	 * the switch as the layout draws it. onClick flips it before sending, so during a request it
	 * holds the requested value, not the stored one.
	 */
	int shareId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_location_sharing,
				container, false);
		profilePic = (RoundedImageView) rootView
				.findViewById(R.id.profile_location);
		circleMmberList = (ListView) rootView
				.findViewById(R.id.list_location_share);
		onOff = (ImageView) rootView.findViewById(R.id.onoff_btn);
		tvOnOff = (TextView) rootView.findViewById(R.id.tv_on_off);
		txtAdmin = (TextView) rootView.findViewById(R.id.admin);

		TextView tvMyLocation = (TextView) rootView
				.findViewById(R.id.location);
		TextView tvMessage = (TextView) rootView.findViewById(R.id.tv_message);

		typeFace_message = Typeface.createFromAsset(getActivity().getAssets(),
				"FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getActivity().getAssets(),
				"tt0628m_.ttf");
		tvMyLocation.setTypeface(typeFace_heading);


		tvMessage.setTypeface(typeFace_message);
		txtAdmin.setTypeface(typeFace_message);
		tvOnOff.setTypeface(typeFace_message);

		onOff.setOnClickListener(this);

		cd = new ConnectionDetector(getActivity());

		db = new DatabaseHandler(getActivity());

		sharedPref = getActivity().getSharedPreferences(
				"my_pref", Context.MODE_PRIVATE);
		circle_id = sharedPref.getInt("circle_position", 0);
		db.open();
		// get circle id
		circle_id = sharedPref.getInt("circle_id", 0);

		// get circle name
		String circle_name = db.getCircleNameAccToId(circle_id);
		txtAdmin.setText(circle_name);

		Cursor cursor = db.getAllmemberfromAcircle(circle_id);
		
		// Only first_name has a target view, so the adapter binds just the name; the "image"
		// column is drawn by CustomBaseAdapter.getView.
		String[] columns = new String[] { "first_name","image" };
	    int[] to = new int[] { R.id.name };
	    
		circleMmbrAdapter = new CustomBaseAdapter(
				getActivity(), R.layout.location_share_circle_item, cursor, columns, to, 0);
		
		circleMmberList.setAdapter(circleMmbrAdapter);

		shareId = db.getPolicyId(Container.UserId, circle_id);


		Cursor cursor_userinfo = db
				.getUserInfo(Container.UserId);
		
		// If the query returns several rows, the picture of the last one is kept; a null blob
		// leaves profile_bmp null, so no picture is shown.
		if (cursor_userinfo != null && cursor_userinfo.moveToFirst()) {
			do {
				byte[] bitmapdata = cursor_userinfo.getBlob(cursor_userinfo.getColumnIndex("image") );
				profile_bmp = bitmapdata != null ? BitmapFactory.decodeByteArray(bitmapdata, 0 ,bitmapdata.length) : null;
			} while (cursor_userinfo.moveToNext());
		}
		if (cursor_userinfo != null)
			cursor_userinfo.close();


		db.close();

		if (shareId == 1) {
			tvOnOff.setText("ON");
			onOff.setImageResource(R.drawable.location_on);
		} else if (shareId == 2) {
			tvOnOff.setText("OFF");
			onOff.setImageResource(R.drawable.location_off);
		}

		profilePic.setImageBitmap(profile_bmp);
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The member list's cursor goes with its view; onCreateView queries a new one.
		circleMmbrAdapter.changeCursor(null);
	}
	
	/**
	 * Lets SimpleCursorAdapter bind each member's name, then adds the member's picture decoded
	 * from the "image" blob of the same row.
	 */
	public class CustomBaseAdapter extends SimpleCursorAdapter {
		Cursor cursor;
		
		public CustomBaseAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			cursor = c;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		
			View view = super.getView(position, convertView, parent);
			   
			ImageView profilePic = (ImageView) view.findViewById(R.id.profile_pic_loc);
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setTypeface(typeFace_message);
			
			// super.getView has already moved the adapter's cursor to position, and cursor is that
			// same object, so this reads the row being shown. The blob is decoded again on every
			// call with no caching; a null blob gives a null bitmap and an empty picture.
			byte[] bitmapdata = cursor.getBlob(cursor.getColumnIndex("image") );
			Bitmap bitmap = bitmapdata != null ? BitmapFactory.decodeByteArray(bitmapdata, 0 ,bitmapdata.length) : null;
			
			profilePic.setImageBitmap(bitmap);
	    	return view;
	    }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.onoff_btn:

			// Offline, shareId is left unchanged and no request is sent.
			boolean isInternetPresent = cd.isConnectingToInternet();

			if (isInternetPresent) {

				// Any value other than 1 becomes 1, so a policy of 2, or one never set, turns
				// sharing on.
				if (shareId == 1) {
					shareId = 2;
				} else {
					shareId = 1;
				}

				// A new task each time, since an AsyncTask instance can run only once.
				new locationSharing().execute();
			} else {
				Toast.makeText(getActivity(),
						"Please check your internet connection", Toast.LENGTH_SHORT).show();
			}
			break;

		}
	}

	/**
	 * Posts the changed policy to Container.POLICY_CHANGE_URL while a progress dialog is shown,
	 * then applies or undoes the change depending on the server's answer.
	 */
	public class locationSharing extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;

		HttpResponse httpResponse;

		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(Container.POLICY_CHANGE_URL);

		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		List<NameValuePair> params;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			params = new ArrayList<NameValuePair>();
			// A result left by an earlier toggle is not this one's.
			res = null;

			pd = new ProgressDialog(getActivity());
			pd.setMessage("Please Wait..........");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Example: circle 7 and user "42" switching off sends
			// locationSharingPolicyChanged=yes, circleID=7, userID=42 and policyID=2 as a
			// form-encoded body.
			queryParam.add(new BasicNameValuePair("locationSharingPolicyChanged",
					"yes"));
			queryParam.add(new BasicNameValuePair("circleID", "" + circle_id));
			queryParam.add(new BasicNameValuePair("userID", Container.UserId));
			queryParam.add(new BasicNameValuePair("policyID", shareId + ""));

			StringBuilder stringBuilder = new StringBuilder();

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));

				HttpParams httpParameters = new BasicHttpParams();

				// Only the connection timeout is set, 30 seconds; reading the answer has no limit
				// set here.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						30000);

				// Replaces the client built with the field, so that the timeout takes effect.
				httpClient = new DefaultHttpClient(httpParameters);

				httpResponse = httpClient.execute(httpPost);

				InputStream is = httpResponse.getEntity().getContent();

				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));

				String data = null;

				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				br.close();
				httpClient.getConnectionManager().shutdown();

				if (stringBuilder.toString() != null) {

					String s = stringBuilder.toString();

					// The body must be one JSON object with a "response" string; otherwise a
					// JSONException leaves res null and the change is undone in onPostExecute.
					JSONObject jsonObject = new JSONObject(s);

					res = jsonObject.getString("response");

				}

			} catch (NumberFormatException e) {
				// Each failure is only logged; res keeps the null set in onPreExecute, which
				// onPostExecute treats as a refused change.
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
			// Both success branches store the same shareId in the database and differ only in the
			// switch they draw: 2 draws OFF, 1 draws ON.
			if (res != null && res.equals("success") && shareId == 2) {

				db.open();
				// UserId is kept as a String in Container and parsed to int for the database call.
				db.updateLocationShare(Integer.parseInt(Container.UserId),
						shareId, circle_id);
				db.close();
				tvOnOff.setText("OFF");
				onOff.setImageResource(R.drawable.location_off);
			} else if (res != null && res.equals("success") && shareId == 1) {
				db.open();
				db.updateLocationShare(Integer.parseInt(Container.UserId),
						shareId, circle_id);
				db.close();
				tvOnOff.setText("ON");
				onOff.setImageResource(R.drawable.location_on);
			} else {
				// The server did not take the change: shareId goes back to what the switch shows.
				shareId = shareId == 1 ? 2 : 1;
				Toast.makeText(getActivity(), "Please Try Again", Toast.LENGTH_LONG).show();
			}

			// Reached after each branch, so the dialog closes whether the change was stored or
			// undone.
			pd.dismiss();
		}
	}

}
