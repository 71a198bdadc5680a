/*
 * Looks up the download link for the running device in a Properties map and fetches the text at
 * that link on a background thread. The text is kept for getXML and sent with the completion
 * message. The caller stores the Properties under "linkProperties" with addTaskParameter before
 * execute. With a Handler, a spinner is shown and outcomes go back as Bundle messages with
 * "msgCode" and "msgValue": no network, no link for the device, an error, or HANDLE_TERMINATED
 * carrying the text.
 */
package com.seldebex.miuirm.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seldebex.miuirm.Const;
import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DownloadXMLAsyncTask extends AsyncTask<Void, String, Boolean> {

	public static final int HANDLE_ERROR_CODE = 100;
	public static final int HANDLE_TERMINATED = 200;

	private ProgressDialog progressDialog = null;
	private String errorMessage = null;
	private Map<String, Object> taskParameter = new HashMap<String, Object>();
	private Handler myHandler = null;

	private Context context;
	private String xml = null;

	public DownloadXMLAsyncTask(Context context, Handler handler) {
		this.context = context;
		myHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (myHandler != null) {
			Logger.debug("DowloadRomAsyncTask - Starting onPreExecute - Creating a progressDialog");
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setIcon(R.drawable.icon);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage(getString(R.string.downloadingXML));
			this.progressDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean done = true;

		try {
			// A null active network makes this throw, which is reported as no network available.
			done = cm.getActiveNetworkInfo().isConnected();
		} catch (Exception e) {
			// no active network
			handleMessageCode(Const.HANDLE_CODE_NoNetworkAvailable, null);
			done = false;
		}

		if (!done)
			return false;

		if (isCancelled())
			return false;

		try {

			String product = Build.DEVICE.trim();
			Logger.debug("Pruduct name: %s", product);

			Properties linkProps = (Properties) this.getTaskParameter("linkProperties");
			// The key is Build.DEVICE trimmed, tried as is and then lower-cased, so a device named
			// ABC matches a key ABC or abc but not Abc.
			String link = linkProps.getProperty(product);
			if (link == null) {
				link = linkProps.getProperty(product.toLowerCase());
			}
			
			if (link == null) {
				Logger.error("Unable to found link for deviceName: %s", product);
				// no link known for this device
				handleMessageCode(Const.HANDLE_CODE_DeviceNotAvailable, product);
				return false;
			}

			// loadTextFromWeb posts to the link, and a non-200 status comes back as text starting
			// with "Error" rather than as an exception.
			xml = Helper.loadTextFromWeb(link);
			if (xml.startsWith("Error")) { // non-200 response from loadTextFromWeb
				// The task still returns true here, so a 404 leads to HANDLE_TERMINATED with a
				// null value and getXML returning null.
				xml = null;
			}

		} catch (Exception e) {
			handleMessageCode(HANDLE_ERROR_CODE, e.getMessage());
			return false;
		}

		return done;
	}

	/**
	 * Null until doInBackground gets a 200 response, and also null after any failure.
	 */
	public String getXML() {
		return xml;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (myHandler != null) {
			this.progressDialog.cancel();
			if (result) {
				handleMessageCode(HANDLE_TERMINATED, xml);
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		Logger.debug(values[0]);
		if (myHandler != null) {
			this.progressDialog.setMessage(values[0]);
		}
	}

	private final String getString(int resourceId) {
		return context.getString(resourceId);
	}

	private void handleMessageCode(int code, String value) {
		if (myHandler != null) {
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("msgCode", code);
			b.putString("msgValue", value);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public void addTaskParameter(String key, Object val) {
		taskParameter.put(key, val);
	}

	public Object getTaskParameter(String key) {
		return taskParameter.get(key);
	}
}
