/*
 * Static helpers for the app's screens and tasks: starting activities, showing alert dialogs,
 * toasts and a status-bar notification, fetching text over HTTP, and reading or writing text and
 * properties files. None keep state between calls. The two HTTP methods differ only in sending
 * POST or GET. Each returns either the response body or text starting with "Error: HttpStatusCode
 * :" followed by the status, so callers tell the two apart by that prefix. The text readers return
 * what they could read, or null, instead of throwing.
 */
package com.seldebex.miuirm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.seldebex.miuirm.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Helper {
	
	/**
	 * Load the target activity with optional data.
	 * 
	 * @param ctx
	 * @param targetActivity
	 * @param b
	 */
	public static void moveToActivity(Context ctx, Class<? extends Activity> targetActivity, Bundle b) {
		Intent i = new Intent(ctx, targetActivity);
		// A null Bundle starts the activity with no extras.
		if (b != null)
			i.putExtras(b);
		ctx.startActivity(i);
	}

	/**
	 * Shows an Informative Dialog Box
	 * 
	 * @param ctx
	 * @param title
	 * @param msg
	 */
	public static void showDialogBox(Context ctx, String title, String msg, Drawable icon) {

		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		ad.setTitle(title);
		// A null listener on the positive button just closes the dialog when it is pressed.
		ad.setPositiveButton("OK", null);
		// Without an icon the system alert icon is used; the overload below keeps the same rule.
		if (icon == null)
			ad.setIcon(android.R.drawable.ic_dialog_alert);
		else
			ad.setIcon(icon);
		ad.setMessage(msg);
		ad.show();
	}

	/**
	 * Show an Informative Dialog Box
	 * 
	 * @param ctx
	 * @param title
	 * @param msg
	 * @param okListener
	 * @param cancelListener
	 */
	public static void showDialogBox(Context ctx, String title, String msg, Drawable icon, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {

		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		ad.setTitle(title);
		// The positive button always shows, while the cancel button shows only when a cancel
		// listener is given.
		ad.setPositiveButton(android.R.string.ok, okListener);
		if (cancelListener != null) {
			ad.setNegativeButton(android.R.string.cancel, cancelListener);
		}
		if (icon == null)
			ad.setIcon(android.R.drawable.ic_dialog_alert);
		else
			ad.setIcon(icon);
		ad.setMessage(msg);
		ad.show();
	}

	/**
	 * Shows a Toast Message
	 * 
	 * @param ctx
	 * @param text
	 */
	public static void showToastMessage(Context ctx, String text) {
		Toast aToast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
		// Centered on screen; showToastBottomMessage differs only in this gravity.
		aToast.setGravity(Gravity.CENTER, 0, 0);
		aToast.show();
	}

	/**
	 * Shows a Toast Message
	 * 
	 * @param ctx
	 * @param text
	 */
	public static void showToastBottomMessage(Context ctx, String text) {
		Toast aToast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
		aToast.setGravity(Gravity.BOTTOM, 0, 0);
		aToast.show();
	}

	/**
	 * Load a text from a url through the post method
	 * 
	 * @param url
	 * @return A String representing the text
	 * @throws Exception
	 */
	public static String loadTextFromWeb(String url) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		HttpResponse response = client.execute(post);

		String html = null;
		// A 404 returns "Error: HttpStatusCode : 404" as the result, so only transport failures
		// throw and callers must check the prefix.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			html = "Error: HttpStatusCode : " + response.getStatusLine().getStatusCode();
		} else {
			// Reads the whole entity into a String, using the charset the response declares or the
			// library default.
			html = EntityUtils.toString(response.getEntity());
		}

		return html;
	}

	/**
	 * Load a text from a url through the get method
	 * 
	 * @param url
	 * @return A String representing the text
	 * @throws Exception
	 */
	public static String getResourceFromWeb(String url) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get);
		String html = null;
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			html = "Error: HttpStatusCode : " + response.getStatusLine().getStatusCode();
		} else {
			html = EntityUtils.toString(response.getEntity());
		}

		return html;
	}

	/**
	 * Load a text from a stream
	 * 
	 * @param in
	 * @return The stream content
	 */
	public static String loadTextFile(InputStream in) {

		BufferedReader reader = null;
		StringBuilder contents = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(in), 4096); // 4k
			// buffer
			String line;
			String ls = System.getProperty("line.separator");
			// Each line gets the platform separator appended, so line endings become the
			// platform's and any non-empty result ends with a separator.
			while ((line = reader.readLine()) != null) {
				contents.append(line);
				contents.append(ls);
			}
		} catch (IOException e) {
			// On a read error the text read so far is returned.
			Logger.error("Error reading file : %s", e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (Exception ignore) {
			}
		}
		return contents.toString();
	}

	/**
	 * Extract the MIUI build version from the Build Display version code.
	 * 
	 * @return a String representing the build version (YYYYMMdd)
	 */
	@SuppressWarnings("unused")
	private String getMIUIBuild() {
		String buildVersion = null;
		if (Build.HOST.equalsIgnoreCase("miui")) {
			String s = Build.DISPLAY.replace("MIUI", "").replace("-", "");
			if (s.startsWith(".")) {
				s = s.substring(1);
			}

			buildVersion = "00000000";
			try {
				StringBuilder sb = new StringBuilder();
				String[] t = s.replace('.', '-').split("-");
				for (int i = 0; i < 3; i++) {
					if (t[i].length() == 1) {
						sb.append("0").append(t[i]);
					} else {
						sb.append(t[i]);
					}
				}
				buildVersion = "201" + sb.toString().substring(1);
			} catch (Exception ignore) {
			}

		}
		return buildVersion;
	}

	/**
	 * Send a notification to the user
	 * 
	 * @param ctx
	 * @param title
	 * @param msg
	 */
	public static void sendNotification(Context ctx, int icon, String title, String msg, Class<?> nextActivity) {

		// The ticker joins title and message with a colon; tapping opens nextActivity, and
		// FLAG_AUTO_CANCEL removes the notification.
		Notification notification = new Notification(icon, title + ": " + msg, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Default sound and vibration
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// Android reads this as alternating wait and vibrate durations in milliseconds: wait 100,
		// buzz 100, wait 200, buzz 200.
		notification.vibrate = new long[] { 100, 100, 200, 200 };
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		// The LED is on for 300 ms and off for 2000 ms while the notification stays shown.
		notification.ledOffMS = 2000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		Intent intent = new Intent(ctx, nextActivity);
		// FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent with request code 0 before
		// making this one.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(ctx, title, msg, pIntent);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification from this method replace the previous one.
		nm.notify(1, notification);
	}

	/**
	 * Save the given text to the indicated file
	 * 
	 * @param fullPathName
	 * @param text
	 * @throws IOException
	 */
	public static void saveTextFile(String fullPathName, String text) throws IOException {
		File f = new File(fullPathName);
		// FileWriter without an append flag truncates an existing file; closing the BufferedWriter
		// flushes the text.
		FileWriter fstream = new FileWriter(f);
		BufferedWriter out = new BufferedWriter(fstream);
		out.write(text);
		out.close();
		fstream.close();
	}

	/**
	 * Load a text file from the assets
	 * 
	 * @param ctx
	 * @param fileName
	 */
	public static String loadTextFromAssets(Context ctx, String fileName) {
		InputStream in;
		String txt = null;
		try {
			in = ctx.getAssets().open(fileName);
			txt = Helper.loadTextFile(in);
			in.close();
		} catch (Exception e) {
			// Any failure, including a missing asset, leaves txt null.
			Logger.error("Error reading %s, from assets", fileName);
		}
		return txt;
	}

	public static Properties loadProperties(Context ctx) throws IOException {
		Properties props = new Properties();
		// Reads link.properties from the app's private files directory; a missing file throws
		// FileNotFoundException to the caller.
		InputStream in = new FileInputStream(new File(ctx.getFilesDir(), "link.properties"));
		props.load(in);
		in.close();
		return props;
	}

}
