/*
 * Tests downloading: from the detail screen through the Wi-Fi warning and the file choice to the
 * DownloadService intent, then the service writing files into the home folder and ending with a
 * notification that opens NotifyActivity. It also covers the size and md5 checks, stopping through
 * DownloadServiceController, and the reboot that NotifyActivity offers. Every test serves four
 * small files whose lengths match the sizes in romList: 5, 3, 2 and 2 bytes.
 */
package com.seldebex.miuirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.seldebex.miuirm.activity.MiuiDetailActivity;
import com.seldebex.miuirm.activity.NotifyActivity;
import com.seldebex.miuirm.service.DownloadService;
import com.seldebex.miuirm.service.DownloadServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DownloadTest extends AppTest {
	/**
	 * Fresh folder the downloads go into; a test must call setHome before the service runs.
	 */
	private File home;

	@Before
	public void serveFiles() throws Exception {
		home = tmp.newFolder("home");
		serve("files/rom.zip", "12345");
		serve("files/gapps.zip", "abc");
		serve("files/en.zip", "en");
		serve("files/it.zip", "it");
	}

	private void setHome() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("home", home.getPath()).commit();
	}

	/**
	 * The service keeps replacing its notification under NOTIFICATION_ID; the final one is the one
	 * whose content intent opens NotifyActivity, and that intent carries the result message and,
	 * on success, the reboot extra.
	 */
	private Intent finalNotificationIntent() throws Exception {
		waitFor(() -> {
			Notification n = shadowOf(notifications).getNotification(DownloadService.NOTIFICATION_ID);
			return n != null && NotifyActivity.class.getName().equals(
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		});
		return shadowOf(shadowOf(notifications).getNotification(DownloadService.NOTIFICATION_ID).contentIntent).getSavedIntent();
	}

	@Test
	public void theCheckedFilesAreDownloadedIntoHome() throws Exception {
		MiuiDetailActivity detail = openDetail(0);
		setHome();
		// The Wi-Fi radio is on, but the phone is not connected to it
		assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		detail.findViewById(R.id.miui_startDownload).performClick();

		// With no Wi-Fi connection the click warns first; accepting the warning goes on to the
		// choice of files.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.wifiMessage), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// One entry per link in this order: ROM, Google Apps, then each language pack with its tag
		// in upper case.
		assertEquals(Arrays.asList("MIUI Ver. 1.11.4", "GoogleApps", "LanguagePack  EN-US", "LanguagePack  IT-IT"),
				Arrays.asList(shadowOf(choice).getItems()).stream().map(Object::toString).toList());
		// Clicking toggles GoogleApps; the flags below show it ends unchecked, while the ROM and
		// the first language pack stay checked.
		shadowOf(choice).clickOnItem(1);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Each link's choice travels as a boolean extra downloadLink-N, where N is its position in
		// the list above.
		Intent start = shadowOf(detail).getNextStartedService();
		Bundle flags = start.getExtras();
		assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(flags.getBoolean("downloadLink-0"),
				flags.getBoolean("downloadLink-1"), flags.getBoolean("downloadLink-2"), flags.getBoolean("downloadLink-3")));
		// Robolectric only records the start, so the service is built from that intent by hand.
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

		Intent done = finalNotificationIntent();
		assertEquals(app.getString(R.string.download_ok), done.getStringExtra("msg"));
		// The reboot extra is set only after a good download; the size mismatch test below sees it
		// null.
		assertEquals("reboot", done.getStringExtra("reboot"));
		assertEquals("12345", new String(Files.readAllBytes(new File(home, "rom.zip").toPath())));
		assertEquals("en", new String(Files.readAllBytes(new File(home, "en.zip").toPath())));
		// Links left unchecked are never fetched.
		assertFalse(new File(home, "gapps.zip").exists());
		assertFalse(new File(home, "it.zip").exists());
	}

	@Test
	public void withWifiConnectedTheChoiceComesWithoutWarning() throws Exception {
		MiuiDetailActivity detail = openDetail(0);
		// Marks Wi-Fi as connected, so the click skips the warning and the latest dialog is the
		// choice itself, with all four links.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		detail.findViewById(R.id.miui_startDownload).performClick();

		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	/**
	 * Starts the service on one file labelled ROM and checked as downloadLink-0; when md5 is null,
	 * the md5 list is left out of the intent.
	 */
	private Intent download(String file, int size, String md5) throws Exception {
		setHome();
		Intent intent = new Intent(app, DownloadService.class);
		intent.putStringArrayListExtra(DownloadService.PARAM_urlList, new ArrayList<String>(Arrays.asList(HOST + "/files/" + file)));
		intent.putIntegerArrayListExtra(DownloadService.PARAM_sizeList, new ArrayList<Integer>(Arrays.asList(size)));
		intent.putStringArrayListExtra(DownloadService.PARAM_labelList, new ArrayList<String>(Arrays.asList("ROM")));
		if (md5 != null) {
			intent.putStringArrayListExtra(DownloadService.PARAM_md5List, new ArrayList<String>(Arrays.asList(md5)));
		}
		intent.putExtra("downloadLink-0", true);
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		return finalNotificationIntent();
	}

	@Test
	public void aSizeMismatchIsReported() throws Exception {
		// The served rom.zip has 5 bytes against the 7 declared, so the message combines the label
		// and reason through download_error_file, and no reboot is offered.
		Intent done = download("rom.zip", 7, null);
		assertEquals(String.format(app.getString(R.string.download_error_file), "ROM: File size mismatch"),
				done.getStringExtra("msg"));
		assertNull(done.getStringExtra("reboot"));
	}

	@Test
	public void aFileAlreadyThereIsKeptAndItsMd5Checked() throws Exception {
		// local.zip exists only in home and not on the server; its 5 bytes match the declared
		// size, so it is kept rather than fetched and the md5 check runs on it.
		Files.write(new File(home, "local.zip").toPath(), "local".getBytes());
		Intent done = download("local.zip", 5, "00000000000000000000000000000000");
		assertEquals(app.getString(R.string.md5Error1), done.getStringExtra("msg"));
		assertEquals("local", new String(Files.readAllBytes(new File(home, "local.zip").toPath())));
	}

	@Test
	public void theControllerStopsTheDownload() throws Exception {
		// Posted first so that the controller's OK can be seen to cancel it.
		notifications.notify(DownloadService.NOTIFICATION_ID, new Notification());
		DownloadServiceController controller = Robolectric.buildActivity(DownloadServiceController.class).setup().get();
		controller.findViewById(R.id.btnOk).performClick();

		// OK sets the static servicestopped flag, stops the service, cancels all notifications and
		// finishes the controller.
		assertTrue(DownloadService.servicestopped);
		assertEquals(DownloadService.class.getName(), shadowOf(controller).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(controller.isFinishing());

		// The stopped download leaves its progress notification, which opens the controller
		setHome();
		// servicestopped is still true from the OK click above, so this run, driven on the test
		// thread with its fields set by hand, ends at 0%.
		DownloadService.DownloadTask task = Robolectric.buildService(DownloadService.class).create().get().new DownloadTask();
		task.urlList = Arrays.asList(HOST + "/files/rom.zip");
		task.sizeList = Arrays.asList(5);
		task.labelsList = Arrays.asList("ROM");
		task.bundle = new Bundle();
		task.bundle.putBoolean("downloadLink-0", true);
		task.run();
		Notification progress = shadowOf(notifications).getNotification(DownloadService.NOTIFICATION_ID);
		assertEquals(DownloadServiceController.class.getName(),
				shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
		// contentView is a RemoteViews; applying it inflates the layout so the title can be read.
		View view = progress.contentView.apply(app, null);
		assertEquals("ROM (0% )", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
	}

	@Test
	public void cancelOnlyClosesTheController() {
		// The flag is static and outlives each test, so it is reset before checking that cancel
		// leaves it alone.
		DownloadService.servicestopped = false;
		DownloadServiceController controller = Robolectric.buildActivity(DownloadServiceController.class).setup().get();
		controller.findViewById(R.id.btnCancel).performClick();
		assertFalse(DownloadService.servicestopped);
		assertNull(shadowOf(controller).getNextStoppedService());
		assertTrue(controller.isFinishing());
	}

	@Test
	public void rebootRunsTheRootShell() throws Exception {
		// The root shell's commands end up in this file; it is deleted first so that only this
		// run's lines are read.
		File log = new File("target/su.log");
		log.delete();
		Intent intent = new Intent(app, NotifyActivity.class).putExtra("msg", "done").putExtra("reboot", "reboot");
		Robolectric.buildActivity(NotifyActivity.class, intent).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("done", shadowOf(dialog).getMessage().toString());
		// With the reboot extra set, the negative button is the one that reboots.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("reboot recovery", "exit"), Files.readAllLines(log.toPath()));
	}
}
