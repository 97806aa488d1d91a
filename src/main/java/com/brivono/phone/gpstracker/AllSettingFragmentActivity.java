/*
 * Shows one settings screen in a frame container, chosen by the integer extra "pos". Each onResume
 * reads that extra, sets the heading text to match, and swaps in the fragment for that position.
 * Leaving the screen, by the back key or by the back layout, starts FragmentMenu with its static
 * drawer position and then finishes this activity.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.DatabaseHandler;

public class AllSettingFragmentActivity extends FragmentActivity implements OnClickListener {

	int position;
	TextView tvTitle;
	DatabaseHandler db;
	Typeface typeFace_heading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_all_setting_fragment);


		tvTitle = (TextView)findViewById(R.id.tv_location_sharing);
		typeFace_heading=Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");
		tvTitle.setTypeface(typeFace_heading); 
	}

	/**
	 * Maps 0, 1 and 2 to the location sharing, group option and account fragments. Any other value
	 * leaves fragment null, so nothing is replaced and the container keeps whatever it held.
	 */
	@SuppressLint("NewApi")
	private void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		switch (position) {
		case 0:
			
			fragment =new FragmentLocationSharing();    //call fragment location sharing
			break;
		case 1:
			fragment = new FragmentCircleOption();

			break;
		case 2:
								
			fragment = new FragmentAccount();  // call fragment account

			break;
		default:
			break;
		}

		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Uses commitAllowingStateLoss because this runs from onResume. A plain commit throws
			// if the state is already saved; here the transaction may instead be lost if the
			// activity is later restored.
			fragmentManager.beginTransaction()
			.replace(R.id.frame_container_forSetting, fragment).commitAllowingStateLoss();
		}


	}
	/**
	 * Reads "pos" again on every resume, with 0 as the default, so an intent without the extra
	 * opens location sharing. Values outside 0 to 2 leave the title as the layout set it.
	 */
	public void onResume(){
		super.onResume();
		position=getIntent().getIntExtra("pos", 0);   //get intent for change the title on appbar of fragment
		if (position == 0) {
			tvTitle.setText(getResources().getString(R.string.location_sharing));
		} else if (position == 1) {
			tvTitle.setText(getResources().getString(R.string.group_option));
		}else if (position == 2) {
			tvTitle.setText(getResources().getString(R.string.account));
		}
		displayView(position);
	}

	/**
	 * super.onBackPressed finishes this activity. The menu is then started explicitly with the
	 * drawer position it last stored, so it reopens on the same drawer entry.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		
		//CREATE INTENT TO GOTO MENU PAGE FROM FRAGMENT
		Intent in = new Intent(AllSettingFragmentActivity.this, FragmentMenu.class);
		
		//PUT VALUE TO INTENT
		in.putExtra("drawer_position", FragmentMenu.position);
		
		startActivity(in);
		overridePendingTransition(0, 0);
		this.finish();
	}




	/**
	 * The back layout does the same as the back key, except that it does not call
	 * super.onBackPressed.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.setting_back_layout:
			
			//CREATE INTENT TO GOTO MENU PAGE FROM FRAGMENT
			Intent in = new Intent(AllSettingFragmentActivity.this, FragmentMenu.class);
			in.putExtra("drawer_position", FragmentMenu.position);
			
			startActivity(in);
			overridePendingTransition(0, 0);
			this.finish();
			
			break;
		}
	}
}
