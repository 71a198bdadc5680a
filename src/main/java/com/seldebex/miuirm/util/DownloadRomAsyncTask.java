/*
 * Downloads a list of files, one after another on a background thread, into the folder named by
 * the home preference. It skips any file whose local copy already has the expected size. Before
 * execute, the caller fills the parameter map through addTaskParameter with parallel lists under
 * "urlList", "sizeList" and "labelsList", plus a Boolean "downloadLink-i" for each index i. When a
 * Handler is given, a horizontal progress dialog tracks the bytes of the current file, and
 * outcomes go back as messages whose Bundle holds "msgCode" and "msgValue". With no Handler the
 * task runs without any UI.
 */
package com.seldebex.miuirm.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.seldebex.miuirm.Const;
import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.PreferencesConst;
import com.seldebex.miuirm.R;
import com.seldebex.miuirm.bean.MiuiBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadRomAsyncTask extends AsyncTask<Void, String, Boolean> {

	public static final int HANDLE_ERROR_CODE = 100;
	public static final int HANDLE_TERMINATED = 200;
	
	private static final int BUFFER_SIZE = 153600;

	/**
	 * Created only in onPreExecute when myHandler is non-null, so every later use of the dialog
	 * sits behind the same check.
	 */
	private ProgressDialog progressDialog = null;
	private String errorMessage = null;
	private Map<String, Object> taskParameter = new HashMap<String, Object>();
	private Handler myHandler = null;
	private MiuiBean miuiBean = null;

	private Context context;

	public DownloadRomAsyncTask(Context context, Handler handler, MiuiBean miuiBean) {
		this.context = context;
		myHandler = handler;
		this.miuiBean = miuiBean;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (myHandler != null) {
			Logger.debug("DowloadRomAsyncTask - Starting onPreExecute - Creating a progressDialog");
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setIndeterminate(false);
			this.progressDialog.setIcon(R.drawable.icon);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setMessage(getString(R.string.downloading) + " ...");
			this.progressDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// A null active network makes the call below throw; the catch turns that into the
		// no-network message and a false result.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean done = true;

		try {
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

		List<String> urlList = (List<String>) this.getTaskParameter("urlList");
		List<Integer> sizeList = (List<Integer>) this.getTaskParameter("sizeList");
		List<String> labelsList = (List<String>) this.getTaskParameter("labelsList");
		String url, label;
		int size;

		try {
			// All three lists are read at index i, so sizeList and labelsList must be at least as
			// long as urlList. A shorter list, or a missing "downloadLink-i" entry unboxed at the
			// if, throws here and is reported as HANDLE_ERROR_CODE with the exception message.
			for (int i = 0; i < urlList.size(); i++) {
				size = sizeList.get(i);
				url = urlList.get(i);
				label = labelsList.get(i);

				Boolean downloadLink = (Boolean) this.getTaskParameter("downloadLink-" + i);
				if (downloadLink) {
					Logger.debug("Downloading " + label + " - " + url);
					downloadURL(url, size, label);
				}

				// downloadURL returns normally when cancelled, so this check is what turns a
				// cancel into a false result before the next file starts.
				if (isCancelled())
					return false;
			}

		} catch (Exception e) {
			handleMessageCode(HANDLE_ERROR_CODE, e.getMessage());
			return false;
		}

		return done;
	}

	private void downloadURL(String url, int lengthOfFile, String label) throws Exception {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
		String sdPath = sp.getString(PreferencesConst.PREF_home, "");
		// The substring keeps the slash, so a home of /sdcard/miui and a URL ending in
		// /dir/rom.zip give /sdcard/miui/rom.zip; a URL with no slash makes substring(-1) throw.
		String destFileName = sdPath + url.substring(url.lastIndexOf("/"));

		File existingFile = new File(destFileName);
		// A file is fetched only when it is absent or its size differs, so a partial file left by
		// a cancel below is written over on the next run.
		if (!existingFile.exists() || existingFile.length() != lengthOfFile) {

			if (myHandler != null)
				progressDialog.setMax(lengthOfFile);
			publishProgress(getString(R.string.downloading) + " " + label + "...");
			FileOutputStream fos = new FileOutputStream(destFileName);
			URL theURL = new URL(url);

			theURL.openConnection();
			InputStream is = theURL.openStream();

			byte[] buf = new byte[BUFFER_SIZE];
			int size = 0;
			int total = 0;

			// total is the running byte count shown against the maximum set from the expected
			// size; the loop ends when read returns -1 or 0.
			while ((size = is.read(buf)) > 0) {
				fos.write(buf, 0, size);

				if (isCancelled()) {
					fos.close();
					is.close();
					return;
				}

				total += size;
				if (myHandler != null)
					progressDialog.setProgress(total);
			}
			
			Logger.debug("Saved " + destFileName + " with " + total + " bytes");

			fos.close();
			is.close();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// AsyncTask calls this only when the task was not cancelled; HANDLE_TERMINATED is sent
		// only on success, with a null value.
		if (myHandler != null) {
			this.progressDialog.cancel();
			if (result) {
				handleMessageCode(HANDLE_TERMINATED, null);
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
