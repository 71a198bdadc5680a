/*
 * Lists MIUI ROM entries parsed from XML text that is kept both in the private file miui.xml and
 * in the xml field, which also survives instance-state saves. onResume parses that text, reading
 * the file only when the field is empty, and rebinds the list. The reload menu item first
 * refreshes link.properties and then starts DownloadXMLAsyncTask, whose handler writes the new XML
 * to the file, stores it in the field and rebinds the list. At startup a background thread makes
 * sure link.properties exists, trying the web before the bundled asset. Tapping a row opens
 * MiuiDetailActivity with the selected bean, and the options menu offers a support email only when
 * link.properties has an entry for this device.
 */
package com.seldebex.miuirm.activity;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.seldebex.miuirm.Const;
import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.PreferencesConst;
import com.seldebex.miuirm.R;
import com.seldebex.miuirm.bean.MiuiBean;
import com.seldebex.miuirm.util.DownloadXMLAsyncTask;
import com.seldebex.miuirm.util.DrawableManager;
import com.seldebex.miuirm.util.Helper;
import com.seldebex.miuirm.util.MIUISaxParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Main screen listing the available MIUI ROMs.
 * 
 */
public class Main extends ListActivity {
	/**
	 * Menu item ids compared against getItemId in onOptionsItemSelected, so each value must stay
	 * distinct.
	 */
	public static int MENU_ITEM_ReloadMIUI = 456;
	public static int MENU_ITEM_About = 457;
	public static int MENU_ITEM_Preferences = 458;
	public static int MENU_ITEM_Email = 459;
	public static int MENU_ITEM_Exit = 999;

	/**
	 * Raw XML of the current list. It is null until it is read from miui.xml, downloaded, or
	 * restored from saved state, and once set it lets loadLocalListData skip the file.
	 */
	private String xml = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logger keeps these in static fields, so this overrides the tag and flag from Const for
		// the whole process.
		Logger.setTagName("MIUI-RomDownloader");
		Logger.setDebugMode(true);
		
		setContentView(R.layout.main);
		// The preference setup runs before this returns, but link.properties is created on a
		// background thread, so the file may not exist yet when the menu is first built.
		this.initApplication();

		// Show the installed MIUI ROM version, if any
		String romVersion = this.getMIUIVersion(this);
		// getMIUIVersion returns null when build.prop can't be read or the version has no dot, and
		// the TextView then keeps its layout text.
		if (romVersion != null) {
			TextView romVersionTV = (TextView) findViewById(R.id.miui_romVersion);
			romVersionTV.setText(romVersion);
		}

		// Clear the existing notifications
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, so opening the list dismisses
		// any pending alert.
		notificationManager.cancelAll();

		// Initializing admob components.
		AdView adView = (AdView)this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest());	
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Parses on every resume, even when xml is already cached, so returning from another
		// activity rebuilds the adapter from the same text.
		List<MiuiBean> data = loadLocalListData();
		populateListView(data);

		// Clear the previously loaded images
		DrawableManager dManager = new DrawableManager(this);
		dManager.clearAll();		
	}

	/**
	 * Returns an empty list when nothing is cached and miui.xml is absent, or when reading the
	 * file fails; otherwise the text goes to parseXmlData. The last-update toast appears only when
	 * the text comes from disk, not when xml was already set.
	 */
	private List<MiuiBean> loadLocalListData() {
		List<MiuiBean> result = new ArrayList<MiuiBean>();
		if (xml == null) {
			File file = this.getFileStreamPath("miui.xml");
			Logger.debug("loadLocalListData() - File path : " + file.getAbsolutePath() );
			if (!file.exists()) {
				return result;
			}
			try {
				// openFileInput takes a bare name, so getName drops the directory that
				// getFileStreamPath added; both point into the app's private files directory.
				InputStream in = this.openFileInput(file.getName());
				xml = Helper.loadTextFile(in);
				in.close();

				String msg = String.format(getString(R.string.lastUpdateTime), new Date(file.lastModified()).toString());
				Helper.showToastBottomMessage(this, msg);
			} catch (IOException e) {				
				Helper.showDialogBox(this, getString(R.string.error), getString(R.string.errorXML), null);
				return result;
			}
		}

		result = parseXmlData(xml);
		return result;
	}

	/**
	 * Called for loading the MIUI XML from the server and for parsing its
	 * content.
	 */
	private void loadHttpXmlData() {
		// Loading the link.properties
		Properties linkProperties = new Properties();
		// updateLinkFromWeb catches its own failures and returns false, so a failed download still
		// lets the reload continue with the existing file. Only a failure to load the properties
		// reaches the catch, which ends the reload with a toast before any task is created.
		try
		{
			// Refresh the local copy from the web, then load it
			this.updateLinkFromWeb();

			linkProperties = Helper.loadProperties(this);
		} catch (Exception e1) {
			Helper.showToastMessage(this, getString(R.string.linkNotFoundError));
			return;
		}

		// The Handler is created on the UI thread, so handleMessage runs there and may touch
		// views; results arrive as a Bundle with msgCode and msgValue keys.
		DownloadXMLAsyncTask task = new DownloadXMLAsyncTask(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int msgCode = msg.getData().getInt("msgCode");
				String msgValue = msg.getData().getString("msgValue");

				if (msgCode == Const.HANDLE_CODE_DeviceNotAvailable) {
					// msgValue is formatted into the deviceNotSupported text, and no list or file
					// is changed in this case.
					String message = String.format(getString(R.string.deviceNotSupported), msgValue);
					Helper.showDialogBox(Main.this, getString(R.string.error), message, null);
				} else if (msgCode == DownloadXMLAsyncTask.HANDLE_TERMINATED) {
					// A null payload on termination leaves the list, the cache and miui.xml
					// unchanged.
					if(msgValue !=null) {
						try {
							// MODE_PRIVATE replaces the old miui.xml. A write failure is only
							// logged, and the list is still updated from the text in memory.
							FileOutputStream out = openFileOutput("miui.xml", MODE_PRIVATE);
							// getBytes uses the platform default charset. The file is read back
							// through Helper.loadTextFile on a later start, so both sides need the
							// same encoding.
							out.write(msgValue.getBytes());
							out.close();
						}catch(Exception e) {
							Logger.error("Error saving xml data : %s", e.getMessage());
						}

						List<MiuiBean> list = parseXmlData(msgValue);
						// Setting xml here means a later resume reparses this same text instead of
						// reading the file.
						xml = msgValue;
						populateListView(list);
					}
				}
			}
		});

		task.addTaskParameter("linkProperties", linkProperties);
		task.execute();
	}

	/**
	 * Returns an empty list, after logging and a toast, when the text is malformed or no parser
	 * can be built. A null argument ends the same way, because StringReader rejects null.
	 */
	private List<MiuiBean> parseXmlData(String xml) {
		List<MiuiBean> result = new ArrayList<MiuiBean>();

		try {
			MIUISaxParser parser = new MIUISaxParser();
			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Factory settings apply only to parsers created afterwards, so namespace awareness
			// must be set before newSAXParser.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			// Get the XMLReader of the SAXParser we created
			XMLReader xr = sp.getXMLReader();
			// Don't resolve external entities, where the reader supports it
			try {
				// Both features sit in one try, so if the first is unsupported the second is never
				// attempted; parsing continues either way.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
				Logger.debug("External entities feature not supported");
			}
			// Apply the ContentHandler to the XML-Reader
			xr.setContentHandler(parser);

			// Parse the xml-data
			xr.parse(new InputSource(new StringReader(xml)));

			// This is reached only when parse returns normally; a parse exception skips it and the
			// empty list is returned.
			result = parser.getParserResult();
		} catch (Exception e) {
			Logger.error("Error parsing XML :" + e.getMessage());
			Helper.showToastMessage(this, getString(R.string.errorParsingXML));
		}

		return result;
	}

	private void populateListView(List<MiuiBean> items) {
		Logger.debug("Main.populateListView(...)");

		// A null list leaves the previous adapter and listeners in place.
		if (items != null) {
			ArrayAdapter<MiuiBean> adapter = new ArrayAdapter<MiuiBean>(
					this, 
					R.layout.xxx_listview_miui, 
					R.id.xxx_title, 
					items
					) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses the row view that the ListView recycles and inflates a new one only
					// when none is offered.
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.xxx_listview_miui,null);
					}

					TextView tvTitle = (TextView) convertView.findViewById(R.id.xxx_title);

					MiuiBean item = this.getItem(position);
					// Overriding getView bypasses ArrayAdapter's own binding, so each row shows
					// this title rather than the bean's toString.
					tvTitle.setText(item.getTitle());

					return (convertView);
				}
			};

			this.getListView().setAdapter(adapter);
			registerForContextMenu(this.getListView());

			// on click listener
			this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// selected item
					MiuiBean item = (MiuiBean) adapterView.getItemAtPosition(position);

					onItemListClick(item);
				}
			});
		}
	}

	/**
	 * The bean goes into the Bundle as a Serializable under the key miuiBean, the same key that
	 * MiuiChangelogActivity reads.
	 */
	public void onItemListClick(MiuiBean item) {
		Logger.debug("opening MIUI Detail: %s", item.toString());

		Bundle b = new Bundle();
		b.putSerializable("miuiBean", item);
		Helper.moveToActivity(this, MiuiDetailActivity.class, b);
	}

	/**
	 * Reads /system/build.prop line by line and takes the first uncommented line that starts with
	 * ro.build.version.incremental. The substring skips the key plus one separator character:
	 * ro.build.version.incremental=1.2.3 yields 1.2.3, which contains a dot and becomes the
	 * currentMIUI label, a space and 1.2.3. A value such as 12345 with no dot makes the method
	 * return null.
	 */
	private String getMIUIVersion(Context ctx) {
		String miuiVersion = null;
		String display_name = Build.DISPLAY;
		Logger.debug("Variabile Buid.DISPLAY = " + display_name);

		String pattern = "ro.build.version.incremental";
		try {

			File file = new File("/system/build.prop");
			if (file.exists() && file.canRead()) {
				FileInputStream fin = new FileInputStream(file);
				String buildInfo = Helper.loadTextFile(fin);
				fin.close();
				String line = null;
				BufferedReader br = new BufferedReader(new StringReader(buildInfo));
				while ((line = br.readLine()) != null) {
					Logger.debug("BuildProp line = %s", line);
					if (!line.startsWith("#")) {
						if (line.startsWith(pattern)) {
							miuiVersion = line.substring(pattern.length() + 1);
							Logger.debug("Found property" + pattern + " with value " + line);
							break;
						}
					}
				}
			} else {
				Logger.debug("Impossiible leggere il file ", null);
			}
		} catch (Exception ee) {
			// Any read failure shows a short toast and leaves miuiVersion null, so onCreate keeps
			// the default label.
			Logger.error("Errore leggendo build.prop : " + ee.getMessage());
			Toast.makeText(this, "Errore durante la lettura del file build.prop", Toast.LENGTH_SHORT).show();
		}

		if (miuiVersion != null) {
			if (miuiVersion.contains(".")) {
				miuiVersion = getString(R.string.currentMIUI) + " " + miuiVersion;
			} else {
				miuiVersion = null;
			}
		}
		Logger.debug("MiuiVersion : " + miuiVersion);
		return miuiVersion;
	}

	/**
	 * Clears and rebuilds the menu each time it opens, so the email entry follows the current
	 * link.properties. If loading fails the properties stay empty, the URL lookup gives null and
	 * the email entry is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// order++ numbers the items one after another, so Exit gets order 4 without the email
		// entry and 5 with it.
		int order = 1;
		// The trimmed Build.DEVICE is the key looked up in link.properties.
		String product = Build.DEVICE.trim();
		Properties linkProperties = new Properties();
		try
		{
			linkProperties = Helper.loadProperties(this);
		} catch (Exception e1) {
			// In this case returns silently
		}

		String url = linkProperties.getProperty(product);

		menu.add(100, MENU_ITEM_ReloadMIUI, order++, R.string.main_mi_reload).setIcon(android.R.drawable.ic_menu_revert);
		menu.add(100, MENU_ITEM_Preferences, order++, R.string.main_mi_preferences).setIcon(android.R.drawable.ic_menu_preferences);		
		menu.add(100, MENU_ITEM_About, order++, R.string.main_mi_about).setIcon(R.drawable.ic_menu_nexus);

		if(url != null) {
			menu.add(100, MENU_ITEM_Email, order++, R.string.main_mi_sendMessage).setIcon(android.R.drawable.ic_menu_send);
		}
		
		menu.add(100, MENU_ITEM_Exit, order++, R.string.main_mi_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);

	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Reload always returns true. Any exception from loadHttpXmlData is swallowed, and the
		// actual result arrives later through the task's handler.
		if (item.getItemId() == MENU_ITEM_ReloadMIUI) {
			try
			{
				loadHttpXmlData();
			} catch (Exception e1) {
				// In this case returns silently
			}
			return true;
		} else if (item.getItemId() == MENU_ITEM_About) {
			Helper.moveToActivity(this, MiuiAboutActivity.class, null);
			return true;
		} else if (item.getItemId() == MENU_ITEM_Exit) {
			this.finish();
			return true;
		} else if (item.getItemId() == MENU_ITEM_Preferences) {
			Helper.moveToActivity(this, MiuiPrefenrecesActivity.class, null);
			return true;
		} else if (item.getItemId() == MENU_ITEM_Email) {
			// sendEmail runs only from the first listener; the second is empty, so choosing it
			// sends nothing.
			Helper.showDialogBox(Main.this, getString(R.string.info),
					getString(R.string.main_mailDisclaimer),
					null, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					sendEmail();
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
				}
			});


			return true;
		}
		return super.onContextItemSelected(item);
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the raw text lets a recreated activity repopulate from memory.
		// onRestoreInstanceState runs before onResume, so loadLocalListData finds xml already set
		// and does not reread miui.xml.
		outState.putString("xml", xml);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		xml = state.getString("xml");
	}
	
	private void initApplication() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The init flag means the default home directory, the external storage root, is written
		// only on the first launch, so a value changed later in preferences is never overwritten.
		boolean init = pref.getBoolean("init", false);
		if(!init) {
			SharedPreferences.Editor editor =pref.edit();
			editor.putBoolean("init", true);
			editor.putString(PreferencesConst.PREF_home, Environment.getExternalStorageDirectory().getAbsolutePath());
			editor.commit();
		}

		// Create the link file, from the web or from the assets
		Thread th = new Thread(new Runnable() {			
			@Override
			public void run() {
				File linkFile = new File(Main.this.getFilesDir(),"link.properties");
				// The thread acts only when link.properties is absent; an existing file is
				// refreshed only by a manual reload through loadHttpXmlData.
				if(!linkFile.exists()) {
					Logger.debug("Creating file " + linkFile.getAbsolutePath());

					// Fall back to the copy bundled in the assets
					if(!updateLinkFromWeb()) {
						try
						{
							// If both the download and the asset copy fail, no file is created,
							// and the next launch tries again.
							String data = Helper.loadTextFromAssets(Main.this, "link.properties");
							Helper.saveTextFile(linkFile.getAbsolutePath(), data);
							Logger.debug("Exported link file form assets");
						}catch(Exception e) {
							Logger.error("Error creating local copy of links");
						}
					}			
				}
			}
		});
		th.start();

	}

	/**
	 * Create a local file <code>link.properties</code> retrieving the file
	 * from internet.
	 *
	 * @return true if the file was downloaded and saved, false otherwise
	 */
	private boolean updateLinkFromWeb() {
		// Does the network request on the calling thread; it is called from both the startup
		// thread and loadHttpXmlData.
		boolean res = true;
		try {
			File linkFile = new File(this.getFilesDir(),"link.properties");
			String data = Helper.getResourceFromWeb("http://downloads.example/links/link.properties");
			// A null body, or one that starts with Error, is turned into an exception so it shares
			// the failure path: nothing is saved, any older file stays, and the method returns
			// false.
			if(data == null || data.startsWith("Error")) {
				throw new RuntimeException(data);
			} else {
				Helper.saveTextFile(linkFile.getAbsolutePath(), data);
				Logger.debug("Downloaded file from web");
			}
		} catch(Exception e) {
			res = false;
			Logger.error("Error downloading file from web: " + e.getMessage());			
		}
		
		return res;
	}
	
	private void sendEmail() {
		String subject = "MIUI-RomDowloader";
		Properties link = null; 
		try {
			link = Helper.loadProperties(this);
		} catch(IOException e) {}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  

		// The address comes from the seldebex-emailSupport entry of link.properties, with a
		// built-in fallback when the file can't be loaded or lacks that key.
		String emailAddress = link != null ? link.getProperty("seldebex-emailSupport") : null;
		if(emailAddress == null) {
			emailAddress = "support@mail.example";
		}
		String[] to = {emailAddress};
		emailIntent.setType("text/plain");

		PackageInfo pinfo = null;
		try {
			ComponentName comp = new ComponentName(this, getClass());
			pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
		} catch (Exception e) {}

		// The body starts with the package versionName and versionCode, then Build.DEVICE and
		// Build.PRODUCT, followed by the default message text.
		String body = "Miui-RomDownloader - Version " + pinfo.versionName +" - build " + pinfo.versionCode;
		body = body + "\n Device Name: " + Build.DEVICE;
		body = body + " - Product Name: " + Build.PRODUCT;
		body = body + "\n---------------------";
		body = body + "\n\n " + this.getString(R.string.defaultMessageBody);

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// ACTION_SEND with text/plain lets any app that accepts shared plain text handle the
		// message, not only mail clients.
		startActivity(emailIntent);		
	}
}
