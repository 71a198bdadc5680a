/*
 * Shows the app's preference screen from the preferences XML and checks the home folder setting
 * before it is saved. The change listener on that text field returns the validator's result, so a
 * rejected path is not stored and the user sees an error dialog instead.
 */
package com.seldebex.miuirm.activity;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.seldebex.miuirm.PreferencesConst;
import com.seldebex.miuirm.R;
import com.seldebex.miuirm.util.Helper;

import java.io.File;

public class MiuiPrefenrecesActivity extends PreferenceActivity {

    EditTextPreference homeText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.preferences);

	homeText = (EditTextPreference) findPreference(PreferencesConst.PREF_home);
	homeText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		return validateHomeTextPreference(newValue);
	    }
	});
    }

    /**
     * Accepts the path only if it exists, is a directory and is writable; a missing path and a
     * plain file both give the same "not a folder" message.
     */
    private boolean validateHomeTextPreference(Object newValue) {
	boolean valid = false;
	String path = (String) newValue;

	File file = new File(path);
	String error = getString(R.string.error);

	if (!file.exists()) {
	    Helper.showDialogBox(this, error, getString(R.string.pref_err_notFolder), null);
	} else if (!file.isDirectory()) {
	    Helper.showDialogBox(this, error, getString(R.string.pref_err_notFolder), null);
	} else if (!file.canWrite()) {
	    Helper.showDialogBox(this, error, getString(R.string.pref_err_cantWrite), null);
	} else {
	    valid = true;
	}
	return valid;
    }
}
