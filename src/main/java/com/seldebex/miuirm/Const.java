/*
 * Shared constants: the default log tag and debug flag that seed Logger, a preference name, and
 * message codes for the download handler.
 */
package com.seldebex.miuirm;

/**
 * Constant class.
 * This interface define some constants used in different part of the source code.
 *
 */
public interface Const {
	String LOG_TAG = "MIUIRomDownloader";
	String SHARED_PREF_lastUpdate = "lastUpdateMillis";
	boolean debugMode = true;

	String defaultSharedPreference = "miui";
	
	int HANDLE_CODE_NoNetworkAvailable = 11973;
	int HANDLE_CODE_DeviceNotAvailable = 11975;
}
