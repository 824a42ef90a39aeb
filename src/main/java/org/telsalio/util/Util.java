package org.telsalio.util;

import android.util.Log;

public class Util {
	/**
	 * dev_id of the last device the server listed in its cmd 45 reply (FameServiceNetools).
	 */
	public static int dev_id;
	/**
	 * Address of the merchant's icon, set after it was fetched at login.
	 */
	public static String icon1_ip;

	/**
	 * True when the string holds nothing: null, empty, blank or the text "null".
	 */
	public static boolean isNull(String str) {
		return str == null || str.trim().length() == 0 || str.trim().equals("null");
	}

	public static void wffLog(String tag, String msg) {
		Log.i(tag, msg);
	}
}
