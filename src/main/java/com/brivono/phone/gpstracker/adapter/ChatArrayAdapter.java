package com.brivono.phone.gpstracker.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivono.phone.gpstracker.R;
import com.brivono.phone.gpstracker.utils.ChatMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * ChatArrayAdapter shows the messages of one conversation as chat bubbles.
 * Messages of the other user (ChatMessage.left) are shown on the left, the
 * user's own messages on the right. The message is HTML: smileys are
 * &lt;img src="NAME"&gt; tags whose NAME is a drawable found by name.
 * 
 * Selection (contextual action mode of ChatActivity) is kept by message id,
 * not by position, so that it survives messages added at the top by
 * "load more".
 */
public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {

	//Background of a selected row; the same colour ChatActivity sets on a tap.
	private static final int SELECTED_ROW_COLOR = 0X9934B5E4;

	private final int layoutResourceId;
	private final LayoutInflater inflater;
	private final Resources resources;
	private final String packageName;
	//message ids of the selected rows (only true values are kept)
	private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

	//Html.fromHtml asks this getter for every <img src="NAME"> of a message.
	private final Html.ImageGetter smileyGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			int resourceId = resources.getIdentifier(source, "drawable",
					packageName);
			if (resourceId == 0) {
				//unknown smiley: Html shows its own placeholder
				return null;
			}
			Drawable smiley = ContextCompat.getDrawable(getContext(), resourceId);
			smiley.setBounds(0, 0, smiley.getIntrinsicWidth(),
					smiley.getIntrinsicHeight());
			return smiley;
		}
	};

	public ChatArrayAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		this.layoutResourceId = layoutResourceId;
		this.inflater = LayoutInflater.from(context);
		this.resources = context.getResources();
		this.packageName = context.getPackageName();
	}

	/**
	 * Adds a message at the end of the list, or at the top when atTop is
	 * true (older messages loaded by "load more").
	 */
	public void add(ChatMessage chatMessage, boolean atTop) {
		if (atTop) {
			insert(chatMessage, 0);
		} else {
			add(chatMessage);
		}
	}

	/**
	 * Removes every message (the conversation was deleted).
	 */
	public void clearAll() {
		mSelectedItemsIds.clear();
		clear();
	}

	/**
	 * Removes the messages whose database ids are given.
	 */
	public void remove(String[] messageIDs) {
		HashSet<Long> idsToRemove = new HashSet<Long>();
		for (String messageID : messageIDs) {
			try {
				long id = Long.parseLong(messageID.trim());
				idsToRemove.add(id);
				mSelectedItemsIds.delete((int) id);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		List<ChatMessage> toRemove = new ArrayList<ChatMessage>();
		for (int i = 0; i < getCount(); i++) {
			ChatMessage chatMessage = getItem(i);
			if (idsToRemove.contains(chatMessage.messageID)) {
				toRemove.add(chatMessage);
			}
		}
		setNotifyOnChange(false);
		for (ChatMessage chatMessage : toRemove) {
			remove(chatMessage);
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	/**
	 * Selects or unselects the message with this id.
	 * 
	 * @return whether the message was selected before this call.
	 */
	public boolean toggleSelection(int messageID) {
		boolean wasSelected = mSelectedItemsIds.get(messageID);
		if (wasSelected) {
			mSelectedItemsIds.delete(messageID);
		} else {
			mSelectedItemsIds.put(messageID, true);
		}
		notifyDataSetChanged();
		return wasSelected;
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	/**
	 * @return the selected message ids as keys (every value is true).
	 */
	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}

	public void clearSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.bubble = (LinearLayout) convertView
					.findViewById(R.id.singleMessageBubble);
			holder.message = (TextView) convertView
					.findViewById(R.id.singleMessage);
			holder.time = (TextView) convertView
					.findViewById(R.id.singleMessageTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChatMessage chatMessage = getItem(position);

		String message = chatMessage.message == null ? "" : chatMessage.message;
		holder.message.setText(Html.fromHtml(message, smileyGetter, null));
		holder.time.setText(chatMessage.timeOfChat == null ? ""
				: chatMessage.timeOfChat);

		//left = the other user, right = own message
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bubble
				.getLayoutParams();
		if (chatMessage.left) {
			params.gravity = Gravity.LEFT;
			holder.bubble.setBackgroundResource(R.drawable.chat_bubble_left);
		} else {
			params.gravity = Gravity.RIGHT;
			holder.bubble.setBackgroundResource(R.drawable.chat_bubble_right);
		}
		holder.bubble.setLayoutParams(params);

		//rows are recycled: the selection colour follows the message
		if (mSelectedItemsIds.get((int) chatMessage.messageID)) {
			convertView.setBackgroundColor(SELECTED_ROW_COLOR);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	static class ViewHolder {
		LinearLayout bubble;
		TextView message;
		TextView time;
	}
}
