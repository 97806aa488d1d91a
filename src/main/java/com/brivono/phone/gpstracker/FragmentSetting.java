/*
 * Settings screen fragment that shows the signed-in user's name, mobile number and profile picture
 * from the local database, and sends taps on its option rows to settings sub-screens or to a
 * log-out confirmation. onCreateView loads the fonts, registers this fragment as click listener
 * for the four option rows, reads the user row for Container.UserId and sends a broadcast with
 * action "setting". onClick serves both the option rows and the two buttons of the log-out dialog,
 * which logOutDialog builds and so must run first. Confirming log-out deletes all database
 * records, stores log_out as "1", clears notifications, opens ActivityLauncher, stops
 * GPSTrackerService and finishes the host activity.
 */
package com.brivono.phone.gpstracker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.SharedPreference;
import com.brivono.phone.gpstracker.roundedimage.RoundedImageView;
import com.brivono.phone.gpstracker.services.GPSTrackerService;
import com.brivono.phone.gpstracker.utils.Container;

public class FragmentSetting extends Fragment implements View.OnClickListener {

	LinearLayout locationSharing, circleOption, account, logOut;
	TextView mobile_number,name;
	RoundedImageView profilePic;
	Typeface typeFace_message, typeFace_heading;
	ProgressDialog pd;
	DatabaseHandler db;
	String mobile_no, first_name;
	Bitmap profile_bmp;

	SharedPreferences sharedPref;
	/**
	 * Stays null until logOutDialog runs; a new dialog replaces it on every log-out tap.
	 */
	Dialog dialogLoggedOut;
	GoogleCloudMessaging gcm;
	/**
	 * Used only at log-out, to clear the app's notifications.
	 */
	Container mContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting, container,
				false);
		TextView tvLoggedin = (TextView) rootView.findViewById(R.id.loggedin);
		TextView tvLocationShare = (TextView) rootView.findViewById(R.id.tv_location_share);
		TextView tvGroupOption = (TextView) rootView.findViewById(R.id.tv_group_options);
		TextView tvAccount = (TextView) rootView.findViewById(R.id.tv_account);
				TextView tvLogOut = (TextView) rootView.findViewById(R.id.tv_log_out);
				
		profilePic = (RoundedImageView) rootView.findViewById(R.id.profile_pic);
		name = (TextView) rootView.findViewById(R.id.name);
		mobile_number = (TextView) rootView.findViewById(R.id.mobile_setting);
		
		circleOption = (LinearLayout) rootView
				.findViewById(R.id.circle_option);
		account = (LinearLayout) rootView.findViewById(R.id.account);
		logOut = (LinearLayout) rootView
				.findViewById(R.id.log_out);
		
		
		locationSharing = (LinearLayout) rootView
				.findViewById(R.id.location_sharing);
		
		

		/*
		 *  Set Typeface
		 */
		typeFace_message = Typeface.createFromAsset(getActivity().getAssets(),
				"FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getActivity().getAssets(),
				"tt0628m_.ttf");

		tvLoggedin.setTypeface(typeFace_message);
		tvLocationShare.setTypeface(typeFace_message);
		tvGroupOption.setTypeface(typeFace_message);
		tvAccount.setTypeface(typeFace_message);
				tvLogOut.setTypeface(typeFace_message);
		name.setTypeface(typeFace_message);
		mobile_number.setTypeface(typeFace_message);
		
		/*
		 * Set All onClick listeners
		 */
	
		circleOption.setOnClickListener(this);
		account.setOnClickListener(this);
		logOut.setOnClickListener(this);
		locationSharing.setOnClickListener(this);
		
		/*
		 * Get Shared preferences
		 */
		sharedPref = getActivity().getSharedPreferences(
				"my_pref", Context.MODE_PRIVATE);
	
		// The database is opened only around this one query and closed again; the log-out branch
		// of onClick opens it again on its own.
		db = new DatabaseHandler(getActivity());
		mContainer = new Container();
		
		db.open();
		// If several rows come back, the loop keeps overwriting the fields, so the last row wins.
		// If none match, first_name and mobile_no stay null and the labels read "Name: null" and
		// "Mobile No: null".
		Cursor cursor_userinfo = db.getUserInfo(Container.UserId);

		if (cursor_userinfo != null) {
			if (cursor_userinfo.moveToFirst()) {
				do {
					first_name = cursor_userinfo.getString(cursor_userinfo
							.getColumnIndex("first_name"));
					mobile_no = cursor_userinfo.getString(cursor_userinfo
							.getColumnIndex("mobile_no"));
					// The stored image blob is decoded into the bitmap shown in the rounded
					// profile view.
					byte[] bitmapdata = cursor_userinfo.getBlob(cursor_userinfo
							.getColumnIndex("image"));
					profile_bmp = BitmapFactory.decodeByteArray(bitmapdata, 0,
							bitmapdata.length);
				} while (cursor_userinfo.moveToNext());
			}
			cursor_userinfo.close();
		}
		db.close();
		
		name.setText("Name: "+first_name);
		mobile_number.setText("Mobile No: "+mobile_no);
		profilePic.setImageBitmap(profile_bmp);
		
		/*
		 * Broadcast that the settings screen was opened
		 */
		
		Intent in = new Intent();
		// Sent each time onCreateView runs, as an implicit broadcast with only the action
		// "setting".
		in.setAction("setting");
		getActivity().sendBroadcast(in);

		
		return rootView;
	}

	/**
	 * Called when a view has been clicked.
	 * 
	 * @param v
	 *            The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	
		
		// OK button of the log-out dialog. The records are deleted and the flag saved before the
		// launcher starts, so the next screen already sees the logged-out state.
		case R.id.btnOk_log_out:
			
			dialogLoggedOut.dismiss();
			
			db.open();
			db.deleteAllRecord();
			db.close();
			
			// Saved through the app's SharedPreference helper under key "log_out", not through the
			// "my_pref" preferences read in onCreateView.
			SharedPreference.saveString(getActivity(), "log_out","1");
			
			mContainer.clearNotification(getActivity());
			
			// Back to ActivityLauncher screen
			Intent backtohome = new Intent(getActivity(),
					ActivityLauncher.class);
			startActivity(backtohome);
			
			getActivity().overridePendingTransition(0, 0);
			
			
			// The tracking service is stopped explicitly, because finishing the activity does not
			// end a started service.
			Intent service_stop = new Intent(getActivity(), GPSTrackerService.class);
			getActivity().stopService(service_stop);
			
			getActivity().finish();
			break;
			
			
		case R.id.btnCancel_log_out:
			dialogLoggedOut.dismiss();
			break;
		
			// Each of the three option rows opens AllSettingFragmentActivity with "pos" 0, 1 or 2
			// to choose the tab, then finishes the host activity so Back does not return here.
			case R.id.location_sharing:
			Intent i = new Intent(getActivity(),
					AllSettingFragmentActivity.class);

			i.putExtra("pos", 0);

			startActivity(i);
			
			getActivity().overridePendingTransition(0, 0);
			
			getActivity().finish();
			break;
			
		case R.id.circle_option:
			Intent in = new Intent(getActivity(),
					AllSettingFragmentActivity.class);

			in.putExtra("pos", 1);

			startActivity(in);
			
			getActivity().overridePendingTransition(0, 0);
			
			getActivity().finish();
			break;

		case R.id.account:
			Intent accountIntent = new Intent(getActivity(),
					AllSettingFragmentActivity.class);

			accountIntent.putExtra("pos", 2);

			startActivity(accountIntent);
			
			getActivity().overridePendingTransition(0, 0);
			
			getActivity().finish();
			break;

			// The dialog must be built before show(), because dialogLoggedOut is null until
			// logOutDialog has run.
			case R.id.log_out:
			logOutDialog();
			dialogLoggedOut.show();
			break;
		}
	}
	
	/**
	 * Builds a borderless dialog with a transparent background from dialog_log_out and routes its
	 * OK and Cancel buttons to onClick. It uses typeFace_heading and typeFace_message, so it has
	 * to be called after onCreateView has loaded them.
	 */
	public void logOutDialog(){
		dialogLoggedOut = new Dialog(getActivity());
		dialogLoggedOut.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLoggedOut.setContentView(R.layout.dialog_log_out);
		dialogLoggedOut.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		
		TextView tvTitle = (TextView)dialogLoggedOut.findViewById(R.id.tv_log_out);
		TextView tvMessage = (TextView)dialogLoggedOut.findViewById(R.id.tv_message);
		TextView btnOk = (TextView)dialogLoggedOut.findViewById(R.id.btnOk_log_out);
		TextView btnCancel = (TextView)dialogLoggedOut.findViewById(R.id.btnCancel_log_out);
			btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		
		tvTitle.setTypeface(typeFace_heading);
		tvMessage.setTypeface(typeFace_message);
		btnOk.setTypeface(typeFace_message);
		btnCancel.setTypeface(typeFace_message);
		
	}

}
