/*
 * Shows the help heading and text in the app's two asset fonts; the back control only finishes
 * this screen, returning to whatever activity opened it.
 */
package com.brivono.phone.gpstracker;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * The help text (FragmentMenu position 0, ActivityTracker extra help="1"). Both leave
 * ActivityTracker below it, so back just closes it.
 */
public class ActivityHelp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);

		TextView tvHeading = (TextView) findViewById(R.id.tv_help_heading);
		TextView tvHelpText = (TextView) findViewById(R.id.tv_help_text);
		tvHeading.setTypeface(Typeface.createFromAsset(getAssets(), "tt0628m_.ttf"));
		tvHelpText.setTypeface(Typeface.createFromAsset(getAssets(), "FTLTLT.TTF"));

		findViewById(R.id.help_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing instead of starting a new activity avoids a second copy of the screen
				// underneath.
				finish();
			}
		});
	}
}
