package com.brivono.phone.gpstracker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivono.phone.gpstracker.R;

/**
 * The pending invitations of ActivityTracker's pending_popup (rows pending_invitation_item): each
 * row shows the invited circle's circle_name; the row id is the circle id (_id), which the item
 * click hands to ActivityInvitationAccept.
 */
public class PendingInvitationAdapter extends SimpleCursorAdapter {

	Typeface typeFace_message;

	public PendingInvitationAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		typeFace_message = Typeface.createFromAsset(context.getAssets(), "FTLTLT.TTF");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView circleName = (TextView) view.findViewById(R.id.pending_invitation_name);
		circleName.setTypeface(typeFace_message);
		return view;
	}
}
