/*
 * Loads images by URL through three levels: a map shared by all instances, a file in the app's
 * private storage named after the URL's last path segment, and the web. A web fetch is first saved
 * to that file and then decoded from it, so a later lookup, even after a restart, finds it on
 * disk. The list constructor starts one thread per URL to fill the shared map ahead of calls to
 * fetchDrawable.
 */
package com.seldebex.miuirm.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.seldebex.miuirm.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DrawableManager {
	/**
	 * Static and synchronized, so every instance and every prefetch thread sees the same entries,
	 * and clearAll empties it for all of them.
	 */
	private final static Map<String, Drawable> drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
	Context context;
	
	public DrawableManager(Context context) {
		this.context = context;
	}
	
	public void clearAll() {
		drawableMap.clear();
	}
	
	public DrawableManager(Context context, List<String> urls) {
		this.context = context;
		
		for (String url: urls) {
			fetchDrawableOnThread(url);
		}
	}

	public Drawable fetchDrawable(String urlString) {
		Drawable drawable = drawableMap.get(urlString);
		if (drawable == null) {
			// For a URL ending in /img/logo.png the cache file is logo.png, so two URLs with the
			// same last segment share one file.
			String fileName = urlString.substring(urlString.lastIndexOf("/")+1);
			// try to loading from the cache
			try {
				InputStream is = context.openFileInput(fileName);
				Logger.debug("Image " + fileName + " loaded from cache");
				drawable = Drawable.createFromStream(is, "src");
				is.close();
				// If the stored file does not decode, drawable is null and this line throws, which
				// sends the lookup on to the web branch.
				Logger.debug("Image %s : %dx%d", fileName, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				drawableMap.put(urlString, drawable);
			} 
			catch (Exception e) {
				// if not available, try from the web
				Logger.debug("Loading " + urlString + " from web");
				try {
					InputStream is = fetch(urlString);
					// save a copy on cache for next time
					saveInputStream(is, fileName); 
					drawable = BitmapDrawable.createFromPath(context.getFileStreamPath(fileName).getAbsolutePath());
					drawableMap.put(urlString, drawable);
				}
				catch (Exception e1) {
					Logger.error("fetchDrawable failed: %s", e1.getMessage());
					drawable = null;
				}
			}
		}
		return drawable;
	}
	
	public void fetchDrawableOnThread(final String urlString) {
		if (drawableMap.get(urlString) != null) {
			Logger.debug("Image " + urlString + " already downloaded");
		}
		else {
			final Thread thread = new Thread() {
				@Override
				public void run() {
					Drawable drawable = fetchDrawable(urlString);
					// fetchDrawable has already stored a successful result; this put also stores
					// null after a failure, which a later get still treats as missing, so the
					// image is tried again.
					drawableMap.put(urlString, drawable);
				}
			};
			Logger.debug("Starting thread for image " + urlString);
			thread.start();
		}
	}

	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		return response.getEntity().getContent();
	}
	
	/**
	 * Reads the whole stream into memory before writing, and openFileOutput with MODE_PRIVATE
	 * replaces any older file of that name.
	 */
	private void saveInputStream(InputStream raw, String fileName) throws Exception {
		InputStream in = new BufferedInputStream(raw);
		byte [] data = new byte[1024]; 
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		while (true) {
			int n = in.read(data, 0 , data.length);
			if (n==-1)
				break;
			bout.write(data, 0, n);
		}
		in.close();
		Logger.debug("Loaded image %s from web: Size %d", fileName, bout.size());

		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE); 
		Logger.debug("Saved imageFile: %s", fileName);
		out.write(bout.toByteArray());
		out.flush();
		out.close();
	}
}
