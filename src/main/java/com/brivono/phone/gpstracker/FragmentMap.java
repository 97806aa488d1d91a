/*
 * Draws the circle's members on a Google map as picture markers with their first names. It uses
 * parallel lists in Container indexed by member position: circlememberinfo for coordinates and
 * names, policyId for whether a member shares location, and memberpic for pictures. Each onResume
 * registers a local broadcast receiver and redraws the map; an "invalidate" broadcast redraws it
 * again and "show_clicked_latlong" moves the camera to one member. Tapping a marker shows its
 * address from reverse geocoding, and the map type switches between normal and hybrid with the
 * zoom level.
 */
package com.brivono.phone.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brivono.phone.gpstracker.utils.Container;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class FragmentMap extends Fragment {

	private GoogleMap googleMap;
	MarkerOptions markerOptions;
	View rootView;
	MyReceiver receiver;
	Geocoder geocoder;
	TextView name;
	ImageView pic;
	View marker_view;
	Bitmap mDotMarkerBitmap;
	List<Address> addresses;
	static int count = 0 ;

	@Override
	public void onResume() {
		super.onResume();

		// Registered in onResume and unregistered in onPause, so broadcasts arrive only while this
		// fragment is in front. Being local, only the app's own broadcasts arrive.
		receiver = new MyReceiver();
		IntentFilter inf = new IntentFilter();
		inf.addAction("invalidate");
		inf.addAction("show_clicked_latlong");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, inf);
		
		initilizeMap();
		
		// Above zoom 16 the map turns hybrid and below it normal, while exactly 16 keeps the
		// current type: 16.5 gives hybrid, 15.2 gives normal.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition arg0) {
				float zoom_level = googleMap.getCameraPosition().zoom;
				if( zoom_level > 16){
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				else if(zoom_level < 16 ){
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// rootView survives across calls; detaching it from its old parent lets the same view be
		// returned when the inflate below throws.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		try {
			rootView = inflater.inflate(R.layout.fragment_map,
					container, false);
		} catch (InflateException e) {
			/* map already is in the view hierarchy */
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here, before onResume's first initilizeMap, since it needs the activity; the
		// info window uses it for every lookup.
		geocoder = new Geocoder(getActivity(), Locale.getDefault());
	}

	@SuppressLint("NewApi")
	public void initilizeMap() {

		googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
				.getMap();
		
		// Removes all markers so each redraw starts empty and no member is drawn twice.
		googleMap.clear();

		// Each member with policy 1 gets a marker and a camera move to zoom 14, and each
		// animateCamera replaces the one before, so the camera settles on the last such member.
		// Example: with policies [1, 2, 1], markers go to members 0 and 2 and the camera ends on
		// member 2.
		for (int i = 0; i < Container.circlememberinfo.size(); i++) {

			if (Container.policyId.get(i) == 1) {
				drawMarker(
						new LatLng(Double.parseDouble(Container.circlememberinfo
								.get(i).get("latitude")), Double
								.parseDouble(Container.circlememberinfo.get(i)
										.get("longitude"))), i);

				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(
								Double.parseDouble(Container.circlememberinfo
										.get(i).get("latitude")),
								Double.parseDouble(Container.circlememberinfo
										.get(i).get("longitude")))).zoom(14)
						.build();
				googleMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			}
		}

		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker arg0) {
				// Returning null keeps the default window frame, which is filled by
				// getInfoContents.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {

				View v = getActivity().getLayoutInflater().inflate(
						R.layout.info_window, null);
				double dlat = marker.getPosition().latitude;
				double dlon = marker.getPosition().longitude;

				TextView address1 = (TextView) v.findViewById(R.id.address1);

				TextView address2 = (TextView) v.findViewById(R.id.address2);

				try {

					// One result is asked for, and its first three address lines are taken as
					// street, city and country; an empty list leaves both text views as the layout
					// has them.
					addresses = geocoder.getFromLocation(dlat, dlon, 1);

					if (addresses.size() > 0) {
						String address = addresses.get(0).getAddressLine(0);
						String city = addresses.get(0).getAddressLine(1);
						String country = addresses.get(0).getAddressLine(2);

						address1.setText(address);
						// Fewer than three lines are common; a missing line is left out.
						address2.setText(city == null ? "" : country == null ? city : city + ", " + country);
					}
				} catch (IOException e) {
					// When the lookup fails, both lines read "unknown address".
					address1.setText("unknown address");
					address2.setText("unknown address");
					e.printStackTrace();
				}

				return v;
			}
		});
	}

	/**
	 * Renders a view into a bitmap at its measured size; context must be an Activity because of
	 * the cast.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(

		ViewGroup.LayoutParams.WRAP_CONTENT,

		ViewGroup.LayoutParams.WRAP_CONTENT));
		// The pixel sizes go in as raw measure specs whose mode bits are zero, which is
		// UNSPECIFIED, so the view takes the size it wants.
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels,
				displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * Adds a marker for member i only when its policy is 1 and memberpic has entries; memberpic
	 * must then hold an entry at i, as it is indexed like circlememberinfo.
	 */
	private void drawMarker(LatLng point, int i) {

		if (i >= 0 && Container.policyId.get(i) == 1) {

			if (Container.memberpic.size() > 0) {

				byte[] bitmapdata = Container.memberpic.get(i);

				Bitmap bitmap = bitmapdata != null ? BitmapFactory.decodeByteArray(bitmapdata, 0,
						bitmapdata.length) : null;
				// a member without a stored picture gets the placeholder
				if (bitmap == null)
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_a);
				
				String first_name = Container.circlememberinfo.get(i).get(
						"first_name");
				
				Bitmap my_customMarker = customMarker( bitmap, first_name);
				
				// customMarker has already drawn the picture into its own bitmap, so the decoded
				// one can be freed here.
				bitmap.recycle();

				// An anchor of 0.5, 0.5 centres the icon on the member's position rather than
				// putting its bottom edge there.
				googleMap.addMarker(new MarkerOptions().position(point)
						.anchor(0.5f, 0.5f)
						.icon(BitmapDescriptorFactory.fromBitmap(my_customMarker)));

			}
		}

	}
	
	/**
	 * Builds the marker icon at the size of the R.drawable.marker image: the photo is scaled to
	 * that size, cut to its shape, and the first name is drawn near the bottom.
	 */
	private Bitmap customMarker(Bitmap b , String firstname){
		
		final Bitmap overlay = BitmapFactory.decodeResource(getActivity().getResources(),
				R.drawable.marker);
		
		Bitmap alteredBitmap = Bitmap.createScaledBitmap( b , overlay.getWidth(), overlay.getHeight(), false);
		
		Bitmap circleCrop = Bitmap.createBitmap( overlay.getWidth() , overlay.getHeight(),Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(circleCrop);

	    // mask the scaled photo with the marker shape
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    // The photo is drawn first with no paint, then the marker image with DST_IN, which keeps
	    // photo pixels only where the marker is opaque; drawing them the other way round would
	    // show the marker instead.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    canvas.drawBitmap(alteredBitmap, 0, 0, null);
	    canvas.drawBitmap(overlay, 0, 0, paint);
	    paint.setXfermode(null);
		
		Canvas c = new Canvas(circleCrop);

		Paint paint_text = new Paint();
		paint_text
				.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		paint_text.setTextSize(14);
		paint_text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint_text.setAntiAlias(true);
		paint_text.setColor(getResources().getColor(R.color.light_purple));
	

		// The baseline is 10 px from the left and 20 px above the bottom. For a marker 120 px high
		// the name sits at y = 100, in 14 px bold, and SRC makes it replace the pixels under it.
		c.drawText(firstname, 10, overlay.getHeight() - 20,
				paint_text);

		c.drawBitmap(circleCrop, 0, 0, new Paint());
		
		return circleCrop;
	}

	/**
	 * Adds member j's marker on top of the existing ones without clearing, then moves the camera
	 * to it at zoom 14. drawMarker draws nothing when the member's policy is not 1, but the camera
	 * still moves.
	 */
	public void showUserCurrentLocation(int j) {

		// googleMap stays null until initilizeMap has run in onResume.
		if (googleMap != null) {

			drawMarker(
					new LatLng(Double.parseDouble(Container.circlememberinfo
							.get(j).get("latitude")), Double
							.parseDouble(Container.circlememberinfo.get(j)
									.get("longitude"))), j);

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(
							Double.parseDouble(Container.circlememberinfo
									.get(j).get("latitude")), Double
									.parseDouble(Container.circlememberinfo
											.get(j).get("longitude")))).zoom(14)
					.build();
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Local broadcasts are delivered on the main thread, so the map can be changed directly here.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("invalidate")) {
				initilizeMap();
			}
			
			if ( intent.getAction().equals("show_clicked_latlong") ) {
				
				// A missing extra falls back to the first member. The member lists may have been
				// refilled, shorter, since the tap.
				final int lat_long_position = intent.getIntExtra("clicked_position", 0);
				
				if (lat_long_position < Container.circlememberinfo.size())
					showUserCurrentLocation(lat_long_position);
			}
		}
	}


}
