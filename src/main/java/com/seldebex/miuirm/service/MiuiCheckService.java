/*
 * Background service that periodically checks for a newer MIUI build for this device and notifies
 * the user. A Timer fires UpdateTask every minute; the task returns early unless the service
 * preference is on and the configured interval, in minutes, has passed since the last recorded
 * check. doTaskInBackground then looks up the device's URL in the link.properties asset, fetches
 * the remote XML, and reads the version inside the matching device tag. It sends a notification
 * only if that version is not already in the local miui.xml.
 */
package com.seldebex.miuirm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.seldebex.miuirm.Const;
import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.PreferencesConst;
import com.seldebex.miuirm.R;
import com.seldebex.miuirm.activity.Main;
import com.seldebex.miuirm.util.Helper;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class MiuiCheckService extends Service {

	/**
	 * Created in onStartCommand and cancelled in onDestroy, so onDestroy assumes a start has
	 * happened.
	 */
	private Timer updateTimer = null;

	final int MILLIS_OneMinute = 1000 * 60;
	final int MILLIS_OneHour = 60 * MILLIS_OneMinute;

	/**
	 * This value is only the polling period; the real check interval comes from the preference and
	 * is enforced in UpdateTask.
	 */
	int serviceCheck = MILLIS_OneMinute; // ogni minuto controlla se ce' da
									// eseguire il task

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each start command creates a new Timer and overwrites the reference, so only the most
		// recent timer is cancelled in onDestroy.
		updateTimer = new Timer();
		// The first run is immediate (delay 0), and later runs follow every minute at a fixed
		// rate.
		updateTimer.scheduleAtFixedRate(new UpdateTask(this), 0, serviceCheck);
		Logger.info("onStartCommand() - Starting service");

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Logger.info("MiuiCheckService() - Stopping service");
		updateTimer.cancel();
		super.onDestroy();
	}

	public class UpdateTask extends TimerTask {

		private Context context = null;

		/**
		 * The context is the service itself and is used for preference lookups.
		 */
		public UpdateTask(Context c) {
			context = c;
		}

		@Override
		public void run() {

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			boolean execService = pref.getBoolean(PreferencesConst.PREF_service, false);

			if (execService == false) {
				Logger.debug("MiuiCheckService    [ DISABLED ]");
				return;
			}

			Logger.debug(" - Starting update task ...");

			// Gets service interval
			String intervalText = pref.getString(PreferencesConst.PREF_serviceInterval, "1440");
			// The interval is in minutes; the default "1440" means one check per 24 hours.
			int reloadAppInterval = Integer.parseInt(intervalText);

			// The cast to long is done before the multiply, so large minute counts do not overflow
			// int; 1440 minutes gives 86,400,000 ms.
			long updateInterval = (long) MILLIS_OneMinute * reloadAppInterval;

			SharedPreferences sp = getSharedPreferences(Const.defaultSharedPreference, Context.MODE_PRIVATE);
			// The default -Long.MAX_VALUE plus any practical interval stays negative, so a first
			// run with no stored timestamp always proceeds.
			long lastUpdate = sp.getLong(Const.SHARED_PREF_lastUpdate, -Long.MAX_VALUE);

			boolean devTestMode = false;
			if (devTestMode) {
				lastUpdate = -Long.MAX_VALUE;
			}

			// An example: with lastUpdate at t and a 1440-minute interval, runs return here until
			// t + 86,400,000 ms.
			if (lastUpdate + updateInterval > System.currentTimeMillis()) {
				Logger.debug("MiuiCheckService() - The next update will be  " + new Date(lastUpdate + updateInterval).toLocaleString());
				return;
			} else {
				SharedPreferences.Editor editor = sp.edit();
				// The time is saved before the check, so a check that fails or finds no network
				// still waits a full interval before the next try.
				editor.putLong(Const.SHARED_PREF_lastUpdate, System.currentTimeMillis());
				editor.commit();

			}

			try {
				doTaskInBackground();
			} catch (Exception e) {
				Logger.error("Exception in MiuiCheckService: " + e.getMessage());
			}
		}
	}

	/**
	 * Runs on the Timer thread. It returns silently when offline, when the asset or device link is
	 * missing, when the response starts with "Error", or when the local XML already has this
	 * version.
	 */
	public void doTaskInBackground() {

		Logger.debug("Starting doTaskInBackground() ...");

		// Check if internet connection is available
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			// A null active network throws, and the catch treats that as offline.
			if (!connMgr.getActiveNetworkInfo().isConnected()) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		try {

			String product = android.os.Build.DEVICE.trim();
			Logger.debug("Checking update for pruduct name: %s", product);

			// Loads the device links from the assets
			Properties linkProperties = new Properties();
			try {
				// link.properties maps device names (Build.DEVICE) to the URL of the release XML.
				linkProperties.load(getAssets().open("link.properties"));
			} catch (Exception e) {
				Helper.showToastMessage(this, getString(R.string.linkNotFoundError));
				return;
			}

			String url = linkProperties.getProperty(product);
			// Retries with the lowercase device name when the exact name is not a key.
			if (url == null) {
				// Search lowercase
				url = linkProperties.getProperty(product.toLowerCase());
			}
			if (url == null) {
				Logger.error("Unable to found link for deviceName: %s", product);
				return;
			}

			String xml = Helper.loadTextFromWeb(url);

			// -------------------------------------------------
			// Preliminary check to found errors
			// -------------------------------------------------

			if (xml.startsWith("Error")) {
				return;
			}

			// -------------------------------------------------
			// Loops xml to found item to display it
			// -------------------------------------------------

			String startXml = "<device name=\"" + product + "\">";
			String endXml = "</device";

			// The search uses the exact, untrimmed-case product name, even if the URL was found
			// through the lowercase key.
			int startPos = xml.indexOf(startXml);

			if (startPos != -1) {
				startPos = startPos + startXml.length();
				// Searches for "</device" only after the opening tag; if it is not found,
				// substring throws and the outer catch logs it.
				int endPos = xml.indexOf(endXml, startPos);
				// The version is the raw text between the opening device tag and the next
				// "</device", for example "1.2.3" in <device name="x">1.2.3</device>.
				String miuiVersion = xml.substring(startPos, endPos);

				Logger.debug("Found last version for device " + product + " = " + miuiVersion);

				// -------------------------------------------------
				// Loads content of current file to compare it with last
				// version
				// -------------------------------------------------
				String localXML = "";
				boolean localXMLFound = true;

				// miui.xml sits in the app's private files directory; if it is missing, any remote
				// version counts as new.
				File f = getFileStreamPath("miui.xml");
				if (!f.exists()) {
					localXMLFound = false;
				} else {
					try {
						InputStream in = openFileInput(f.getName());
						localXML = Helper.loadTextFile(in);
						in.close();
					} catch (Exception e) {
						Logger.error("Error reading local file");
						localXMLFound = false;
						// A read error ends the check without notifying, so a corrupt local file
						// never triggers an alert.
						return;
					}
				}

				if (localXMLFound) {

					String miuiTag = "<miui version=\"" + miuiVersion + "\"";
					// The version counts as known only if the local file has the exact opening
					// text <miui version="X" for it.
					if (localXML.indexOf(miuiTag) != -1) {
						return;
					}
				}

				// -------------------------------------------------
				// Send a message to user about new file releases
				// -------------------------------------------------
				String title = getString(R.string.app_name);
				String text = String.format(getString(R.string.service_foundNewVersion), miuiVersion);
				// Tapping the notification opens the Main activity.
				Helper.sendNotification(this, R.drawable.icon, title, text, Main.class);

			}// if starPos != -1
			else { // Errore, non trovato dispositivo all'interno del file XML.
					// Questo non dovrebbe succedere
				Logger.error("Errore, non trovato dispositivo all'interno del file XML. Questo non dovrebbe succedere");
			}

		} catch (Exception e) {
			Logger.error("Exception in service : " + e.getMessage());
		}
	}

}
