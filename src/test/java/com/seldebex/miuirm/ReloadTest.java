/*
 * Tests reloading the ROM list from the menu: Main looks the device up in the served link file,
 * fetches that device's list, shows it and caches it in miui.xml. An unknown device gets a
 * not-supported alert, and a failed fetch leaves both the list and the cache as they were.
 */
package com.seldebex.miuirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.seldebex.miuirm.activity.Main;
import com.seldebex.miuirm.bean.MiuiBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

public class ReloadTest extends AppTest {
	private File cached;

	@Before
	public void serveLinks() throws Exception {
		// robodev points at a list that a test may serve; other points at a file never served,
		// which the server answers with 404.
		serve("links/link.properties", "robodev=" + HOST + "/xml/robodev.xml\nother=" + HOST + "/xml/missing.xml\n");
		cached = new File(app.getFilesDir(), "miui.xml");
	}

	/**
	 * Sets the device name, starts Main, picks Reload and waits until the task's progress dialog
	 * closes.
	 */
	private Main reloadOn(String device) throws Exception {
		ShadowBuild.setDevice(device);
		Main main = startMain();
		assertTrue(select(main, Main.MENU_ITEM_ReloadMIUI));
		// The task's progress dialog closes when the task ends
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		return main;
	}

	@Test
	public void reloadListsTheRomsOfTheServer() throws Exception {
		serve("xml/robodev.xml", romList("1.11.4"));
		// The device is given as RoboDev while the link key is robodev, so the lookup succeeds
		// regardless of case.
		Main main = reloadOn("RoboDev");

		assertEquals(2, main.getListView().getAdapter().getCount());
		// The cache holds the served text unchanged.
		assertEquals(romList("1.11.4"), new String(Files.readAllBytes(cached.toPath())));
		MiuiBean rom = (MiuiBean) main.getListView().getAdapter().getItem(0);
		assertEquals(HOST + "/files/rom.zip", rom.getRomLink());
		assertEquals(HOST + "/files/gapps.zip", rom.getGoogleAppsLink());
		// Sizes come from the size attributes: 3 for Google Apps.
		assertEquals(3, rom.getGoogleAppsSize());
		assertEquals("it-IT", rom.getLanguagePacks().get(1).getLanguage());
		assertEquals(HOST + "/changelog.html", rom.getChangeLogLink());
		assertEquals(Arrays.asList(HOST + "/img/one.png", HOST + "/img/two.png"), rom.getImageList());
	}

	@Test
	public void aDeviceWithoutLinkIsNotSupported() throws Exception {
		Main main = reloadOn("nodevice");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The alert names the device exactly as set.
		assertEquals(String.format(main.getString(R.string.deviceNotSupported), "nodevice"),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aServerErrorLeavesTheListAlone() throws Exception {
		Main main = reloadOn("other");

		assertEquals(0, main.getListView().getAdapter().getCount());
		// No cache existed before, and the failed fetch writes none.
		assertFalse(cached.exists());
	}
}
