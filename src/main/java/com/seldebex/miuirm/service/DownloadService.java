/*
 * Downloads a batch of files in the background and shows progress and final results as
 * notifications. onStart reads parallel lists of URLs, sizes, labels and MD5 values from the
 * intent extras, then runs a DownloadTask on a new thread. For each file marked for download, the
 * task streams it to the configured home folder, checks its size and MD5, and then posts one final
 * notification. The static servicestopped flag is shared with DownloadServiceController, which
 * sets it to stop the download loop and suppress that final notification.
 */
package com.seldebex.miuirm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.PreferencesConst;
import com.seldebex.miuirm.R;
import com.seldebex.miuirm.activity.NotifyActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadService extends Service {

	/**
	 * Volatile because the download thread polls this flag, which the controller activity sets on
	 * the UI thread.
	 */
	public static volatile boolean servicestopped = false;

	/**
	 * Intent extra keys; the four lists are matched by index, so entry i in each list describes
	 * the same file.
	 */
	public static final String PARAM_urlList = "urlList";
	public static final String PARAM_sizeList = "sizeList";
	public static final String PARAM_labelList = "labelList";
	public static final String PARAM_md5List = "md5List";

	/**
	 * One fixed ID is used for every notification, so each progress update and the final result
	 * replace the previous one.
	 */
	public static final int NOTIFICATION_ID = 45365361;
	public static boolean dowloadErrors = false;

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.debug("DownloadService - starting service");
		// Clears any stop request left over from a previous run, so a new start is not cancelled
		// straight away.
		servicestopped = false;

		DownloadTask downloadServiceTask = new DownloadTask();

		Bundle bundle = intent.getExtras();

		downloadServiceTask.urlList = bundle.getStringArrayList(PARAM_urlList);
		downloadServiceTask.sizeList = bundle.getIntegerArrayList(PARAM_sizeList);
		downloadServiceTask.labelsList = bundle.getStringArrayList(PARAM_labelList);
		downloadServiceTask.md5List = bundle.getStringArrayList(PARAM_md5List);
		downloadServiceTask.bundle = bundle;

		// The download runs on its own thread because Service callbacks run on the main thread.
		Thread th = new Thread(downloadServiceTask);
		th.start();

		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	// ///////////////////////////////////////////////////////////////
	// The actual task in background
	// ///////////////////////////////////////////////////////////////
	public class DownloadTask implements Runnable {

		public List<String> urlList = null;
		public List<Integer> sizeList = null;
		public List<String> labelsList = null;
		public List<String> md5List = null;
		public Bundle bundle = null;

		NotificationManager notificationManager = null;
		PendingIntent pIntent = null;

		@Override
		public void run() {
			Logger.debug("DownloadServiceTask - Starting task");

			// Check if Internet connection is available
			Context context = DownloadService.this;
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isOnLine = false;
			try {
				// getActiveNetworkInfo returns null when there is no network, and the catch turns
				// that NullPointerException into offline.
				isOnLine = connMgr.getActiveNetworkInfo().isConnected();
			} catch (Exception e) {
			}
			if (!isOnLine) {
				Logger.error("DownloadServiceTask - Internet connection not available");
				return;
			}

			// Get the standard notification manager
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			boolean hasErrors = false;
			String errorMessage = "";

			try {
				// sizeList and labelsList are read at the same index as urlList, so they must be
				// at least as long as it.
				for (int i = 0; i < urlList.size(); i++) {
					int size = sizeList.get(i);
					String url = urlList.get(i);
					String label = labelsList.get(i);

					// Check if current file is selected to be download
					if (!bundle.getBoolean("downloadLink-" + i)) {
						// Selection flags come from the same bundle under keys "downloadLink-0",
						// "downloadLink-1" and so on; a missing key reads as false and skips the
						// file.
						continue;
					}

					Logger.debug("DownloadServiceTask - Downloading " + label + " - " + url);
					Logger.debug("DownloadServiceTask - Expected size : " + size + " bytes");

					try {
						downloadURL(url, size, label);
					} catch (Exception e1) {
						errorMessage = String.format(getString(R.string.download_error_file), label + ": " + e1.getMessage());
						Logger.debug("DownloadServiceTask - Error loading %s -  Exception %s", label, e1.getMessage());
						hasErrors = true;
						// A failed download stops the whole batch, and the files after it are not
						// attempted.
						break;
					}

					// MD5 check
					if (md5List != null) {
						try {
							// An MD5 list shorter than urlList throws here, and the catch below
							// reports it as an MD5 error.
							String givenMD5 = md5List.get(i);
							Logger.debug("DownloadServiceTask - Checking MD5 - md5Value = %s", givenMD5);

							// Calculate MD5 file
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
							String sdPath = pref.getString(PreferencesConst.PREF_home, "");
							String destFileName = sdPath + url.substring(url.lastIndexOf("/"));
							String fileMd5 = getMd5FileHash(new File(destFileName));

							Logger.debug("DownloadServiceTask - Checking MD5 - md5Calculated = %s", fileMd5);

							if (!givenMD5.equals(fileMd5)) {
								errorMessage = getString(R.string.md5Error1);
								// An MD5 mismatch does not break the loop, so later files still
								// download; a later error overwrites errorMessage, and only the
								// last one is shown.
								hasErrors = true;
							}
						} catch (Exception e1) {
							errorMessage = getString(R.string.md5Error2);
							hasErrors = true;
						}
					}
				}

				// Controllo per impedire la notifica finale nel caso in cui è stato premuto "Interrompi download"
				if (!servicestopped) {
					// Posted only when the user did not stop the service, so a cancel leaves no
					// result notification behind.
					Logger.info("Last notification : errorMessage = " + errorMessage);

					Notification notification = new Notification(R.drawable.icon, getString(R.string.app_name), System.currentTimeMillis());

					Intent notifyIntent = new Intent(context, NotifyActivity.class);

					if (hasErrors) {
						notifyIntent.putExtra("msg", errorMessage);
						// FLAG_ONE_SHOT lets the pending intent fire only once; tapping opens
						// NotifyActivity with the error text.
						PendingIntent pIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
						notification.setLatestEventInfo(context, getString(R.string.app_name), errorMessage, pIntent);

					} else {
						// Small hack to show info to user AND to start reboot activity
						notifyIntent.putExtra("msg", getString(R.string.download_ok));
						// The "reboot" extra tells NotifyActivity that it should offer a reboot
						// after showing the success message.
						notifyIntent.putExtra("reboot", "reboot");
						PendingIntent pIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
						notification.setLatestEventInfo(context, getString(R.string.app_name), getString(R.string.download_ok), pIntent);

					}

					// Replaces the last progress notification, because both use NOTIFICATION_ID.
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			} catch (Exception e) {
				Logger.error("DownloadServiceTask - Error in downloadServiceTask: " + e.getMessage());
			}
		};

		/**
		 * Streams one URL to the home folder and posts progress notifications. It returns early if
		 * a file with the expected size already exists, returns without error on a stop request,
		 * and throws when the final byte count differs from size.
		 */
		private void downloadURL(String link, int size, String label) throws Exception {

			Context context = DownloadService.this;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String sdPath = pref.getString(PreferencesConst.PREF_home, "");
			String destFileName = sdPath + link.substring(link.lastIndexOf("/"));

			Logger.debug("DownloadServiceTask - %s - Starting download %s", System.currentTimeMillis(), label);

			// Checks if the file is already present on SDCard
			File f = new File(destFileName);
			// A file whose length matches exactly is treated as already downloaded; a file with a
			// different length is overwritten.
			if (f.exists() && f.length() == size) {
				return;
			}

			notifyDownloadProgress(label, 0);

			// A 512 KiB buffer is used both for read chunks and for the buffered streams.
			int bufferSize = 512 * 1024;
			byte[] buffer = new byte[bufferSize];
			int totalBytesRead = 0;
			int perc = 0;
			int step = 0;

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(link);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			InputStream inStream = entity.getContent();
			BufferedInputStream bin = new BufferedInputStream(inStream, bufferSize);

			FileOutputStream outStream = new FileOutputStream(destFileName);

			BufferedOutputStream bout = new BufferedOutputStream(outStream, bufferSize);

			while (true) {
				int bytesRead = bin.read(buffer);
				// A read of -1 (end of stream) ends the loop.
				if (bytesRead <= 0) {
					break;
				}
				bout.write(buffer, 0, bytesRead);
				// Check if service is stopped
				// Close resources and exit from while cycle
				if (servicestopped) {
					// A stop request closes the streams and returns normally rather than throwing,
					// so the caller goes on to the MD5 step with the partial file.
					bout.flush();
					bout.close();
					outStream.close();
					bin.close();
					inStream.close();
					return;
				}

				totalBytesRead += bytesRead;
				step += bytesRead;
				// One percent is added each time more than size/100 bytes have built up since the
				// last update. For size 1,000,000 the threshold is 10,000, and a single 512 KiB
				// read still adds only one percent.
				if (step > (size / 100)) {
					step = 0;
					perc = perc + 1;
					// The flush before each progress update writes buffered bytes to disk.
					bout.flush();
					notifyDownloadProgress(label, perc);
				}
			}
			bout.flush();
			bout.close();
			outStream.close();

			bin.close();
			inStream.close();

			notifyDownloadProgress(label, 100);
			Logger.debug("DownloadServiceTask - Saved " + destFileName + " with " + totalBytesRead + " bytes");

			// Only an exact byte count passes; both short and long downloads throw, and run
			// reports that as a download error.
			if (totalBytesRead != size) {
				Logger.error("File size mismatch");
				throw new Exception("File size mismatch");
			}
			notifyDownloadProgress(label, 100);
		}

		/**
		 * Posts a progress notification whose tap opens DownloadServiceController, giving the user
		 * a way to cancel; pIntent is kept in the task field.
		 */
		private void notifyDownloadProgress(String label, int percent) {

			Intent controllerIntent = new Intent(DownloadService.this, DownloadServiceController.class);
			pIntent = PendingIntent.getActivity(DownloadService.this, 0, controllerIntent, PendingIntent.FLAG_ONE_SHOT);

			Notification notification = new Notification(R.drawable.icon, getString(R.string.app_name), System.currentTimeMillis());
			notification.contentIntent = pIntent;

			// Set the info for the views that show in the notification panel.
			String contentText = label + " (" + percent + "% )";
			// The custom layout shows the label with the percent and a progress bar out of 100.
			notification.contentView = getViewLayout(contentText, percent, 100);

			// Send the notification.
			notificationManager.notify(NOTIFICATION_ID, notification);
			Logger.debug("DownloadServiceTask - (%s) - Downloading file %s - Percent = %d", System.currentTimeMillis(), label, percent);
		}

	};

	/**
	 * Builds the notification view from custom_notification_layout: app icon, title text and a
	 * determinate progress bar.
	 */
	private RemoteViews getViewLayout(String title, int progress, int max) {
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);
		contentView.setImageViewResource(R.id.notification_image, R.drawable.icon);
		contentView.setTextViewText(R.id.notification_title, title);
		contentView.setProgressBar(R.id.notification_seekBar, max, progress, false);
		return contentView;
	}

	// Calculate MD5 file
	public static String getMd5FileHash(File input) throws NoSuchAlgorithmException, IOException {
		// Static and independent of service state; the task calls it after each download to
		// compare with the expected hash.
		MessageDigest m = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(input);
		byte[] buffer = new byte[8192];
		int read = 0;
		// Reads in 8 KiB chunks until read returns -1, feeding each chunk to the digest.
		while ((read = is.read(buffer)) > 0) {
			m.update(buffer, 0, read);
		}
		is.close();

		byte[] md5sum = m.digest();
		// Signum 1 makes the digest bytes read as a non-negative number, so the hex output has no
		// minus sign.
		BigInteger bigInt = new BigInteger(1, md5sum);
		// Keep leading zeros so the hash always has 32 hex digits
		String output = String.format("%032x", bigInt);

		return output;
	}

}
