package com.brivono.phone.gpstracker.smiley;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivono.phone.gpstracker.R;

/**
 * SmileyMainFragment is the chat screen of ChatActivity: the message list
 * (listView1), the message field (chatText), the smiley/keyboard toggle
 * (tbSmileyKeyboard) and the send button (buttonSend). ChatActivity wires
 * these views itself.
 * 
 * Smileys are ImageSpans in chatText whose source is the drawable name.
 * get_msg() turns the message into HTML where each smiley is
 * &lt;img src="NAME"&gt;, which Html.fromHtml shows again through an
 * ImageGetter that looks NAME up with getIdentifier(NAME, "drawable", pkg).
 */
public class SmileyMainFragment extends Fragment {

	//Character that carries a smiley's ImageSpan in the EditText.
	private static final String SMILEY_CHARACTER = "\uFFFC";

	EditText chatText;
	//page of smileys the panel shows
	int smileyPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.smiley_main_fragment,
				container, false);
		chatText = (EditText) rootView.findViewById(R.id.chatText);
		return rootView;
	}

	/**
	 * @return the typed message as HTML, smileys as &lt;img src="NAME"&gt;;
	 *         "" when nothing but blanks was typed.
	 */
	public String get_msg() {
		Editable text = chatText.getText();
		int start = 0;
		int end = text.length();
		while (start < end && isBlank(text, start)) {
			start++;
		}
		while (end > start && isBlank(text, end - 1)) {
			end--;
		}
		StringBuilder html = new StringBuilder();
		int i = start;
		while (i < end) {
			ImageSpan smiley = smileyAt(text, i);
			if (smiley != null) {
				html.append("<img src=\"")
						.append(TextUtils.htmlEncode(smiley.getSource()))
						.append("\">");
				i = Math.max(text.getSpanEnd(smiley), i + 1);
				continue;
			}
			char c = text.charAt(i);
			if (c == '<') {
				html.append("&lt;");
			} else if (c == '>') {
				html.append("&gt;");
			} else if (c == '&') {
				html.append("&amp;");
			} else if (c == '\n') {
				html.append("<br>");
			} else if (c == ' ') {
				//HTML folds runs of blanks: keep them as non-breaking spaces
				if (i + 1 < end && text.charAt(i + 1) == ' ') {
					html.append("&#160;");
				} else {
					html.append(' ');
				}
			} else if (c == '\uFFFC') {
				//a smiley character that lost its image (copy and paste)
			} else {
				html.append(c);
			}
			i++;
		}
		return html.toString();
	}

	/**
	 * Puts the chosen smiley into the message at the cursor, replacing the
	 * selected text if any.
	 * 
	 * @param data index of the smiley in R.array.smiley_names.
	 */
	public void ChangeText(Integer data) {
		String[] smileyNames = getResources().getStringArray(
				R.array.smiley_names);
		if (data == null || data < 0 || data >= smileyNames.length) {
			return;
		}
		Drawable smiley = smileyGetter.getDrawable(smileyNames[data]);
		if (smiley == null) {
			return;
		}
		Editable text = chatText.getText();
		int selectionStart = chatText.getSelectionStart();
		int selectionEnd = chatText.getSelectionEnd();
		if (selectionStart < 0) {
			selectionStart = text.length();
			selectionEnd = text.length();
		}
		int start = Math.min(selectionStart, selectionEnd);
		int end = Math.max(selectionStart, selectionEnd);
		text.replace(start, end, SMILEY_CHARACTER);
		text.setSpan(new ImageSpan(smiley, smileyNames[data],
				ImageSpan.ALIGN_BOTTOM), start, start + 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		chatText.setSelection(start + 1);
	}

	/**
	 * The smiley panel now shows this page.
	 */
	public void setSmileyPage(Integer pos) {
		if (pos != null) {
			smileyPage = pos;
		}
	}

	private boolean isBlank(Editable text, int index) {
		return Character.isWhitespace(text.charAt(index))
				&& smileyAt(text, index) == null;
	}

	private ImageSpan smileyAt(Editable text, int index) {
		ImageSpan[] smileys = text.getSpans(index, index + 1, ImageSpan.class);
		for (ImageSpan smiley : smileys) {
			if (text.getSpanStart(smiley) <= index
					&& text.getSpanEnd(smiley) > index
					&& smiley.getSource() != null) {
				return smiley;
			}
		}
		return null;
	}

	//finds a smiley drawable by its name, as the chat list and notifications do
	private final Html.ImageGetter smileyGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			Resources resources = getResources();
			int resourceId = resources.getIdentifier(source, "drawable",
					getActivity().getPackageName());
			if (resourceId == 0) {
				return null;
			}
			Drawable smiley = ContextCompat.getDrawable(getActivity(),
					resourceId);
			smiley.setBounds(0, 0, smiley.getIntrinsicWidth(),
					smiley.getIntrinsicHeight());
			return smiley;
		}
	};
}
