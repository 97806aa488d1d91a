package com.brivono.phone.gpstracker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivono.phone.gpstracker.R;
import com.brivono.phone.gpstracker.roundedimage.RoundedImageView;
import com.brivono.phone.gpstracker.utils.Container;

import java.util.HashMap;

/**
 * The member tiles of the selected circle (ActivityTracker's circle_member_list): one tile per
 * entry of Container.circleInfoforGalleryAdapter, with the picture at the same index of
 * Container.memberpicfrGalleryAdap and the member's "first_name" under it.
 * <br> Each tile's view id is the member's "user_id"; the trailing "Add" tile's is -10.
 * ActivityTracker reads it back with getId() on an item click.
 * <br> The lists are read when the tiles are drawn, so ActivityTracker fills them before it
 * creates this adapter.
 */
public class GalleryViewAdapter extends BaseAdapter {

	private static final int PICTURE_DP = 48;
	private static final int TILE_WIDTH_DP = 72;

	Context context;
	Typeface typeFace_message;

	public GalleryViewAdapter(Context context) {
		this.context = context;
		typeFace_message = Typeface.createFromAsset(context.getAssets(), "FTLTLT.TTF");
	}

	@Override
	public int getCount() {
		return Container.circleInfoforGalleryAdapter.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return Container.circleInfoforGalleryAdapter.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout tile;
		if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 2) {
			tile = (LinearLayout) convertView;
		} else {
			tile = newTile();
		}
		ImageView picture = (ImageView) tile.getChildAt(0);
		TextView name = (TextView) tile.getChildAt(1);

		HashMap<String, String> member = getItem(position);
		String user_id = member.get("user_id");
		// A circle_user row without its user row (getAllmemberfromAcircle's LEFT JOIN) has no id.
		tile.setId(user_id != null ? Integer.parseInt(user_id) : View.NO_ID);
		name.setText(member.get("first_name") != null ? member.get("first_name") : "");

		byte[] bitmapdata = position < Container.memberpicfrGalleryAdap.size()
				? Container.memberpicfrGalleryAdap.get(position) : null;
		Bitmap bitmap = bitmapdata != null ? BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length) : null;
		if (bitmap != null) {
			picture.setImageBitmap(bitmap);
		} else {
			picture.setImageResource(R.drawable.bubble_a);
		}
		return tile;
	}

	/**
	 * A vertical tile: the round picture above the name.
	 */
	private LinearLayout newTile() {
		LinearLayout tile = new LinearLayout(context);
		tile.setOrientation(LinearLayout.VERTICAL);
		tile.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = dp(4);
		tile.setPadding(padding, padding, padding, padding);

		RoundedImageView picture = new RoundedImageView(context);
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		tile.addView(picture, new LinearLayout.LayoutParams(dp(PICTURE_DP), dp(PICTURE_DP)));

		TextView name = new TextView(context);
		name.setTypeface(typeFace_message);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		name.setTextColor(Color.DKGRAY);
		name.setGravity(Gravity.CENTER_HORIZONTAL);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		tile.addView(name, new LinearLayout.LayoutParams(dp(TILE_WIDTH_DP), LinearLayout.LayoutParams.WRAP_CONTENT));
		// The tile's own layout params are left to the list (a Gallery wants its own kind).
		return tile;
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics()));
	}
}
