/*
 * Owns process-wide helpers: a power manager for screen state, one media scanner connection shared
 * by all scan requests, and a static string cache. onCreate connects the scanner and starts
 * background initialisation. On HONEYCOMB or later it also merges blacklisted packages into the
 * notified apps set. scanFile registers a client per path, and onScanCompleted calls that client
 * and removes it. Media store image rows pointing into the cache directory can be deleted on
 * demand.
 */
package com.gmail.nagamatu.wristn;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WristnApplication extends Application implements MediaScannerConnection.MediaScannerConnectionClient {
	/**
	 * Static, so one map is shared by every instance, and getCache hands out this same mutable
	 * map.
	 */
	private static Map<String, String> cache = new HashMap<String, String>();
	private MediaScannerConnection scanner;
	/**
	 * Maps a file path to the client awaiting its scan result, guarded by its own monitor because
	 * scanFile and onScanCompleted may run on different threads.
	 */
	private final Map<String, MediaScannerConnectionClient> pendingScans = new HashMap<String, MediaScannerConnectionClient>();

	private PowerManager powerManager;

	/**
	 * Called only from onCreate on HONEYCOMB or later; any failure before apply, including a
	 * failed method lookup, is printed and the stored set is left as it was.
	 */
	@SuppressLint("InlinedApi")
	@SuppressWarnings("unchecked")
	private void migrateNotifiedApps() { // Adds blacklisted packages to the notified apps set; string set accessors are resolved reflectively
		try {
			Method getStringSet = SharedPreferences.class.getMethod("getStringSet", String.class, Set.class);
			Method putStringSet = Editor.class.getMethod("putStringSet", String.class, Set.class);

			SharedPreferences notifiedApps = getSharedPreferences("notified_apps", Context.MODE_MULTI_PROCESS);
			SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

			// Copied into a new set because the set returned by getStringSet must not be modified
			// in place; the merged copy is written back below.
			Set<String> notifiedAppPackages = new HashSet<String>((Set<String>)getStringSet.invoke(notifiedApps, getResources().getString(R.string.preference_key_notification_apps), new HashSet<String>()));
			Set<String> blacklist = (Set<String>)getStringSet.invoke(preferences, getResources().getString(R.string.preference_key_blacklist), new HashSet<String>());

			for (String packageName : blacklist) {
				if (!notifiedAppPackages.contains(packageName)) {
					notifiedAppPackages.add(packageName);
				}
			}

			Editor editor = notifiedApps.edit();
			putStringSet.invoke(editor, getResources().getString(R.string.preference_key_notification_apps), notifiedAppPackages);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the application so two callers cannot interleave the query and the deletes.
	 */
	final synchronized void removeIconCacheImages() {
		WristnLog.debug("WristnApplication", "removeIconCacheImages: Start");

		Set<String> data = new HashSet<String>();
		// The LIKE pattern is the cache directory path plus '%', which matches every image whose
		// file path starts with that directory.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA }, MediaStore.Images.ImageColumns.DATA + " like ?", new String[] { getCacheDir().toString() + "%" }, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					// Column 0 is _ID, so the set holds row ids, and each id is appended to the
					// external images URI to delete that single row.
					data.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		for (String d : data) {
			getContentResolver().delete(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + d), null, null);
			WristnLog.debug("WristnApplication", "removeIconCacheImages: Delete: " + d);
		}

		WristnLog.debug("WristnApplication", "removeIconCacheImages: Done");
	}


	/**
	 * Clearing the field makes a second call a no-op, so finalize and onTerminate can both call
	 * it.
	 */
	private void disconnectScanner() {
		if (scanner != null) {
			if (scanner.isConnected()) {
				scanner.disconnect();
			}

			scanner = null;
		}
	}

	public Map<String, String> getCache() {
		return cache;
	}

	public void scanFile(final String path, final String mimetype, final MediaScannerConnectionClient client) {
		WristnLog.debug("WristnApplication", "scanFile: " + path);

		// Until the connection is up, the client is answered at once with a null uri, so callers
		// must treat null as "not scanned".
		if (!scanner.isConnected()) {
			WristnLog.warn("WristnApplication", "Not yet connected to MediaScanner service");
			client.onScanCompleted(path, null);
		} else {
			// The client is registered before scanFile is issued, as the scan may complete before
			// scanFile returns; onScanCompleted looks it up under the same lock and removes it once
			// notified.
			synchronized (pendingScans) {
				pendingScans.put(path, client);
			}
			scanner.scanFile(path, mimetype);
		}
	}

	public boolean isScreenOn() {
		return powerManager.isScreenOn();
	}

	@Override
	public void finalize() throws Throwable {
		disconnectScanner();
		super.finalize();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// connect is asynchronous: scanFile calls made before onMediaScannerConnected take the
		// not-connected branch.
		scanner = new MediaScannerConnection(this, this);
		scanner.connect();
		new ApplicationInitThread(this).start();

		// String set preference methods exist only from HONEYCOMB on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			migrateNotifiedApps();
		}
	}

	@Override
	public void onMediaScannerConnected() {
		WristnLog.debug("WristnApplication", "onMediaScannerConnected");
	}

	@Override
	public void onScanCompleted(final String path, Uri uri) {
		WristnLog.debug("WristnApplication", "onScanCompleted");

		// A second request for the same path before completion overwrites the first client, so
		// only the latest client is called.
		synchronized (pendingScans) {
			pendingScans.get(path).onScanCompleted(path, uri);
			pendingScans.remove(path);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		disconnectScanner();
	}
}
