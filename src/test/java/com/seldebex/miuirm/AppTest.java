/*
 * Base for the app's Robolectric tests. Before each test it takes the running Application and its
 * NotificationManager, makes a fresh folder and starts DownloadServer on it, and it stops the
 * server after each test. Subclasses put files on that server with serve, cache a ROM list with
 * cacheList, and then drive activities through startMain, openDetail, follow and select. Work done
 * on other threads is awaited with waitFor, which polls a condition and drains the main looper in
 * between so that posted callbacks run.
 */
package com.seldebex.miuirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.seldebex.miuirm.activity.Main;
import com.seldebex.miuirm.activity.MiuiDetailActivity;
import com.sun.net.httpserver.HttpServer;

import example.downloads.DownloadServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Starts the stand-in download server on a folder of each test's own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Base of every link the tests write; requests to it are answered by the server that
	 * startServer opens on site.
	 */
	protected static final String HOST = "http://downloads.example";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Application app;
	/**
	 * Root folder the server answers from: a request path maps to a file under it, so
	 * serve("files/rom.zip", ...) answers HOST + "/files/rom.zip".
	 */
	protected File site;
	protected NotificationManager notifications;
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		site = tmp.newFolder("site");
		server = DownloadServer.start(site);
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server at once, without waiting for exchanges in progress, so
		// the next test's startServer can bind the port again.
		server.stop(0);
	}

	/**
	 * Writes text under site, making any missing parent folders, and returns the file; a file
	 * already at that path is overwritten.
	 */
	protected File serve(String path, String text) throws Exception {
		File file = new File(site, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** A ROM list: the first ROM with every link, the second with its ROM alone. */
	protected static String romList(String version) {
		// The first ROM takes the given version; the second is always 1.9.30 with a ROM link of
		// size 4. Lists built from this string therefore always have two entries.
		return "<miuis><miui version=\"" + version + "\" subTitle=\"Gingerbread\">"
				+ "<romLink size=\"5\">" + HOST + "/files/rom.zip</romLink>"
				+ "<googleAppsLink size=\"3\">" + HOST + "/files/gapps.zip</googleAppsLink>"
				+ "<pack language=\"en-US\" size=\"2\">" + HOST + "/files/en.zip</pack>"
				+ "<pack language=\"it-IT\" size=\"2\">" + HOST + "/files/it.zip</pack>"
				+ "<changeLog>" + HOST + "/changelog.html</changeLog>"
				+ "<image1Link>" + HOST + "/img/one.png</image1Link>"
				+ "<image2Link>" + HOST + "/img/two.png</image2Link></miui>"
				+ "<miui version=\"1.9.30\" subTitle=\"Froyo\"><romLink size=\"4\">" + HOST
				+ "/files/old.zip</romLink></miui></miuis>";
	}

	/** Writes the ROM list that Main keeps in the files dir. */
	protected void cacheList(String xml) throws Exception {
		// The name miui.xml must match the file Main reads at start; ReloadTest reads the same
		// file back after a reload.
		Files.write(new File(app.getFilesDir(), "miui.xml").toPath(), xml.getBytes());
	}

	protected Main startMain() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent is the one the manifest declares for the package; setup runs the
		// activity through create, start, resume and visible, so the list is filled before this
		// returns.
		return Robolectric.buildActivity(Main.class, launch).setup().get();
	}

	/** Taps a ROM in Main's list and opens the detail screen that it asks for. */
	protected MiuiDetailActivity openDetail(int position) throws Exception {
		cacheList(romList("1.11.4"));
		// The images are real PNG files copied from the app's drawables, so the detail screen
		// fetches data that decodes; the paths are relative to the working directory.
		new File(site, "img").mkdir();
		Files.copy(Paths.get("src/main/res/drawable/icon.png"), new File(site, "img/one.png").toPath());
		Files.copy(Paths.get("src/main/res/drawable/ic_menu_nexus.png"), new File(site, "img/two.png").toPath());
		Main main = startMain();
		// The click only records the intent Main starts; the next line builds the detail activity
		// from that intent.
		shadowOf(main.getListView()).performItemClick(position);
		return Robolectric.buildActivity(MiuiDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Robolectric records started activities but doesn't launch them, so this takes the next
	 * recorded intent, checks that it names the class to, and builds that activity from it; with
	 * no recorded intent, next is null and the call throws NullPointerException.
	 */
	protected static <T extends Activity> T follow(Activity from, Class<T> to) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(to, next).setup().get();
	}

	/** Builds Main's menu as Main does and selects an item of it. */
	protected static boolean select(Main main, int itemId) {
		// The menu is built through onPrepareOptionsMenu; an item Main leaves out is not found and
		// gives false, which MenuTest relies on for the e-mail item.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		return item != null && main.onOptionsItemSelected(item);
	}

	/**
	 * Runs everything queued on the main looper now, such as dialog clicks and results posted from
	 * background threads.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, draining the main looper
	 * after each sleep; the final assert fails the test if done is still false.
	 */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
