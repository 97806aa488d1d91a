/*
 * Hosts the Help and Settings screens chosen by the "drawer_position" extra of the launching
 * intent, under a heading whose text follows broadcasts from other screens. Each onResume
 * registers the heading receiver and shows the screen again: position 0 opens ActivityHelp and
 * closes this activity, and 1 puts FragmentSetting into R.id.frame_container. Both the back key
 * and the bar at R.id.drawer_back return to ActivityTracker.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FragmentMenu extends FragmentActivity implements View.OnClickListener {

	LinearLayout btnBack;
	/**
	 * Static, so it is shared by all instances; it is overwritten from the intent on each
	 * onResume.
	 */
	static int position;

	TextView placesTextShow;

	Typeface typeFace_heading;

	PlacesTextUpdateReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_add_fragment_menu);

		typeFace_heading = Typeface.createFromAsset(getAssets(),
				"tt0628m_.ttf");

		btnBack = (LinearLayout) findViewById(R.id.drawer_back);
		placesTextShow = (TextView) findViewById(R.id.places);

		placesTextShow.setTypeface(typeFace_heading);

		btnBack.setOnClickListener(this);

	}

	@SuppressLint("NewApi" )
	private void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		

		switch (position) {
		case 0:

			Intent help_intent = new Intent(
					this, ActivityHelp.class);
			startActivity(help_intent);
			overridePendingTransition(0, 0);
			// Closing this activity keeps it from staying under the help screen.
			finish();

			break;

		case 1:
			fragment = new FragmentSetting();
			break;
		
		default:
			break;
		}

		if (fragment != null) {
			// This runs on every onResume, so the settings fragment is replaced by a fresh one
			// each time. Allowing state loss lets the commit go through even after the state has
			// been saved.
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		receiver = new PlacesTextUpdateReceiver();
		IntentFilter inf = new IntentFilter();
		inf.addAction("text_show");
		inf.addAction("text_invisible");
		inf.addAction("setting");
		inf.addAction("help");

		// A system-wide receiver, registered only while the activity is resumed and removed in
		// onPause.
		registerReceiver(receiver, inf);

		// A missing extra gives 0, which opens help.
		position = getIntent().getIntExtra("drawer_position", 0);

		displayView(position);

	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {

		// super finishes this activity, and ActivityTracker is then started without animation, as
		// the back bar does.
		super.onBackPressed();

		Intent ii = new Intent(getApplicationContext(),
				ActivityTracker.class);
		startActivity(ii);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void onClick(View v) {

		// Only btnBack is given this listener, so any click here means going back to
		// ActivityTracker.
		Intent ii = new Intent(getApplicationContext(),
				ActivityTracker.class);
		startActivity(ii);
		overridePendingTransition(0, 0);

		finish();

	}

	/**
	 * Shows, hides or retitles the heading; "setting" and "help" also make it visible before
	 * setting its text.
	 */
	public class PlacesTextUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("text_show")) {
				placesTextShow.setVisibility(View.VISIBLE);
			} else if (intent.getAction().equals("text_invisible")) {
				placesTextShow.setVisibility(View.INVISIBLE);
			} else if (intent.getAction().equals("setting")) {
				placesTextShow.setVisibility(View.VISIBLE);
				placesTextShow.setText("Settings");

			} else if (intent.getAction().equals("help")) {
				placesTextShow.setVisibility(View.VISIBLE);
				placesTextShow.setText("Help");
			}
		}
	}

}
