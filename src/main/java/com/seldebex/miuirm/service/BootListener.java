/*
 * Boot-time receiver: when the shared "service" preference is true, it starts MiuiCheckService,
 * and otherwise does nothing.
 */
package com.seldebex.miuirm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.PreferencesConst;

public class BootListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The default of false means the service stays off until the user enables the preference.
		boolean startOnBoot = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferencesConst.PREF_service, false);

		// Check preferencies to start service at system boot
		if (startOnBoot) {
			Intent serviceIntent = new Intent(context, MiuiCheckService.class);
			context.startService(serviceIntent);
			Logger.debug("Servizio di verifica MIUI:   [ OK ]");
		}
	}
}
