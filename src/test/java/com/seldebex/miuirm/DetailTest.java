/*
 * Tests the ROM detail screen reached from Main's list: its title and subtitle, the background
 * fetch of its two images into the app's files, its menu, the changelog link with and without a
 * page, and the screenshot viewer stepped by buttons and by horizontal swipes.
 */
package com.seldebex.miuirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldebex.miuirm.activity.MiuiAboutActivity;
import com.seldebex.miuirm.activity.MiuiChangelogActivity;
import com.seldebex.miuirm.activity.MiuiDetailActivity;
import com.seldebex.miuirm.activity.MiuiScreenshotPreviewActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends AppTest {

	@Test
	public void detailShowsTheRomAndPrefetchesItsImages() throws Exception {
		MiuiDetailActivity detail = openDetail(0);

		assertEquals("MIUI Ver. 1.11.4", detail.getTitle().toString());
		assertEquals("Gingerbread", ((TextView) detail.findViewById(R.id.miui_subtitle)).getText().toString());
		// Waiting for equal lengths shows that each image fetch has finished, not just begun; the
		// files take their names from the links.
		waitFor(() -> detail.getFileStreamPath("one.png").length() == new File(site, "img/one.png").length()
				&& detail.getFileStreamPath("two.png").length() == new File(site, "img/two.png").length());
		RoboMenu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());
		detail.onOptionsItemSelected(menu.findItem(MiuiDetailActivity.MENU_ITEM_About));
		follow(detail, MiuiAboutActivity.class);
	}

	@Test
	public void changelogLoadsTheRomsPage() throws Exception {
		MiuiDetailActivity detail = openDetail(0);
		detail.findViewById(R.id.miui_changeLog).performClick();

		MiuiChangelogActivity changelog = follow(detail, MiuiChangelogActivity.class);
		WebView web = (WebView) changelog.findViewById(R.id.changelogwebview);
		assertEquals(HOST + "/changelog.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aRomWithoutChangelogOpensNothing() throws Exception {
		// Position 1 is the second ROM of romList, which has only a ROM link and so no changelog.
		MiuiDetailActivity detail = openDetail(1);
		detail.findViewById(R.id.miui_changeLog).performClick();

		assertEquals(detail.getString(R.string.changeLogNotAvailable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/**
	 * Builds one stroke of nine points running from x=from to x=to, with y rising from 200 to 208
	 * and time from 0 to 200 ms; swipe(380, 40) steps x by -42.5: 380, 337.5, ..., 40.
	 */
	static Gesture swipe(float from, float to) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i <= 8; i++) {
			points.add(new GesturePoint(from + (to - from) * i / 8, 200 + i, i * 25));
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		return gesture;
	}

	/**
	 * Checks that an image is shown and which of the prev and next buttons are enabled.
	 */
	void assertShows(MiuiScreenshotPreviewActivity shots, boolean prev, boolean next) {
		assertNotNull(((ImageView) shots.findViewById(R.id.preview)).getDrawable());
		assertEquals(prev, shots.findViewById(R.id.miui_prev).isEnabled());
		assertEquals(next, shots.findViewById(R.id.miui_next).isEnabled());
	}

	@Test
	public void screenshotsStepByButtonAndBySwipe() throws Exception {
		MiuiDetailActivity detail = openDetail(0);
		detail.findViewById(R.id.miui_screenshot).performClick();
		MiuiScreenshotPreviewActivity shots = follow(detail, MiuiScreenshotPreviewActivity.class);

		// The ROM has two images, so the first shows with prev off and next on, and the second
		// shows the opposite.
		assertShows(shots, false, true);
		shots.findViewById(R.id.miui_next).performClick();
		assertShows(shots, true, false);
		shots.findViewById(R.id.miui_prev).performClick();
		assertShows(shots, false, true);
		// A right-to-left swipe moves forward like next and a left-to-right one moves back like
		// prev.
		shots.onGesturePerformed(null, swipe(380, 40));
		assertShows(shots, true, false);
		shots.onGesturePerformed(null, swipe(40, 380));
		assertShows(shots, false, true);
	}
}
