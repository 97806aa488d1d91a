package com.brivono.phone.gpstracker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.brivono.phone.gpstracker.R;

/**
 * The circle list of ActivityTracker's circle selector (rows group_name_list_item). ActivityTracker
 * passes from {"_id", "name"} and to {R.id.group_name}, which would pair the TextView with _id,
 * so each row's group_name is bound to the circle's "name" here. The row id is the circle id.
 */
public class SpinnerItem extends SimpleCursorAdapter {

	Typeface typeFace_message;

	public SpinnerItem(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		typeFace_message = Typeface.createFromAsset(context.getAssets(), "FTLTLT.TTF");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView groupName = (TextView) view.findViewById(R.id.group_name);
		groupName.setTypeface(typeFace_message);
		groupName.setText(cursor.getString(cursor.getColumnIndex("name")));
	}
}
