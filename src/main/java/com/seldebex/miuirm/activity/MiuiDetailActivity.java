/*
 * Shows one MIUI ROM entry, passed in as the serializable "miuiBean" intent extra, and sends the
 * user on to its screenshots, changelog or download. onCreate reads the bean, sets the title and
 * starts fetching each screenshot link in the background, and onResume fills the subtitle. The
 * download path checks Wi-Fi, then builds a multi-choice dialog of the ROM, optional Google Apps
 * and language packs. The checked states are kept in a Bundle that the OK button hands to
 * DownloadService. The options menu opens the screenshot viewer or the about screen.
 */
package com.seldebex.miuirm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.R;
import com.seldebex.miuirm.bean.MiuiBean;
import com.seldebex.miuirm.bean.MiuiLanguagePack;
import com.seldebex.miuirm.service.DownloadService;
import com.seldebex.miuirm.util.DownloadRomAsyncTask;
import com.seldebex.miuirm.util.DrawableManager;
import com.seldebex.miuirm.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

public class MiuiDetailActivity extends Activity {

	/**
	 * Ids for the two options-menu items; onCreateOptionsMenu adds items with them and
	 * onOptionsItemSelected matches against them.
	 */
	public static int MENU_ITEM_About = 457;
	public static int MENU_ITEM_Screenshot = 458;

	TextView subTitleTV;

	/**
	 * Set from the intent in onCreate and passed on unchanged to the screenshot and changelog
	 * screens and to the download task.
	 */
	MiuiBean miuiBean = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the "miuiBean" extra; every other method here reads from the bean it holds.
		miuiBean = (MiuiBean) getIntent().getExtras().getSerializable(
				"miuiBean");

		setContentView(R.layout.miui_detail);

		String title = miuiBean.getTitle();
		setTitle(title);

		subTitleTV = (TextView) findViewById(R.id.miui_subtitle);

		// start prefetching images
		DrawableManager dManager = new DrawableManager(this);
		for (String link : miuiBean.getImageList()) {
			dManager.fetchDrawableOnThread(link);
		}

		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set in onResume rather than onCreate, so the subtitle is refreshed each time the screen
		// comes back to the foreground.
		subTitleTV.setText(miuiBean.getSubTitle());
	}

	public void btnStartScreenshotsPressed(View v) {
		Bundle b = new Bundle();
		b.putSerializable("miuiBean", miuiBean);
		Helper.moveToActivity(this, MiuiScreenshotPreviewActivity.class, b);
	}

	public void btnStartChangeLogPressed(View v) {
		String link = miuiBean.getChangeLogLink();
		// A null link means there is no changelog, so the user gets a toast and stays on this
		// screen.
		if (link == null) {
			Helper.showToastMessage(this,
					getString(R.string.changeLogNotAvailable));
		} else {
			Logger.debug("opening MIUI Changelogs: %s", miuiBean.toString());
			Bundle b = new Bundle();
			b.putSerializable("miuiBean", miuiBean);
			Helper.moveToActivity(this, MiuiChangelogActivity.class, b);
		}
	}

	/**
	 * Without a Wi-Fi connection the user must confirm before the download starts. With one it starts
	 * directly.
	 */
	public void btnStartDowloadPressed(View v) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network's state is read, so mobile data and no network at all both count
		// as not on Wi-Fi and lead to the confirmation dialog.
		boolean isWifiConnected = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

		if (!isWifiConnected) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(getString(R.string.warning));
			ad.setMessage(getString(R.string.wifiMessage));
			ad.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startDownload();
						}
					});
			// A null listener makes "No" just close the dialog, so nothing is downloaded.
			ad.setNegativeButton(android.R.string.no, null);
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			ad.show();
		} else {
			startDownload();
		}
	}

	public void startDownload() {
		// The local reference is never used; the Handler passed in receives the task's status
		// messages and shows an error or success dialog.
		@SuppressWarnings("unused")
		DownloadRomAsyncTask downloader = new DownloadRomAsyncTask(this,
				new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						// HANDLE_ERROR_CODE reports a failure with its text appended, and
						// HANDLE_TERMINATED reports success. Any other code is only logged.
						int msgCode = msg.getData().getInt("msgCode");
						String msgValue = msg.getData().getString("msgValue");
						Logger.debug("Handling message " + msgCode + "-"
								+ (msgValue == null ? "" : msgValue));

						if (msgCode == DownloadRomAsyncTask.HANDLE_ERROR_CODE) {
							Helper.showDialogBox(MiuiDetailActivity.this,
									getString(R.string.error),
									getString(R.string.download_error) + msgValue,
									null);
						}

						if (msgCode == DownloadRomAsyncTask.HANDLE_TERMINATED) {
							Helper.showDialogBox(MiuiDetailActivity.this,
									getString(R.string.info),
									getString(R.string.download_ok), null);
						}

						// Hands the message on to the default dispatch so normal Handler
						// processing still runs after the dialogs.
						super.dispatchMessage(msg);
					}
				}, miuiBean);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getString(R.string.download_title));

		// Parallel lists where index i in each describes the same item, in the order ROM, then
		// Google Apps, then language packs.
		ArrayList<String> labelsList = new ArrayList<String>();
		ArrayList<Boolean> flagsList = new ArrayList<Boolean>();
		ArrayList<String> urlList = new ArrayList<String>();
		ArrayList<Integer> sizeList = new ArrayList<Integer>();

		labelsList.add(miuiBean.getTitle());
		// The ROM itself starts checked.
		flagsList.add(true);
		urlList.add(miuiBean.getRomLink());
		sizeList.add(miuiBean.getRomSize());

		// Google Apps is offered only when its size is positive, so a size of 0 leaves it out of
		// the list.
		if (miuiBean.getGoogleAppsSize() > 0) {
			labelsList.add("GoogleApps");
			flagsList.add(true);
			urlList.add(miuiBean.getGoogleAppsLink());
			sizeList.add(miuiBean.getGoogleAppsSize());
		}

		// language packs matching the device locale are preselected
		String currentLang = Locale.getDefault().toString();
		// Locale.toString gives a form like "en_US", which becomes "en-US"; a pack whose language
		// is "en-us" then matches ignoring case and starts checked, while a pack "en" does not.
		currentLang = currentLang.replace('_', '-');
		for (MiuiLanguagePack lanPack : miuiBean.getLanguagePacks()) {
			String language = lanPack.getLanguage().toUpperCase();
			labelsList.add("LanguagePack  " + language);
			flagsList.add(currentLang.equalsIgnoreCase(language));
			urlList.add(lanPack.getUrl());
			sizeList.add(lanPack.getSize());
		}

		String[] labels = new String[labelsList.size()];
		// The dialog API takes plain arrays, so the lists are copied into them below.
		boolean[] val = new boolean[labelsList.size()];
		final Bundle b = new Bundle();
		b.putIntegerArrayList("sizeList", sizeList);
		b.putStringArrayList("urlList", urlList);
		b.putStringArrayList("labelList", labelsList);

		for (int i = 0; i < labels.length; i++) {
			labels[i] = labelsList.get(i);
			val[i] = flagsList.get(i);
			// Each item's starting state is also stored as "downloadLink-<index>", e.g.
			// "downloadLink-0" for the ROM, so the Bundle has a flag for every item even if the
			// user taps none.
			b.putBoolean("downloadLink-" + i, val[i]);
		}

		ad.setMultiChoiceItems(labels, val,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Taps update the same Bundle the OK button sends, so the service gets the
						// latest checked state for each index.
						b.putBoolean("downloadLink-" + which, isChecked);
					}
				});

		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent downloadService = new Intent(MiuiDetailActivity.this,
						DownloadService.class);
				// The service gets the size, URL and label lists plus the flags; it starts only on
				// OK, and Cancel discards the selection.
				downloadService.putExtras(b);
				startService(downloadService);
			}
		});

		ad.setNegativeButton(android.R.string.cancel, null);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps repeated calls from adding the same items twice.
		menu.clear();
		int order = 1;
		menu.add(100, MENU_ITEM_Screenshot, order++,
				R.string.main_mi_screenshots).setIcon(
				android.R.drawable.ic_menu_gallery);
		menu.add(100, MENU_ITEM_About, order++, R.string.main_mi_about)
				.setIcon(R.drawable.ic_menu_nexus);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Process the user action selection
		boolean handled = true;

		if (item.getItemId() == MENU_ITEM_Screenshot) {
			// Any exception while opening the viewer is caught and ignored, so the item then does
			// nothing.
			try {
				Bundle b = new Bundle();
				b.putSerializable("miuiBean", miuiBean);
				Helper.moveToActivity(this, MiuiScreenshotPreviewActivity.class,
						b);
			} catch (Exception e) {
			}
		} else if (item.getItemId() == MENU_ITEM_About) {
			Helper.moveToActivity(this, MiuiAboutActivity.class, null);
		} else {
			// Ids other than the two above go to the superclass, and its result becomes the return
			// value.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
}
