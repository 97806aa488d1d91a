package com.brivono.phone.gpstracker.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves values into the "my_pref" preferences the app reads.
 */
public class SharedPreference {

	private static final String PREF_NAME = "my_pref";

	public static void saveString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void saveInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
