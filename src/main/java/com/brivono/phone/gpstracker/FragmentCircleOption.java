package com.brivono.phone.gpstracker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.phone.gpstracker.database.DatabaseHandler;

/**
 * The FragmentCircleOption class is used to display all the 
 * Circle group created by the user in a ListView. 
 * 
 * @param circleList This variable is used to hold reference of ListView.
 * @param cursor_circle This variable contain resultset from circle table.
 * @param db is a type of DatabaseHandler. With this object, all operations on Database is done.
 * @param typeFace_message This variable is used to hold reference of TypeFace, and is used to change the Font Face. 
 */

public class FragmentCircleOption extends Fragment  implements AdapterView.OnItemClickListener{

	
	Cursor cursor_circle;
	ListView circleList;
	DatabaseHandler db;
	Typeface typeFace_message;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_circle_option, container, false);//Here the layout is being set. 
		circleList = (ListView)rootView.findViewById(R.id.allcircle_list);//setting reference to the ListView.
		typeFace_message = Typeface.createFromAsset(getActivity().getAssets(), 
				"FTLTLT.TTF");//Font face is set.


		circleList.setOnItemClickListener(this);//OnItemClickListener to the ListView is set.

		db = new DatabaseHandler(getActivity());//Creating object to the Databasehandler class
		return rootView;
	}


	/**
	 * This is an OnResume method to the FragmentCircleOption class.
	 * Here we are passing the cursor to the CustomBaseAdapter to show in the UI as ListView. 
	 * cursor_circle has the resultset from the database, which we are passing to the custom adapter. 
	 */
	@Override
	public void onResume() {
		super.onResume();

		db.open();//we are opening the Database
		if (cursor_circle != null) cursor_circle.close();//the last resume's cursor is replaced below
		cursor_circle = db.getAllCircleInfo();//getting Circle Record set.

		String[] columns_circle = new String[] {
				"name","_id"};//these are the column from we want the needed data

		int to_circle_list[] = { R.id.circle_item  };
		CustomBaseAdapter adapter = new CustomBaseAdapter(getActivity(), R.layout.fragment_circle_list_item, cursor_circle,columns_circle, to_circle_list, 0);	
		circleList.setAdapter(adapter);
	}

	/**
	 * The list goes with its view, so the cursor it shows is released here.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cursor_circle != null) cursor_circle.close();
	}
	
	/**
	 * CustomBaseAdapter extends the SimpleCursorAdapter class.
	 * Here we are changing the Font Face to all the TextView displayed as ListView. 
	 *
	 */
	public class CustomBaseAdapter extends SimpleCursorAdapter {

		public CustomBaseAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			view.setId(position);
			TextView tv = (TextView) view.findViewById(R.id.circle_item);
			tv.setTypeface(typeFace_message);
			return view;
		}

	}
	
	/**
	 * If user tab on any of the item from the list, the ActivityCircleDetail activity is called.
	 * Here we are fetching and passing the Circle Name & Circle Id to the another activity. 
	 */

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent intent = new Intent(getActivity(), ActivityCircleDetail.class);
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		intent.putExtra("id", (int)id);
		intent.putExtra("circle_name", c.getString(1));

		startActivity(intent);
		getActivity().overridePendingTransition(0,0);

	}

}
