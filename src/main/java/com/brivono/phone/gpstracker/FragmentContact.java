package com.brivono.phone.gpstracker;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.MyContacts;

import java.io.ByteArrayOutputStream;

/**
 * This FragmentContact class is used to show all the friends of the user,
 * which are register on App Server using the Device ID.
 * 
 * @param friendList This variable is used to hold reference of ListView. It shows a list of Contacts. 
 * @param mainFragmentActivity This variable is used to access getLoaderManager method.
 * @param sharedPreference This variable is used to hold reference of Shared Preference.
 * @param deviceID It store the Register device ID of the user. 
 * @param simpleCursorAdapter It represents a data model that may be bound to an AdapterView, such as a ListView.
 * @param loaderCallback It is used to return a new Loader instance that is ready to start loading data.
 * @param cursorLoader This method has the query to get the rowset from the underlying database table.
 * <br> it is a type of CursorLoader. 
 */

public class FragmentContact extends Fragment implements AdapterView.OnItemClickListener,
LoaderManager.LoaderCallbacks<Cursor>{
	
	ListView friendList;//Declaring Global Variable.
	FragmentActivity mainFragmentActivity;
	SharedPreferences sharedPreference;
	String deviceID;
	SimpleCursorAdapter simpleCursorAdapter;
	LoaderManager.LoaderCallbacks<Cursor> loaderCallback;
	CursorLoader cursorLoader;
	static final int CONTACT_LOADER_ID = 77;
	
	public View onCreateView(LayoutInflater viewInflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = viewInflater.inflate(R.layout.fragment_contact, container, false);//This is the layout of this fragment. 
		//Here the layout "invite_friends" is inflated.
		View inviteFriendView = 
				((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.invite_friends, null);
		inviteFriendView.setId(R.id.tvInviteMoreFriends);
		//Here ListView reference is created.
		friendList = (ListView)rootView.findViewById(R.id.lvFriendList);
		//Add the view created from "invite_friends" layout to the "friendList" ListView.
		friendList.addFooterView(inviteFriendView);

		mainFragmentActivity = getActivity();
		sharedPreference = getActivity().getSharedPreferences("my_pref",Context.MODE_PRIVATE);
		deviceID = sharedPreference.getString("registrationID",null);
	


		String[] uiBindFrom = { "first_name", "device_id", "image"};
		int[] uiBindTo = { R.id.tvFriendName, R.id.tvDeviceID,R.id.ivContactProfile};
		loaderCallback = this;
		simpleCursorAdapter = new SimpleCursorAdapter(
				getActivity(), R.layout.custom_friend_list,
				null, uiBindFrom,
				uiBindTo, 0);
		//Here the MyViewBinder class is created as ViewBinder class is requires to update a UI.
		simpleCursorAdapter.setViewBinder(new MyViewBinder());
		friendList.setAdapter(simpleCursorAdapter);
		friendList.setOnItemClickListener(this);
		getActivity().getLoaderManager().initLoader(CONTACT_LOADER_ID, new Bundle(), loaderCallback);
			return rootView;

	}

//It returns the query which is executed on the underlying database.
public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
	String[] projectionFields = new String[] { "_id", "first_name","device_id","image"};
    cursorLoader = new CursorLoader(
			getActivity(), MyContacts.CONTENT_URI, 
			projectionFields, "device_id != '"+deviceID+"'",
			null, 
			null);
			return cursorLoader;
}


public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
//swapCursor(objCursor) updates the view.
	switch(loader.getId()){
	case CONTACT_LOADER_ID:
		simpleCursorAdapter.swapCursor(cursor);
		break;
	}
}

//This method release any resources and reference that are associated with loader.
public void onLoaderReset(Loader<Cursor> arg0) {
		simpleCursorAdapter.swapCursor(null);
}


//It tells the application when an item in a AdapterView has been clicked.
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(view.getId() == R.id.tvInviteMoreFriends){
			shareApp();
		}else{
			TextView name = (TextView)view.findViewById(R.id.tvFriendName);//reference to TextView
			TextView deviceID = (TextView)view.findViewById(R.id.tvDeviceID);//reference to TextView
			ImageView profilePic = (ImageView)view.findViewById(R.id.ivContactProfile);//reference to ImageView
			String nameOfUser = name.getText().toString();
			String device_reg_ID = deviceID.getText().toString();
			profilePic.setDrawingCacheEnabled(true);
			profilePic.buildDrawingCache();
			Bitmap bm = profilePic.getDrawingCache();//storing the picture of the user to bitmap
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);//Compressing the image
			byte[] byteArray = stream.toByteArray();

			//Here the intent is set up with the extras to be passed to ChatActivity.
			Intent chat = new Intent(getActivity(),ChatActivity.class);
			chat.putExtra("TOUSER", device_reg_ID);
			chat.putExtra("USERNAME",nameOfUser);
			chat.putExtra("USERPIC", byteArray);
			chat.putExtra("UNREAD_MESSAGE", 0);
			startActivity(chat);

		}
	}
	
	/**
	 * 
	 * It is a static interface for subclasses of View.
	 *It is use for binding their View to values extracted from a Cursor.
	 *Returns true if your function has handled assigning the data to view. 
	 *Otherwise returns false, and SimpleCursorAdapter should really try to work with the data.
	 *By sending false one can use same below function to implement custom binding instead of overriding bindView function.
	 * 
	 *
	 */
	public class MyViewBinder implements SimpleCursorAdapter.ViewBinder
	{
		public boolean setViewValue(View view, Cursor cursor, int column)
		{
			int viewID = view.getId();
			switch (viewID) {
			case R.id.tvFriendName:
				TextView friendName = (TextView)view;
				String friend_name = cursor.getString(cursor.getColumnIndex("first_name"));
				friendName.setText(friend_name);
				break;
			case R.id.ivContactProfile:
				ImageView contactProfile = (ImageView)view;
				byte[] person_profile_pic = cursor.getBlob(cursor.getColumnIndex("image"));
				if(person_profile_pic != null){
					contactProfile.setImageBitmap(BitmapFactory.decodeByteArray(person_profile_pic, 0, person_profile_pic.length));
				}else{
					// a recycled row may still show the previous contact's picture
					contactProfile.setImageDrawable(null);
					contactProfile.setBackgroundResource(R.drawable.bubble_a);
				}
				break;
			case R.id.tvDeviceID:
				TextView deviceID = (TextView)view;
				String device_id = cursor.getString(cursor.getColumnIndex("device_id"));
				deviceID.setText(device_id);
				break;
			}

			return true;
		}

	}
	/**
	 * @param sendIntent This local variable is used to open communication medium to other user.
	 */
	private void shareApp(){
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// Fill it with Data
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Install Family Locator App \n");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Download this amazing app for chat & track location to your friends \n "+"https://play.google.com/store/apps/details?id=com.example.sharedapp");
		startActivity(Intent.createChooser(sendIntent, "Share via..."));
	}
}
