/*
 * Tests the background version check. The boot receiver starts MiuiCheckService only when the
 * service preference is on. The service notifies when the version served for the device is missing
 * from the cached ROM list, and it checks at most once per chosen interval. Every test serves
 * 1.12.2 as the version for device passion.
 */
package com.seldebex.miuirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.seldebex.miuirm.activity.Main;
import com.seldebex.miuirm.service.MiuiCheckService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

public class CheckServiceTest extends AppTest {
	@Before
	public void serveVersion() throws Exception {
		// The device name selects the served entry, which here holds the single version 1.12.2
		// that the notification tests expect.
		ShadowBuild.setDevice("passion");
		serve("xml/passion.xml", "<devices><device name=\"passion\">1.12.2</device></devices>");
	}

	/**
	 * Commits the preference, broadcasts boot completion and drains the looper so the receiver
	 * runs, then returns the service intent it recorded, or null if none.
	 */
	private Intent bootWithService(boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service", on).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheCheckOnlyWhenItIsOn() {
		assertNull(bootWithService(false));
		assertEquals(MiuiCheckService.class.getName(), bootWithService(true).getComponent().getClassName());
	}

	@Test
	public void aNewVersionIsNotified() throws Exception {
		ServiceController<MiuiCheckService> service = Robolectric.buildService(MiuiCheckService.class, bootWithService(true));
		service.create().startCommand(0, 1);

		// The check finishes on another thread, so the notification is awaited rather than counted
		// at once.
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name) + ": "
				+ String.format(app.getString(R.string.service_foundNewVersion), "1.12.2"), notification.tickerText.toString());
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		service.destroy();
	}

	@Test
	public void onlyAVersionMissingFromTheListIsNotified() throws Exception {
		MiuiCheckService service = Robolectric.buildService(MiuiCheckService.class).create().get();
		cacheList(romList("1.12.2"));
		// Calling doTaskInBackground directly runs the check on the test thread, so the count can
		// be read right away.
		service.doTaskInBackground();
		assertEquals(0, shadowOf(notifications).size());

		// The list now holds only 1.12.1 and 1.9.30, so the served 1.12.2 is missing and one
		// notification follows; with 1.12.2 cached above there was none.
		cacheList(romList("1.12.1"));
		service.doTaskInBackground();
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void theCheckWaitsForTheChosenInterval() throws Exception {
		// The interval is 60; the third run below needs lastUpdateMillis 61 minutes back, one more
		// than the 60, before it checks again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service", true).putString("serviceInterval", "60").commit();
		MiuiCheckService service = Robolectric.buildService(MiuiCheckService.class).create().get();
		service.new UpdateTask(service).run();
		assertEquals(1, shadowOf(notifications).size());

		notifications.cancelAll();
		// The first run stored its time, so a second run right after it notifies nothing.
		service.new UpdateTask(service).run();
		assertEquals(0, shadowOf(notifications).size());

		service.getSharedPreferences("miui", 0).edit().putLong("lastUpdateMillis", System.currentTimeMillis() - 61 * 60 * 1000).commit();
		service.new UpdateTask(service).run();
		assertEquals(1, shadowOf(notifications).size());
	}
}
