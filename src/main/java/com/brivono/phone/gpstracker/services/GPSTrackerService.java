/*
 * Keeps a started service listening to the GPS and network providers and turns each fix into a
 * shared in-memory position, an update of the user's own database row and a background post to the
 * server. onStartCommand has to run first, because it loads sharedPref, which onLocationChanged
 * reads, and registers this object for both providers. A second start removes the earlier requests
 * before registering again, so a restart replaces them rather than adding more. The Context
 * constructor supports only checkGps and canGetLocation.
 */
package com.brivono.phone.gpstracker.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.brivono.phone.gpstracker.database.DatabaseHandler;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.IOException;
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
import org.apache.http.util.EntityUtils;

/**
 * Follows the device's location at the interval of pref "time_interval" ("1".."6" = 15 min,
 * 30 min, 1 h, 2 h, 5 h, 12 h; 15 min when unset). Each location is kept in Container, written to
 * the user's own row and posted to the server. Each start sends the last known location at once.
 * ActivityTracker also builds one with a Context only to ask whether a location provider is on.
 */
public class GPSTrackerService extends Service implements LocationListener {

	/**
	 * Set true by each onStartCommand and false in onDestroy; because it is static, it reflects
	 * whichever instance changed it last.
	 */
	public static boolean isServiceRunning = false;
	private static final String TAG = "GPSTrackerService";
	/**
	 * Indexed by the "time_interval" pref minus one, so "1" picks 15 and "6" picks 720;
	 * getUpdateInterval converts the entry to milliseconds.
	 */
	private static final long[] INTERVAL_MINUTES = { 15, 30, 60, 120, 300, 720 };

	/**
	 * Filled by the Context constructor, or by onCreate when Android creates the service; only
	 * checkGps reads it.
	 */
	private Context mContext;
	LocationManager locationManager;
	SharedPreferences sharedPref;
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	/**
	 * Stays false until checkGps runs on this instance.
	 */
	boolean canGetLocation = false;

	public GPSTrackerService() {
	}

	public GPSTrackerService(Context context) {
		this.mContext = context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}

	/** Reads whether the GPS or the network provider is on; canGetLocation() gives the answer. */
	public void checkGps() {
		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		canGetLocation = isGPSEnabled || isNetworkEnabled;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isServiceRunning = true;
		sharedPref = getSharedPreferences("my_pref", MODE_PRIVATE);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		long interval = getUpdateInterval(sharedPref.getString("time_interval", null));
		Location lastKnown = null;
		try {
			// A new start (new interval, location requested by a push) replaces the requests.
			locationManager.removeUpdates(this);
			List<String> providers = locationManager.getAllProviders();
			for (String provider : new String[] { LocationManager.GPS_PROVIDER,
					LocationManager.NETWORK_PROVIDER }) {
				// A provider that is off now still delivers once it is turned on.
				if (!providers.contains(provider))
					continue;
				// A minimum distance of 0 means only the time interval paces the updates.
				locationManager.requestLocationUpdates(provider, interval, 0, this);
				// Of the providers present, the fix with the newest getTime wins; for example, a
				// network fix at time 2000 beats a GPS fix at 1000.
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null
						&& (lastKnown == null || location.getTime() > lastKnown.getTime()))
					lastKnown = location;
			}
		} catch (SecurityException e) {
			// Without location permission the remaining providers are skipped, and lastKnown keeps
			// whatever was found before the throw, possibly null.
			Log.d(TAG, "no location permission " + e);
		}
		// Sends the freshest stored fix at once instead of waiting up to a full interval for the
		// first callback.
		if (lastKnown != null)
			onLocationChanged(lastKnown);

		// START_STICKY lets Android recreate the service after killing it; the intent is never
		// read, so a restart with a null intent still works.
		return START_STICKY;
	}

	static long getUpdateInterval(String timeInterval) {
		int index = 0;
		try {
			// parseInt throws NumberFormatException for null or non-digits, which leaves index 0;
			// for example, "3" gives index 2, 60 min, 3600000 ms.
			index = Integer.parseInt(timeInterval) - 1;
		} catch (NumberFormatException e) {
			// unset: 15 min
		}
		// Out-of-range values such as "0" (index -1) or "9" (index 8) also fall back to 15
		// minutes.
		if (index < 0 || index >= INTERVAL_MINUTES.length)
			index = 0;
		return INTERVAL_MINUTES[index] * 60 * 1000;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Container gets the position even when no UserId is stored.
		Container.latitude = location.getLatitude();
		Container.longitude = location.getLongitude();

		String userId = sharedPref.getString("UserId", null);
		if (userId == null)
			return;

		String lat = String.valueOf(location.getLatitude());
		String lng = String.valueOf(location.getLongitude());
		try {
			// A UserId that is not a number skips the database write, but the post below still
			// sends the raw string.
			new DatabaseHandler(getApplicationContext()).updateUserinfo(
					Integer.parseInt(userId), lat, lng);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// The parameters are read by position as user_id, latitude, longitude.
		new LocationUpdateAsync().execute(userId, lat, lng);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		// locationManager is null only when neither onStartCommand nor checkGps ran on this
		// instance.
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
				Log.d(TAG, "no location permission " + e);
			}
		}
		isServiceRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Posts user_id, latitude and longitude to Container.LOCATION_UPDATED_URL.
	 */
	class LocationUpdateAsync extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
			queryParam.add(new BasicNameValuePair("user_id", params[0]));
			queryParam.add(new BasicNameValuePair("latitude", params[1]));
			queryParam.add(new BasicNameValuePair("longitude", params[2]));

			HttpPost httpPost = new HttpPost(Container.LOCATION_UPDATED_URL);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				// Only the connect timeout is set, at 30 s; the response body is only logged, and
				// a failure is printed and dropped with no retry.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				Log.d(TAG, "location updated "
						+ EntityUtils.toString(httpResponse.getEntity()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
