/*
 * Thin static logging wrappers that pass the tag, message and optional throwable straight to the
 * matching android.util.Log level, adding nothing of their own.
 */
package com.gmail.nagamatu.wristn;

import android.util.Log;

/**
 * The app's logging front, handing each line on to android.util.Log.
 */
public class WristnLog {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
