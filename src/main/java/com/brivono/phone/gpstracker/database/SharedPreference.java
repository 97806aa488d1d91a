package com.brivono.phone.gpstracker.database;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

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

	/** What "pass" keeps in place of the password: its SHA-256, in hex. */
	public static String hash(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")))
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e); // SHA-256 and UTF-8 are on every device
		}
	}
}
