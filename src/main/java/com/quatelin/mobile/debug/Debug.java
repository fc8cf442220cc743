/*
 * Thin wrappers over android.util.Log: message-only calls log at debug level, and calls with a
 * throwable log at error level with its stack trace, under the tag "Quatelin" unless a tag is
 * given.
 */
package com.quatelin.mobile.debug;

import android.util.Log;

public class Debug {
	private static final String TAG = "Quatelin";

	/**
	 * Debug mode of the library; off in releases.
	 */
	public static boolean enabled = false;

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void log(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}

	public static void log(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable), throwable);
	}
}
