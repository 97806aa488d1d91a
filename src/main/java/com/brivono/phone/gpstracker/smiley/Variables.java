package com.brivono.phone.gpstracker.smiley;

import android.text.Editable;

/**
 * Values shared by the smiley screens.
 * 
 * @param sText the text of the chat message being typed (ChatActivity.helper).
 */
public class Variables {

	public static Editable sText;
}
