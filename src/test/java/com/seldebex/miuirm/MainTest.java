/*
 * Tests Main's start: the cached ROM list fills the list with one entry per ROM, a home preference
 * is stored and the link file is written; a cache that won't parse leaves the list empty and shows
 * an error toast.
 */
package com.seldebex.miuirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.seldebex.miuirm.activity.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest {

	@Test
	public void firstStartListsTheCachedRoms() throws Exception {
		cacheList(romList("1.11.4"));
		Main main = startMain();

		ListAdapter adapter = main.getListView().getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("MIUI Ver. 1.11.4", ((TextView) adapter.getView(0, null, main.getListView())).getText().toString());
		assertEquals("MIUI Ver. 1.9.30", ((TextView) adapter.getView(1, null, main.getListView())).getText().toString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("home"));
		// The server has no link file: the copy in the assets is written
		File link = new File(app.getFilesDir(), "link.properties");
		// The link file is written off the main thread, so its content is awaited.
		waitFor(() -> link.length() > 0);
		assertTrue(new String(Files.readAllBytes(link.toPath())).contains("passion=" + HOST));
	}

	@Test
	public void anUnparseableListLeavesTheListEmpty() throws Exception {
		// XML cut off mid-element, so parsing fails.
		cacheList("<miuis><miui");
		Main main = startMain();

		assertEquals(0, main.getListView().getAdapter().getCount());
		assertEquals(main.getString(R.string.errorParsingXML), ShadowToast.getTextOfLatestToast());
	}
}
