/*
 * Runs the main tracking screen: a three-tab host for the map, chat and contact fragments, plus a
 * header holding the circle selector, the pending-invitation and notification badges, and an
 * option menu. Three cursor loaders keep the notification badge, the circle list and the
 * invitation badge current. The member strip is built from the local database into static lists on
 * Container, and adapters read those lists after a local "invalidate" broadcast. Each onResume
 * registers an "update" receiver and then sends "update" itself, which rebuilds the strip for the
 * circle id saved under "circle_id". Two AsyncTasks post to the server: a help request with the
 * user's own location, and a location refresh that polls static fields on
 * GCMNotificationIntentService for up to 30 seconds.
 */
package com.brivono.phone.gpstracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.brivono.phone.gpstracker.adapter.GalleryViewAdapter;
import com.brivono.phone.gpstracker.adapter.PendingInvitationAdapter;
import com.brivono.phone.gpstracker.adapter.SpinnerItem;
import com.brivono.phone.gpstracker.database.CircleProvider;
import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.database.InvitationProvider;
import com.brivono.phone.gpstracker.database.Notification;
import com.brivono.phone.gpstracker.database.SharedPreference;
import com.brivono.phone.gpstracker.roundedimage.RoundedImageView;
import com.brivono.phone.gpstracker.services.GCMNotificationIntentService;
import com.brivono.phone.gpstracker.services.GPSTrackerService;
import com.brivono.phone.gpstracker.utils.ConnectionDetector;
import com.brivono.phone.gpstracker.utils.Container;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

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

public class ActivityTracker extends FragmentActivity implements OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Only the map tab shows middle_lay and circle_created. The chat and contact tabs hide them
	 * and show fragment_name as a title instead.
	 */
	TextView fragment_name;
	LinearLayout middle_lay, circle_created;
	private FragmentTabHost mTabHost;
	/**
	 * Static, so the last tab index lasts for the whole process, across new instances of this
	 * activity. onResume reselects the tab from it.
	 */
	static int INDEX = 0;
	private HorizontalListView memberlist;
	LayoutInflater mInflater;
	ImageView ivOptionmenu;
	/**
	 * The popups are built lazily on first use and kept afterwards. They stay null until then,
	 * which is why dismissPopup checks each one for null.
	 */
	private PopupWindow optionDropdown = null;
	private PopupWindow GroupDropdown;
	private PopupWindow refreshpopup;
	TextView tvCircleName;
	private Dialog gps_alert_dialog;
	PendingInvitationAdapter pending_list_adapter;
	private PopupWindow pendingInvitationPopup;
	private TextView location_setting;
	private ImageView close_dialog;
	ImageView refresh;
	TextView tvPendingRequest,notification;
	Dialog alert_dialog;
	ConnectionDetector connectionDetector;
	DatabaseHandler db;
	GPSTrackerService gpsTrackerservice;
	GoogleMap googleMap;
	/**
	 * Inflated once and reused as popup content. pending_invitation_view is inflated in onCreate,
	 * and circleview in showCircleMember.
	 */
	View pending_invitation_view, circleview;
	ListView pending_invitation_list, groupListView;
	Typeface typeFace_heading, typeFace_message;
	SharedPreferences sharedPref;

	/**
	 * userID holds the view id of the last tapped strip item and is sent by
	 * RefreshClickedMemberLocation. pos is that item's position in the Container lists.
	 */
	int userID;
	int pos;
	/**
	 * Total notification rows, set only by the NOTIFICATION_LOADER_ID loader.
	 */
	int no_of_notification;
	LoaderCallbacks<Cursor> loaderCallback;

	/**
	 * The three ids tell the loaders apart in onCreateLoader, onLoadFinished and onLoaderReset, so
	 * they must stay distinct.
	 */
	static final int NOTIFICATION_LOADER_ID = 82;
	static final int CIRCLE_LOADER_ID = 83;
	static final int INVITATION_LOADER_ID = 101;

	SpinnerItem spinnerItemAdapter;
	GalleryViewAdapter galleryViewAdapter;

	/**
	 * Sets up tabs 0 (map), 1 (chat) and 2 (contact). Its listener writes to header views that
	 * getIdOfWidgets assigns, and onCreate calls getIdOfWidgets right after this. The listener is
	 * attached after the tabs are added, so adding tabs does not run it.
	 */
	public void TabActivity() {

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(createTabView(getBaseContext(), R.drawable.map_tab_hover)), FragmentMap.class,
				null);

		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(createTabView(getBaseContext(), R.drawable.chat_tab_hover)), FragmentChat.class,
				null);

		mTabHost.addTab(
				mTabHost.newTabSpec("tab3").setIndicator(createTabView(getBaseContext(), R.drawable.contact_tab_hover)), 
				FragmentContact.class, null);
		
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// INDEX is stored on every change so that onResume can restore the same tab.
				INDEX = mTabHost.getCurrentTab();

				if (INDEX == 0) {

					middle_lay.setVisibility(View.VISIBLE);
					circle_created.setVisibility(View.VISIBLE);
					fragment_name.setVisibility(View.GONE);

				} else if (INDEX == 1) {
					middle_lay.setVisibility(View.GONE);
					circle_created.setVisibility(View.GONE);
					fragment_name.setVisibility(View.VISIBLE);
					fragment_name.setText(getResources().getString(R.string.chat));
					fragment_name.setTypeface(typeFace_heading);

				} else if (INDEX == 2) {
					middle_lay.setVisibility(View.GONE);
					circle_created.setVisibility(View.GONE);
					fragment_name.setVisibility(View.VISIBLE);
					fragment_name.setText(getResources().getString(R.string.contact));
					fragment_name.setTypeface(typeFace_heading);
				}
			}
		});
	}

	/**
	 * Inflates the shared tab_bg layout and sets the given drawable as the background of its image
	 * view. The tab indicators carry no text.
	 */
	private static View createTabView(Context context, int drawableId) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null, false);
		ImageView v = (ImageView) view.findViewById(R.id.title_text);
		v.setBackgroundResource(drawableId);
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView. Calling it after
		// would throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_tracker);

		// getIdOfWidgets creates connectionDetector, which the internet check below uses, so the
		// two calls must keep this order.
		TabActivity();
		getIdOfWidgets();

		if (!connectionDetector.isConnectingToInternet()) {
			Toast.makeText(this, "Not connected to Internet.", Toast.LENGTH_SHORT).show();
		}

		// intent from chat notification
		Intent chatIntent = getIntent();
		// A launch from a chat notification carries "chatnotifaction"=true and opens the chat tab
		// (index 1). onResume repeats this check.
		if (chatIntent != null && chatIntent.getBooleanExtra("chatnotifaction", false)) {
			mTabHost.setCurrentTab(1);
		}

		// db must exist before showCircleMember at the end of onCreate, and before any popup or
		// refresh that reads it.
		db = new DatabaseHandler(this);

		// This instance is used only for checkGps and canGetLocation. The running service is
		// started separately, and only when its static isServiceRunning flag is false.
		gpsTrackerservice = new GPSTrackerService(ActivityTracker.this);

		// start gps service
		if (!GPSTrackerService.isServiceRunning) {
			Intent in = new Intent(this, GPSTrackerService.class);
			startService(in);
		}
		gpsTrackerservice.checkGps();

		// The status dialog appears if either internet or location is unavailable. For example,
		// with internet on and location off it appears with a right icon for network and a wrong
		// icon for GPS.
		if (!(connectionDetector.isConnectingToInternet() && gpsTrackerservice.canGetLocation())) {
			gpsAlertDialog();
			gps_alert_dialog.show();
		}

		// The same "my_pref" store is read for "circle_id" in getAllCursorsRefreshAllList.
		// Container.UserId is null when no "UserId" entry exists.
		sharedPref = getSharedPreferences("my_pref", MODE_PRIVATE);
		Container.UserId = sharedPref.getString("UserId", null);

		pending_invitation_view = getLayoutInflater().inflate(R.layout.pending_popup, null);
		pending_invitation_list = (ListView) pending_invitation_view.findViewById(R.id.pending_list);

		// Must be assigned before the initLoader calls below and before showCircleMember, which
		// starts the circle loader with this same reference.
		loaderCallback = this;

		getLoaderManager().initLoader(NOTIFICATION_LOADER_ID, new Bundle(), loaderCallback);
		getLoaderManager().initLoader(INVITATION_LOADER_ID, new Bundle(), loaderCallback);
		pending_invitation_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (connectionDetector.isConnectingToInternet()) {
					Intent invitation_accept = new Intent(getApplicationContext(), ActivityInvitationAccept.class);
					// The item id is the invitation cursor's _id, narrowed to int, and is passed
					// as the invitation circle id.
					invitation_accept.putExtra("invitation_circle_id", (int) id);
					startActivity(invitation_accept);
					overridePendingTransition(0, 0);
					if (pendingInvitationPopup.isShowing()) {
						pendingInvitationPopup.dismiss();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
					if (pendingInvitationPopup.isShowing()) {
						pendingInvitationPopup.dismiss();
					}
				}

			}
		});
		// help
		String help = getIntent().getStringExtra("help");

		// An extra "help"="1" opens the help screen on top of this one.
		if (help != null && help.equals("1")) {
			Intent helpActivityIntent = new Intent(ActivityTracker.this, ActivityHelp.class);
			startActivity(helpActivityIntent);
		}
		// Called last because it relies on loaderCallback and the widgets set above.
		showCircleMember();

	}

	@Override
	public void onClick(View v) {
		// One handler serves the header, the popup menu items, the help dialog buttons, the GPS
		// dialog and the refresh icon, since each of them registers this activity as its listener.
		switch (v.getId()) {
		case R.id.option_menu:

			// Inflates a fresh menu layout and reloads the profile on every tap. The PopupWindow
			// itself is created only on the first call.
			initiatePopupWindow();

			if (optionDropdown.isShowing()) {
				optionDropdown.dismiss();
			} else {
				optionDropdown.showAsDropDown(ivOptionmenu, 5, 5);
			}
			break;

		case R.id.notifications:
			// no_of_notification is the total count from the NOTIFICATION_LOADER_ID loader. It is 0
			// until that loader first delivers.
			if(no_of_notification<=0){
				Toast.makeText(ActivityTracker.this, "You don't have notifications.",Toast.LENGTH_SHORT).show();
			}else{
				Intent notify = new Intent(getApplicationContext(), ActivityNotificationList.class);
				startActivity(notify);
				overridePendingTransition(0, 0);
				}
			break;

		case R.id.pending_invitation:
			// Requeries the invitations before toggling, so the list reflects the database at the
			// moment of the tap.
			showPendingPopupList();
			if (pendingInvitationPopup.isShowing()) {
				pendingInvitationPopup.dismiss();
			} else {
				pendingInvitationPopup.showAsDropDown(tvPendingRequest, -30, 8);
			}
			break;
		case R.id.panic_alert:
			// Builds a new confirm dialog on each tap. Its yes and no buttons come back here as
			// R.id.yes and R.id.no.
			showAlert();
			alert_dialog.show();
			break;
		case R.id.circle_member_lay:
			// Makes sure GroupDropdown exists; it is normally created already by showCircleMember
			// in onCreate.
			showCircleList();

			if (GroupDropdown.isShowing()) {
				GroupDropdown.dismiss();
			} else {
				GroupDropdown.showAsDropDown(circle_created, 0, 3);
			}
			break;
		// add_group is the footer row of the circle list popup.
		case R.id.add_group:
			Intent newcircle = new Intent(this, NewCircleActivity.class);
			startActivity(newcircle);
			overridePendingTransition(0, 0);
			if (GroupDropdown.isShowing()) {
				GroupDropdown.dismiss();
			}
			break;

		// Settings opens drawer position 1 and finishes this activity. Help opens position 0 and
		// keeps this activity.
		case R.id.setting:
			Intent in = new Intent(getApplicationContext(), FragmentMenu.class);
			in.putExtra("drawer_position", 1);
			startActivity(in);
			overridePendingTransition(0, 0);
			optionDropdown.dismiss();
			finish();
			break;
		case R.id.help:
			Intent in_help = new Intent(getApplicationContext(), FragmentMenu.class);
			in_help.putExtra("drawer_position", 0);
			startActivity(in_help);
			overridePendingTransition(0, 0);
			optionDropdown.dismiss();
			break;
		case R.id.shareApp:
			shareApp();
			

			break;
		case R.id.rate_us:

			Intent rate_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=exampledeveloper&hl=en"));
			startActivity(rate_intent);
			optionDropdown.dismiss();
			break;

		case R.id.yes:
			// Sends the help request first, then closes the confirm dialog.
			helpAlert();
			alert_dialog.dismiss();
			break;
		case R.id.no:
			alert_dialog.dismiss();
			break;
		case R.id.close_dialog:
			gps_alert_dialog.dismiss();
			break;
		case R.id.location_setting:
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
			gps_alert_dialog.dismiss();
			break;
		case R.id.refresh:
			// pos comes from the last member-strip tap. A policy value of 1 allows the refresh
			// dialog; any other value shows the member's first name in a toast instead.
			if (Container.policyId.get(pos) == 1) {
				refreshAlertDialog();
			} else {
				Toast.makeText(getApplicationContext(), Container.circlememberinfo.get(pos).get("first_name") + " has Disabled Location Sharing",
						Toast.LENGTH_SHORT).show();
			}

			if (refreshpopup.isShowing()) {
				refreshpopup.dismiss();
			}

			break;

		}
	}

	/**
	 * Opens the system chooser with a plain-text ACTION_SEND containing a subject and a share
	 * message.
	 */
	private void shareApp() {
		Intent share = new Intent(Intent.ACTION_SEND);
		  share.setType("text/plain");	
		  share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		  share.putExtra(Intent.EXTRA_SUBJECT, "Install Phone Locator ! \n");
		  share.putExtra(Intent.EXTRA_TEXT, "Hey use this cool android app and get in touch with me \n https://play.google.com/store/apps/details?id=com.brivono.phone.gpstracker");
		  startActivity(Intent.createChooser(share, "Share via..."));
	}

	/**
	 * Finds the header views, loads two typefaces from assets and creates connectionDetector,
	 * which onCreate and several handlers use afterwards.
	 */
	public void getIdOfWidgets() {

		fragment_name = (TextView) findViewById(R.id.fragment_name);
		middle_lay = (LinearLayout) findViewById(R.id.middle_lay);
		circle_created = (LinearLayout) findViewById(R.id.circle_member_lay);
		memberlist = (HorizontalListView) findViewById(R.id.circle_member_list);
		ivOptionmenu = (ImageView) findViewById(R.id.option_menu);
		tvCircleName = (TextView) findViewById(R.id.group_name);

		tvPendingRequest = (TextView) findViewById(R.id.pending_invitation);

		notification = (TextView) findViewById(R.id.notifications);

		typeFace_message = Typeface.createFromAsset(getAssets(), "FTLTLT.TTF");
		typeFace_heading = Typeface.createFromAsset(getAssets(), "tt0628m_.ttf");

		connectionDetector = new ConnectionDetector(this);

		tvCircleName.setTypeface(typeFace_message);
		tvPendingRequest.setTypeface(typeFace_message);
		notification.setTypeface(typeFace_message);

	}

	/**
	 * Fills the option menu with the current user's name, phone number and picture, looked up by
	 * Container.UserId, and wires its four rows to onClick.
	 */
	public void initiatePopupWindow() {

		mInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(R.layout.custom_popup_menu, null);
		layout.measure(0, 0);

		ImageView profilepic = (RoundedImageView) layout.findViewById(R.id.profile_pic);
		TextView firstname = (TextView) layout.findViewById(R.id.first_name);
		TextView mobileno = (TextView) layout.findViewById(R.id.phone_number);
		TextView lastname = (TextView) layout.findViewById(R.id.last_name);

		firstname.setTypeface(typeFace_message);
		mobileno.setTypeface(typeFace_message);
		lastname.setTypeface(typeFace_message);

		db.open();
		Cursor profile_info = db.getUserInfo(Container.UserId);
		if (profile_info != null) {
			// Only the first row is read.
			profile_info.moveToFirst();
			firstname.setText(profile_info.getString(profile_info.getColumnIndex("first_name")));
			lastname.setText(profile_info.getString(profile_info.getColumnIndex("last_name")));
			mobileno.setText(profile_info.getString(profile_info.getColumnIndex("mobile_no")));
			byte[] bitmapdata = profile_info.getBlob(profile_info.getColumnIndex("image"));
			// A null image blob gives a null bitmap, which clears the picture.
			Bitmap profile_bmp = bitmapdata != null ? BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length) : null;
			profilepic.setImageBitmap(profile_bmp);
			profile_info.close();
		}

		LinearLayout help = (LinearLayout) layout.findViewById(R.id.help);
		LinearLayout settings = (LinearLayout) layout.findViewById(R.id.setting);
		LinearLayout shareApp = (LinearLayout) layout.findViewById(R.id.shareApp);
		LinearLayout rate = (LinearLayout) layout.findViewById(R.id.rate_us);

		TextView tvSetting = (TextView) layout.findViewById(R.id.tv_setting);
		TextView tvHelp = (TextView) layout.findViewById(R.id.tv_help);
		TextView tvRateUs = (TextView) layout.findViewById(R.id.tv_rate_us);

		TextView share=(TextView)shareApp.findViewById(R.id.tvShareApp);
		
		help.setOnClickListener(this);
		settings.setOnClickListener(this);
		rate.setOnClickListener(this);
		shareApp.setOnClickListener(this);

		tvSetting.setTypeface(typeFace_message);
		tvHelp.setTypeface(typeFace_message);
		tvRateUs.setTypeface(typeFace_message);
		share.setTypeface(typeFace_message);
		// Popup settings are applied only when the window is first created.
		if (optionDropdown == null) {
			optionDropdown = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			optionDropdown.setOutsideTouchable(true);
			optionDropdown.setBackgroundDrawable(new BitmapDrawable());
			optionDropdown.setFocusable(true);
			optionDropdown.setTouchable(true);

		}
	}

	/**
	 * Builds the circle selector popup, a list of circles with an "add group" footer. It starts
	 * the circle loader that fills the list.
	 */
	public void showCircleMember() {

		mInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		circleview = mInflater.inflate(R.layout.group_name_popup, null);
		circleview.measure(0, 0);
		groupListView = (ListView) circleview.findViewById(R.id.group_list);

		View addGroupView = mInflater.inflate(R.layout.add_group, null);
		LinearLayout relAddGroup = (LinearLayout) addGroupView.findViewById(R.id.add_group);

		// Added before setAdapter, because early ListView versions accept footers only before an
		// adapter is set.
		groupListView.addFooterView(addGroupView);

		relAddGroup.setOnClickListener(this);

		if (GroupDropdown == null) {
			GroupDropdown = new PopupWindow(circleview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			GroupDropdown.setOutsideTouchable(true);
			GroupDropdown.setBackgroundDrawable(new BitmapDrawable());
			GroupDropdown.setFocusable(true);
			GroupDropdown.setTouchable(true);
		}
		String[] columns_circle = new String[] { "_id", "name" };
		int[] to_circle_list = new int[] { R.id.group_name };

		// Starts with no cursor; the CIRCLE_LOADER_ID loader supplies circles through swapCursor
		// in onLoadFinished.
		spinnerItemAdapter = new SpinnerItem(ActivityTracker.this, R.layout.group_name_list_item, null, columns_circle, to_circle_list, 0);
		groupListView.setAdapter(spinnerItemAdapter);
		// If a loader with this id already exists, initLoader reuses it and does not create a new
		// one.
		getLoaderManager().initLoader(CIRCLE_LOADER_ID, new Bundle(), loaderCallback);
		

		groupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (GroupDropdown.isShowing()) {
					GroupDropdown.dismiss();
				}
				// id is the circle's _id. setHorizontalListView saves it and refills the Container
				// lists, the new adapter reads those lists, and the "invalidate" broadcast tells
				// local receivers to redraw.
				setHorizontalListView((int) id);
				galleryViewAdapter = new GalleryViewAdapter(ActivityTracker.this);
				memberlist.setAdapter(galleryViewAdapter);
				
				// send broadcast on selecting particular
				// circle_id..
				
				Intent in = new Intent();
				in.setAction("invalidate");
				LocalBroadcastManager.getInstance(ActivityTracker.this).sendBroadcast(in);
			}
		});

	}

	/**
	 * Builds the help confirm dialog with a transparent background. The caller shows it.
	 */
	private void showAlert() {
		alert_dialog = new Dialog(ActivityTracker.this);
		alert_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alert_dialog.setContentView(R.layout.dialog_alert);

		TextView title = (TextView) alert_dialog.findViewById(R.id.title);
		TextView message = (TextView) alert_dialog.findViewById(R.id.message);
		TextView yes = (TextView) alert_dialog.findViewById(R.id.yes);
		TextView no = (TextView) alert_dialog.findViewById(R.id.no);

		title.setTypeface(typeFace_heading);
		message.setTypeface(typeFace_message);
		yes.setTypeface(typeFace_message);
		no.setTypeface(typeFace_message);

		yes.setOnClickListener(this);
		no.setOnClickListener(this);
	}

	/**
	 * Starts HelpAsync only when a connection is reported.
	 */
	private void helpAlert() {

		if (!connectionDetector.isConnectingToInternet()) {
			Toast.makeText(getApplicationContext(), "Not connected to Internet", Toast.LENGTH_SHORT).show();
		} else {
			new HelpAsync().execute();
		}
	}

	/**
	 * Reads the user's last stored location, reverse-geocodes it, gathers the circle members' user
	 * ids and posts all of it as one JSON form field. The field initialisers run on the UI thread
	 * when the task is constructed. onPostExecute reads the server's "response" value.
	 */
	public class HelpAsync extends AsyncTask<Void, Void, Void> {

		DatabaseHandler db = new DatabaseHandler(getApplicationContext());
		HttpResponse httpResponse;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Container.updateURL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		List<Address> addresses;
		String response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both stay 0.0 when the database has no location row for the user.
			double lat = 0.0, lang = 0.0;

			db.open();

			Cursor cursor_lat_long = db.getLatLang(Container.UserId);
			if (cursor_lat_long != null && cursor_lat_long.moveToFirst()) {
				String latitude = cursor_lat_long.getString(cursor_lat_long.getColumnIndex("latitude"));
				String longitude = cursor_lat_long.getString(cursor_lat_long.getColumnIndex("longitude"));
				lat = Double.parseDouble(latitude);
				lang = Double.parseDouble(longitude);
			}
			if (cursor_lat_long != null)
				cursor_lat_long.close();

			String _address = null;
			try {
				// At most one result is asked for, and only its first three address lines are
				// used.
				addresses = geocoder.getFromLocation(lat, lang, 1);
				if (addresses != null && addresses.size() > 0) {
					String address = addresses.get(0).getAddressLine(0);
					String city = addresses.get(0).getAddressLine(1);
					String country = addresses.get(0).getAddressLine(2);
					// A missing line is left out.
					_address = address + (city == null ? "" : "," + city) + (country == null ? "" : "," + country);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// On a geocoder I/O failure the address becomes "unknown address" instead of null.
				_address = "unknown address";
			}

			int[] memberUserId = db.getMemberUserId(Integer.parseInt(Container.UserId));
			db.close();
			JSONObject j_o = new JSONObject();

			JSONArray array1 = new JSONArray();
			try {
				j_o.put("latitude", lat);
				j_o.put("longitude", lang);
				// With org.json, putting a null value removes the key, so a null _address leaves
				// "address" out of the request entirely.
				j_o.put("address", _address);
				j_o.put("help_user_id", Container.UserId);
				// Builds one object per member, for example ids 4 and 7 give
				// [{"user_id":4},{"user_id":7}].
				for (int i = 0; i < memberUserId.length; i++) {

					JSONObject j_o1 = new JSONObject();
					j_o1.put("user_id", memberUserId[i]);
					array1.put(j_o1);

				}
				j_o.put("user_id", array1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String currentTime = Container.getSystemCurrentTime();
			// The request has two form fields: the JSON text under "requestForHelp", and the time
			// string from Container under "currentTime".
			queryParam.add(new BasicNameValuePair("requestForHelp", j_o.toString()));
			queryParam.add(new BasicNameValuePair("currentTime", currentTime));

			InputStream is;
			StringBuilder stringBuilder = new StringBuilder();

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));

				HttpParams httpParams = new BasicHttpParams();
				// Only the connect timeout (30 s) is set here.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);

				// Replaces the client created with the field, so that the timeout applies.
				httpClient = new DefaultHttpClient(httpParams);

				httpResponse = httpClient.execute(httpPost);

				is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				String data;
				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				br.close();

				String result = stringBuilder.toString();
				try {
					// Expects a JSON object with a "response" string. On any parse or network
					// failure, response stays null.
					JSONObject jsonObj = new JSONObject(result);
					response = jsonObj.getString("response");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only "success" and "fail" produce a toast. Null or any other value shows nothing.
			if (response != null) {
				if (response.equals("success")) {
					Toast.makeText(getApplicationContext(), "your resquest has been sent successfully", 1000).show();
				} else if (response.equals("fail")) {
					Toast.makeText(getApplicationContext(), "Failed", 1000).show();
				}
			}

		}

	}

	/**
	 * Refreshes the invitation list, then creates the popup around pending_invitation_view on the
	 * first call only.
	 */
	public void showPendingPopupList() {

		showPendingInvitation();

		if (pendingInvitationPopup == null) {
			pendingInvitationPopup = new PopupWindow(pending_invitation_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pendingInvitationPopup.setOutsideTouchable(true);
			pendingInvitationPopup.setBackgroundDrawable(new BitmapDrawable());
			pendingInvitationPopup.setFocusable(true);
		}
	}

	/**
	 * Queries invitations directly. A non-empty cursor goes to a new adapter, which keeps it until
	 * the loader's changeCursor closes it. An empty cursor is closed here, the list is cleared and
	 * a toast is shown.
	 */
	public void showPendingInvitation() {
		db.open();
		Cursor cursor_invitation = db.getInvitationInfo();
		if (cursor_invitation.getCount() > 0) {

			String[] columns = new String[] { "circle_name", "_id" };
			int[] to = new int[] { R.id.pending_invitation_name };

			pending_list_adapter = new PendingInvitationAdapter(this, R.layout.pending_invitation_item, cursor_invitation, columns, to, 0);
			pending_invitation_list.setAdapter(pending_list_adapter);

		} else {
			if (pending_list_adapter != null) {
				pending_invitation_list.setAdapter(null);
			}
			cursor_invitation.close();

			Toast.makeText(getApplicationContext(), "You donot have any pending request", Toast.LENGTH_SHORT).show();
		}
		// Returns the already running invitation loader if there is one, and does not restart it.
		getLoaderManager().initLoader(INVITATION_LOADER_ID, new Bundle(), loaderCallback);
	}

	/**
	 * Builds a CursorLoader on the notification, circle or invitation provider according to id.
	 * Any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		if (id == NOTIFICATION_LOADER_ID) {

			// The aggregate projection yields a single row holding the unread sum and the total
			// count.
			String[] projection = { " SUM(read_status=0 )  unread_count", " COUNT (_id) AS total_notification" };

			cursorLoader = new CursorLoader(this, Notification.CONTENT_URI, projection, null, null, null);

		} else if (id == CIRCLE_LOADER_ID) {
			String[] projection = new String[] { "_id", "name" };

			cursorLoader = new CursorLoader(this, CircleProvider.CONTENT_URI, projection, null, null, null);
		} else if (id == INVITATION_LOADER_ID) {
			String[] projection = { "_id", "circle_name" };
			cursorLoader = new CursorLoader(this, InvitationProvider.CONTENT_URI, projection, null, null, null);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		switch (loader.getId()) {
		case NOTIFICATION_LOADER_ID:
			
			// The aggregate cursor has one row, and moveToNext steps onto it from before the first
			// row. For example, 5 notifications with 2 unread give no_of_notification 5 and a
			// badge of "2".
			c.moveToNext();
			no_of_notification=c.getInt(c.getColumnIndex("total_notification"));
			String[] projection={ " COUNT(read_status) AS unread_count"};
			// A separate query on the main thread counts only rows with read_status = 0, and that
			// count drives the badge.
			Cursor cur=getContentResolver().query(Notification.CONTENT_URI, projection,"read_status = 0", null, null);
			cur.moveToNext();
			int no_of_unread_message=cur.getInt(cur.getColumnIndex("unread_count"));
			// A count of zero clears the badge instead of showing "0".
			if (no_of_unread_message > 0)
				notification.setText(""+no_of_unread_message);
			else
				notification.setText("");
			cur.close();
			break;
		case CIRCLE_LOADER_ID:
			if (spinnerItemAdapter != null) {
				// swapCursor does not close the previous cursor; the loader owns it and closes it.
				spinnerItemAdapter.swapCursor(c);
			}
			break;
		case INVITATION_LOADER_ID:
			// An empty result clears the badge text.
			int request_count = c.getCount();
			if (request_count > 0) {

				tvPendingRequest.setText(request_count + "");

			} else {
				tvPendingRequest.setText("");
			}
			if (pending_list_adapter != null) {

				// Swap the new cursor in and close the old one: the first came from a direct
				// query, not from the loader. (The framework closes its own old cursor too.)
				pending_list_adapter.changeCursor(c);

			}
			break;

		default:
			break;
		}

	}

	/**
	 * NOTIFICATION_LOADER_ID keeps no cursor reference, so it needs no case here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Each case detaches the matching adapter from the cursor that the loader is about to
		// close.
		switch (loader.getId()) {

		case CIRCLE_LOADER_ID:
			// This is called when the last Cursor provided to onLoadFinished()
			// above is about to be closed. We need to make sure we are no
			// longer using it.
			if (spinnerItemAdapter != null) {
				spinnerItemAdapter.swapCursor(null);
			}
			break;
		case INVITATION_LOADER_ID:
			if (pending_list_adapter != null) {
				// This is called when the last Cursor provided to onLoadFinished()
				// above is about to be closed. We need to make sure we are no
				// longer using it.
				pending_list_adapter.swapCursor(null);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Shows a circle's name and loads its members. If the id matches no circle name, for example
	 * 0, the id is replaced by db.getcircleId(). Whichever id is used is saved under "circle_id".
	 */
	public void setHorizontalListView(int id) {

		db.open();

		String circle_name = db.getCircleNameAccToId(id);

		if (circle_name == null) {
			id = db.getcircleId();
			SharedPreference.saveInt(this, "circle_id", id);
			circle_name =  db.getCircleNameAccToId(id);
		} else {
			SharedPreference.saveInt(this, "circle_id", id);
		}
		tvCircleName.setText(""+circle_name);
		
		// The cursor is handed on and closed by getAllCircleMemberInfo.
		Cursor cursor = db.getAllmemberfromAcircle(id);

		getAllCircleMemberInfo(cursor, id);

	}

	/**
	 * Clears the five static Container lists and refills them in cursor order, so index i in
	 * policyId, circlememberinfo and memberpic always refers to the same member. The gallery lists
	 * get one extra trailing "Add" entry when the user type is 1. For example, 3 members give
	 * lists of 3 and 4.
	 */
	public void getAllCircleMemberInfo(Cursor cursor_user, int circle_id) {

		Container.circleInfoforGalleryAdapter.clear();
		Container.memberpicfrGalleryAdap.clear();
		Container.circlememberinfo.clear();
		Container.memberpic.clear();
		Container.policyId.clear();

		if (cursor_user.getCount() > 0) {

			cursor_user.moveToFirst();
			do {
				String first_name = cursor_user.getString(cursor_user.getColumnIndex("first_name"));
				String user_id = cursor_user.getString(cursor_user.getColumnIndex("_id"));
				// Looks up a per-member policy for this circle; a value of 1 is what later allows
				// a location refresh.
				int policyId = db.getPolicyId(user_id, circle_id);
				Container.policyId.add(policyId);
				HashMap<String, String> memberinfo_map = new HashMap<String, String>();

				String lat = cursor_user.getString(cursor_user.getColumnIndex("latitude"));
				String lang = cursor_user.getString(cursor_user.getColumnIndex("longitude"));
				byte[] image = cursor_user.getBlob(cursor_user.getColumnIndex("image"));
				
				memberinfo_map.put("user_id", user_id);
				memberinfo_map.put("first_name", first_name);
				memberinfo_map.put("latitude", lat);
				memberinfo_map.put("longitude", lang);
				Container.memberpic.add(image);

				// The same map object is shared by both info lists.
				Container.circlememberinfo.add(memberinfo_map);

				Container.circleInfoforGalleryAdapter.add(memberinfo_map);
				Container.memberpicfrGalleryAdap.add(image);

			} while (cursor_user.moveToNext());

		}
		cursor_user.close();
		// User type 1 adds an "Add" item with user_id "-10". The strip click handler treats view
		// id -10 as that item and opens the contact list.
		if (db.getUsertypeid(Container.UserId, circle_id) == 1) {

			HashMap<String, String> memberinfo_map = new HashMap<String, String>();

			memberinfo_map.put("user_id", "-10");

			memberinfo_map.put("first_name", "Add");
			Container.circleInfoforGalleryAdapter.add(memberinfo_map);
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.add_member_icon);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The quality argument has no effect for PNG, which is lossless.
			b.compress(CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			
			Container.memberpicfrGalleryAdap.add(byteArray);

		}
	}

	/**
	 * A new receiver is created in each onResume and unregistered in onPause.
	 */
	UpdateCircle updateCircleBroadcast;

	/**
	 * Reloads the saved circle, where 0 means none is saved and the first circle from the database
	 * is used. It then rebuilds the member strip and broadcasts "invalidate" so local listeners
	 * redraw.
	 */
	public void getAllCursorsRefreshAllList() {

		int id = sharedPref.getInt("circle_id", 0);
		
		db.open();
		if (id == 0) {
			id = db.getcircleId();
			SharedPreference.saveInt(this, "circle_id", id);
		}

		setHorizontalListView(id);

		galleryViewAdapter = new GalleryViewAdapter(this);
		memberlist.setAdapter(galleryViewAdapter);
		
		Intent in=new Intent();
		in.setAction("invalidate");
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}

	// **************************Broadcast Receivers Start here**************************//

	public class UpdateCircle extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Only the "update" action triggers a rebuild.
			if (intent.getAction().equals("update")) {
				getAllCursorsRefreshAllList();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// At most one popup is closed here, since dismissPopup stops at the first one that is
		// showing.
		dismissPopup();
		updateCircleBroadcast = new UpdateCircle();
		IntentFilter inf = new IntentFilter();
		inf.addAction("update");
		// Registered through the context, not LocalBroadcastManager, so any sender of an "update"
		// broadcast reaches it while the activity is resumed.
		registerReceiver(updateCircleBroadcast, inf);

		Intent in = new Intent();
		in.setAction("update");
		// Delivered asynchronously to the receiver registered just above, so the member strip is
		// rebuilt on every resume.
		getApplicationContext().sendBroadcast(in);

		// Restores the tab from the static INDEX.
		if (INDEX == 0) {
			mTabHost.setCurrentTab(0);
		} else if (INDEX == 1) {
			mTabHost.setCurrentTab(1);
		} else if (INDEX == 2) {
			mTabHost.setCurrentTab(2);
		}
		memberlist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg) {

				// the "Add" item carries view id -10
				int id = view.getId();
				// The tapped view's id is kept as userID. For a member it is the id sent with the
				// refresh request; for the "Add" item it is -10.
				userID = id;
				if (id != -10) {
					pos = position;
					// position indexes Container.policyId. Member items come before the trailing
					// "Add" item, so their positions stay within the member lists.
					if (Container.policyId.get(position) == 1) {
						showRefreshPopUp();

						if (refreshpopup.isShowing()) {
							refreshpopup.dismiss();
						} else {
							// Toggles the refresh popup to the right of the strip, then broadcasts
							// the tapped position as "clicked_position" for local receivers.
							refreshpopup.showAsDropDown(memberlist, memberlist.getWidth(), 3);
						}
						
						Intent in = new Intent();
						in.setAction("show_clicked_latlong");
						in.putExtra("clicked_position", position);
						LocalBroadcastManager.getInstance(ActivityTracker.this).sendBroadcast(in);
						
					} else {
						Toast.makeText(getApplicationContext(), "User has disabled location sharing for this " + "group", Toast.LENGTH_LONG).show();
					}
				} else {

					if (!connectionDetector.isConnectingToInternet()) {
						Toast.makeText(ActivityTracker.this, "Not connected to Internet.", Toast.LENGTH_SHORT).show();
					} else {
						Intent contact = new Intent(ActivityTracker.this, ContactListActivity.class);
						startActivity(contact);
						overridePendingTransition(0, 0);
					}
				}

			}
		});

		// intent from chat notification
		Intent chatIntent = getIntent();
		if (chatIntent != null && chatIntent.getBooleanExtra("chatnotifaction", false)) {
			mTabHost.setCurrentTab(1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; each resume creates and registers a new
		// receiver.
		unregisterReceiver(updateCircleBroadcast);
	}

	/**
	 * An else-if chain, so when several popups are open only the first showing one in this order
	 * is dismissed.
	 */
	private void dismissPopup() {
		// dismiss the popup if it's showing
		if (pendingInvitationPopup != null && pendingInvitationPopup.isShowing()) {
			pendingInvitationPopup.dismiss();
		} else if (optionDropdown != null && optionDropdown.isShowing()) {
			optionDropdown.dismiss();
		} else if (GroupDropdown != null && GroupDropdown.isShowing()) {
			GroupDropdown.dismiss();
		} else if (refreshpopup != null && refreshpopup.isShowing()) {
			refreshpopup.dismiss();
		}
	}

	/**
	 * Inflates the refresh icon and routes its clicks to the R.id.refresh case of onClick. The
	 * window is created only on the first call.
	 */
	public void showRefreshPopUp() {

		View view = getLayoutInflater().inflate(R.layout.pop_up_window_refresh, null);
		refresh = (ImageView) view.findViewById(R.id.refresh);
		refresh.setOnClickListener(this);
		if (refreshpopup == null) {
			refreshpopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			refreshpopup.setOutsideTouchable(true);
			refreshpopup.setBackgroundDrawable(new BitmapDrawable());
			refreshpopup.setFocusable(true);
		}
	}

	/**
	 * Asks for confirmation before refreshing the member at pos, and names that member from
	 * Container.circlememberinfo.
	 */
	public void refreshAlertDialog() {

		AlertDialog.Builder refresh_alert_dialog = new AlertDialog.Builder(this);
		final String nameOfPersonSelected = Container.circlememberinfo.get(pos).get("first_name");
		refresh_alert_dialog.setTitle("Update Location");
		refresh_alert_dialog.setMessage("Looking for current Location of " + nameOfPersonSelected);
		refresh_alert_dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (connectionDetector.isConnectingToInternet()) {
					// A new task is made on each confirm, because an AsyncTask can run only once.
					new RefreshClickedMemberLocation(nameOfPersonSelected).execute();
				} else {
					Toast.makeText(getApplicationContext(), "Not connected to Internet", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();

			}
		});
		refresh_alert_dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		refresh_alert_dialog.show();
	}

	/**
	 * Posts a location-refresh request for userID, then polls the static latitude and longitude
	 * fields on GCMNotificationIntentService once per second for up to 30 seconds. Both fields
	 * being non-null counts as success. The progress dialog cannot be cancelled, so it stays up
	 * until onPostExecute.
	 */
	public class RefreshClickedMemberLocation extends AsyncTask<Void, Integer, Void> {

		HttpResponse httpResponse;
		HttpClient httpClient;
		HttpPost httpPost = new HttpPost(Container.REFRESH_LOCATION_URL);
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		ProgressDialog pd;
		String resString;
		String nameOfFriend;

		public RefreshClickedMemberLocation(String nameOfFriend) {
			super();
			this.nameOfFriend = nameOfFriend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(ActivityTracker.this);
			pd.setTitle("Please Wait.....");
			pd.setMessage("Trying to connect " + nameOfFriend);
			pd.setCancelable(false);
			pd.show();
			// A location that arrived before this request is not its answer.
			GCMNotificationIntentService.MOVING_USER_UPDATED_LATITUDE = null;
			GCMNotificationIntentService.MOVING_USER_UPDATED_LONGITUDE = null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the seconds left, counting 30, 29, and so on down to 1.
			pd.setMessage("Trying to connect " + nameOfFriend + " " + values[0] + " s");
		}

		@Override
		protected Void doInBackground(Void... params) {

			queryParam.add(new BasicNameValuePair("requestForUpdatedLocation", "yes"));
			// userID is read from the activity when the task runs, not when it was created.
			queryParam.add(new BasicNameValuePair("userID", "" + userID));

			InputStream is;
			StringBuilder stringBuilder = new StringBuilder();

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);

				httpClient = new DefaultHttpClient(httpParams);

				httpResponse = httpClient.execute(httpPost);

				is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				String data;
				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				br.close();

				String res = stringBuilder.toString();
				try {
					JSONObject jsonObj = new JSONObject(res);
					resString = jsonObj.getString("response");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// wait up to 30 seconds for the updated location to arrive
			try {
				// Each pass sleeps 1 s, publishes the remaining count and then checks the fields.
				// For example, a location arriving 4.5 s in is seen on the fifth pass, after 26
				// has been published, and the loop breaks.
				for (int i = 30; i > 0; i--) {
					// sleep is a static method of Thread, so calling it on currentThread just
					// pauses this worker thread.
					Thread.currentThread().sleep(1000L);
					publishProgress(i);
					if ((GCMNotificationIntentService.MOVING_USER_UPDATED_LATITUDE != null)
							&& (GCMNotificationIntentService.MOVING_USER_UPDATED_LONGITUDE != null)) {

						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();

			// Success needs both coordinates. They are cleared afterwards so that this result
			// cannot satisfy the next request.
			if ((GCMNotificationIntentService.MOVING_USER_UPDATED_LATITUDE != null)
					&& (GCMNotificationIntentService.MOVING_USER_UPDATED_LONGITUDE != null)) {

				Toast.makeText(ActivityTracker.this, nameOfFriend + "'s Location updated successfully.", Toast.LENGTH_LONG).show();
				GCMNotificationIntentService.MOVING_USER_UPDATED_LONGITUDE = null;
				GCMNotificationIntentService.MOVING_USER_UPDATED_LATITUDE = null;
			} else {
				Toast.makeText(ActivityTracker.this, nameOfFriend + " has either turned off GPS or Not connected to Internet", Toast.LENGTH_LONG).show();

			}

		}

	}

	/**
	 * Creates GroupDropdown around circleview if showCircleMember has not already done so.
	 */
	public void showCircleList() {
		if (GroupDropdown == null) {
			GroupDropdown = new PopupWindow(circleview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			GroupDropdown.setOutsideTouchable(true);
			GroupDropdown.setBackgroundDrawable(new BitmapDrawable());
			GroupDropdown.setFocusable(true);
			GroupDropdown.setTouchable(true);
		}
	}

	/**
	 * Builds the connectivity dialog with right or wrong icons for network and location, taken at
	 * build time. Its close and settings buttons are handled in onClick.
	 */
	public void gpsAlertDialog() {

		ImageView close_dialog, net_status, gps_status;
		TextView tv_title, tv_internet, tv_gps;

		gps_alert_dialog = new Dialog(this);
		gps_alert_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		gps_alert_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		gps_alert_dialog.setContentView(R.layout.dialog_gps_alert);

		close_dialog = (ImageView) gps_alert_dialog.findViewById(R.id.close_dialog);
		gps_status = (ImageView) gps_alert_dialog.findViewById(R.id.gps_status);
		net_status = (ImageView) gps_alert_dialog.findViewById(R.id.net_status);
		tv_title = (TextView) gps_alert_dialog.findViewById(R.id.gps_alert_title);
		tv_title.setTypeface(typeFace_heading);
		tv_internet = (TextView) gps_alert_dialog.findViewById(R.id.internet);
		tv_internet.setTypeface(typeFace_message);
		tv_gps = (TextView) gps_alert_dialog.findViewById(R.id.gps);
		tv_gps.setTypeface(typeFace_message);

		if (connectionDetector.isConnectingToInternet()) {
			net_status.setImageResource(R.drawable.right);
		} else {
			net_status.setImageResource(R.drawable.wrong);
		}
		if (gpsTrackerservice.canGetLocation()) {
			gps_status.setImageResource(R.drawable.right);
		} else {
			gps_status.setImageResource(R.drawable.wrong);
		}

		location_setting = (TextView) gps_alert_dialog.findViewById(R.id.location_setting);
		location_setting.setTypeface(typeFace_message);
		location_setting.setOnClickListener(this);
		close_dialog.setOnClickListener(this);

	}

	/**
	 * Supplies empty zero-size views as tab content for a TabHost content factory.
	 */
	class TabFactory implements TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}
}
