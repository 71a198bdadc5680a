/*
 * Wraps android.util.Log behind a process-wide tag and debug flag, copied from Const when the
 * class loads and changeable at runtime, as Main does in onCreate. Only debug output depends on
 * the flag; info and error always log. Every message goes through String.format, so a literal
 * percent sign must be doubled.
 */
package com.seldebex.miuirm;

import android.util.Log;

/**
 * Simple conditional logger.
 * Import the interface {@link Const} and set {@link Const#debugMode} to false
 * for disabling the logging. 
 */
public class Logger {

	private static String LOG_TAG = Const.LOG_TAG;
	private static boolean debugMode = Const.debugMode;

	public static void setTagName(String name) {
		LOG_TAG = name;
	}

	public static void setDebugMode(boolean mode) {
		debugMode = mode;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	public static void debug(String msg, Object... params) {
		if (debugMode) {
			String message = String.format(msg, params);
			Log.d(LOG_TAG, message);
		}
	}

	public static void info(String msg, Object... params) {
		String message = String.format(msg, params);
		Log.i(LOG_TAG, message);
	}

	public static void error(String msg, Object... params) {
		String message = String.format(msg, params);
		Log.e(LOG_TAG, message);
	}

	public static void error(Exception e) {
		// String.valueOf turns a null exception message into the text "null" rather than passing
		// null to Log.
		Log.e(LOG_TAG, String.valueOf(e.getMessage()));
	}
}
