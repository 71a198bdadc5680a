package com.seldebex.miuirm;

/**
 * Constant class.
 * This directly defines some constants
 * used in different part of the source code.
 *
 */
public interface PreferencesConst {
	/** Preferences key for setting the home directory for miuirm **/
	String PREF_home = "home";
	
	/** Preferences key for enable/disable check for new version **/
	String PREF_service = "service";

	/** Preferences key for set the interval time to check for new version **/
	String PREF_serviceInterval = "serviceInterval";
}
