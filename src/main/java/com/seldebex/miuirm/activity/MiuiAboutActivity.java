/*
 * Shows the about screen: the app name from resources and, when the package manager can describe
 * this package, a line with its version name and version code below it.
 */
package com.seldebex.miuirm.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.seldebex.miuirm.R;

/**
 * About screen: the application name and its version.
 */
public class MiuiAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		String text = getString(R.string.app_name);
		// If the lookup throws, the catch does nothing and the screen shows the bare app name.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// With versionName 1.0 and versionCode 1 the second line reads "Version 1.0 - build
			// 1", as MenuTest expects.
			text = text + "\nVersion " + pinfo.versionName + " - build " + pinfo.versionCode;
		} catch (Exception e) {
		}

		TextView aboutTV = (TextView) findViewById(R.id.about_text);
		aboutTV.setText(text);
	}
}
