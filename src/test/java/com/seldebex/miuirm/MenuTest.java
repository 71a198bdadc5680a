/*
 * Tests the items of Main's options menu: About; Preferences with its check of the home folder;
 * the support e-mail behind a disclaimer, offered only when the link file names the device; and
 * Exit.
 */
package com.seldebex.miuirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.TextView;

import com.seldebex.miuirm.activity.Main;
import com.seldebex.miuirm.activity.MiuiAboutActivity;
import com.seldebex.miuirm.activity.MiuiPrefenrecesActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

public class MenuTest extends AppTest {

	@Test
	public void aboutShowsTheNameAndVersion() {
		Main main = startMain();
		assertTrue(select(main, Main.MENU_ITEM_About));

		MiuiAboutActivity about = follow(main, MiuiAboutActivity.class);
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		// The version line comes from the test build's package info: versionName 1.0, versionCode
		// 1.
		assertEquals("MIUI Rom Downloader\nVersion 1.0 - build 1", text);
	}

	/**
	 * Opens the first preference, which is home, types path into its dialog and presses OK; it
	 * returns the stored text, which stays as before when the path is refused.
	 */
	private static String setHome(MiuiPrefenrecesActivity prefs, EditTextPreference home, String path) {
		prefs.getListView().performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		home.getEditText().setText(path);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return home.getText();
	}

	@Test
	public void preferencesAcceptOnlyAWritableFolder() throws Exception {
		Main main = startMain();
		assertTrue(select(main, Main.MENU_ITEM_Preferences));
		MiuiPrefenrecesActivity prefs = follow(main, MiuiPrefenrecesActivity.class);
		EditTextPreference home = (EditTextPreference) prefs.findPreference("home");
		// The stored value after opening the screen is the default interval, 1440.
		assertEquals("1440", prefs.findPreference("serviceInterval").getSharedPreferences()
				.getString("serviceInterval", null));
		String folder = tmp.newFolder("roms").getPath();

		assertEquals(folder, setHome(prefs, home, folder));
		File plainFile = tmp.newFile("rom.zip");
		// A plain file is refused: home keeps the folder and an alert shows pref_err_notFolder.
		assertEquals(folder, setHome(prefs, home, plainFile.getPath()));
		assertEquals(prefs.getString(R.string.pref_err_notFolder),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sendMessageMailsTheSupportAddressAfterTheDisclaimer() throws Exception {
		// The link file maps robodev to its list and carries the support address under the key
		// seldebex-emailSupport.
		serve("links/link.properties", "robodev=" + HOST + "/xml/robodev.xml\nseldebex-emailSupport=help@downloads.example\n");
		ShadowBuild.setDevice("robodev");
		Main main = startMain();
		// Main fetches the link file in the background; the menu is checked only once the file is
		// on disk.
		waitFor(() -> new File(main.getFilesDir(), "link.properties").length() > 0);

		assertTrue(select(main, Main.MENU_ITEM_Email));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.main_mailDisclaimer), shadowOf(dialog).getMessage().toString());
		// Declining the disclaimer starts no mail.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());

		assertTrue(select(main, Main.MENU_ITEM_Email));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("help@downloads.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body is passed as the assert message, so a failure shows what was sent.
		assertTrue(body, body.contains("Version 1.0 - build 1") && body.contains("Device Name: robodev")
				&& body.contains(main.getString(R.string.defaultMessageBody)));
	}

	@Test
	public void sendMessageNeedsTheDeviceInTheLinks() throws Exception {
		Main main = startMain();
		waitFor(() -> new File(main.getFilesDir(), "link.properties").length() > 0);
		// Here the device has no entry in the link file, so the e-mail item is missing and select
		// gives false.
		assertFalse(select(main, Main.MENU_ITEM_Email));
	}

	@Test
	public void exitFinishesMain() {
		Main main = startMain();
		assertTrue(select(main, Main.MENU_ITEM_Exit));
		assertTrue(main.isFinishing());
	}
}
