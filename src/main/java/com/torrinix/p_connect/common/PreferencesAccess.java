/*
 * Reads and writes single values in the app's private "p_connect" shared preferences, which the
 * screens use for the login state and chosen clinic. Missing keys read as 0 or an empty string, so
 * callers cannot tell an unset value from a stored 0 or "".
 */
package com.torrinix.p_connect.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 設定値の読み書き
 */
public class PreferencesAccess {

	private static final String PREF_NAME = "p_connect";

	/**
	 * 数値の読出し（未設定は0）
	 */
	public static int readInt(Context context, String key) {
		return getPreferences(context).getInt(key, 0);
	}

	/**
	 * 文字列の読出し（未設定は空文字）
	 */
	public static String readStr(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void writeInt(Context context, String key, int value) {
		// commit writes before returning, so the next read sees the value, even from another
		// screen.
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static void writeStr(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
