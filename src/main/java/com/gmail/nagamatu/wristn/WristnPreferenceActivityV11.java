/*
 * Settings screen for Honeycomb and later that fills the blacklist multi-select preference with
 * installed apps that post notifications, kept by label in labelToPackage. From API 11 the apps
 * come from package names recorded in the "notified_apps" preferences. The branch for older
 * releases extracts each app's dex, searches it for the NotificationManager or Toast class names,
 * and caches each verdict by package and version in "notification_apps". Both paths then select
 * the saved blacklist values, and dialog id 3 reruns the scan on a thread through runScan.
 */
package com.gmail.nagamatu.wristn;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WristnPreferenceActivityV11 extends WristnPreferenceActivity {

	/**
	 * Kept ordered by label, so the entries are listed in key order; a second app with the same
	 * label replaces the first app's package.
	 */
	final TreeMap<CharSequence, CharSequence> labelToPackage = new TreeMap<CharSequence, CharSequence>();
	private static final byte[] notificationManagerSignature = "Landroid/app/NotificationManager".getBytes();
	private static final byte[] toastSignature = "Landroid/widget/Toast".getBytes();
	/**
	 * This is the longer of the two signatures, so carrying over this many bytes also covers any
	 * partial Toast match.
	 */
	private static final int signatureLength = notificationManagerSignature.length;
	
	/**
	 * Copies the APK's classes.dex, or the sibling .odex file when the APK has none, into a temp
	 * file in the cache dir; returns null on any failure, and the caller deletes the file.
	 */
	private static File extractDexFile(Context context, String zipname) {
		File dexFile = null;
		InputStream is = null;
		try {
			ZipFile zip = new ZipFile(zipname);
			ZipEntry ze = zip.getEntry("classes.dex");
			// Example: for /x/app.apk with no dex entry, the bytes are read from /x/app.odex.
			if (ze != null) {
				is = zip.getInputStream(ze);
			} else {
				is = new FileInputStream(zipname.replace(".apk", ".odex"));
			}
			dexFile = File.createTempFile("classes", ".dex", context.getCacheDir());
			FileOutputStream fos = new FileOutputStream(dexFile);
			int len;
			final int BUFFER = 2048;
			byte data[] = new byte[BUFFER];
			while ((len = is.read(data, 0, BUFFER)) > 0) {
			    fos.write(data, 0, len);
			}
			is.close();
			fos.close();
			zip.close();
		} catch (Exception e) {
			WristnLog.error("Wristn", "Bad package: " + zipname + ": " + e);
			dexFile = null;
		}
		return dexFile;
	}
	
	@SuppressWarnings("unchecked")
	private void populateFromPreferences(ProgressDialog pd) {
		SharedPreferences prefs = getSharedPreferences("notified_apps", MODE_MULTI_PROCESS);
		MultiSelectListPreference apps = (MultiSelectListPreference) findPreference(getString(R.string.preference_key_blacklist));
		try {
			Method getStringSet = SharedPreferences.class.getMethod("getStringSet", new Class[]{String.class, Set.class});
			//通知表示アプリの一覧を取得
			Set<String> allowedApps = (Set<String>) getStringSet.invoke(prefs, getResources().getString(R.string.preference_key_notification_apps), new HashSet<String>());
			//通知を表示するアプリが存在しない場合はプログレスバーを消す
			if (allowedApps.size() == 0 && pd != null) {
				pd.hide();
			}
			//インストール済みアプリの一覧を取得
			PackageManager pm = getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			//プログレスバーの最大数を通知を表示するアプリの数に設定
			if (pd != null) {
				pd.setMax(allowedApps.size());
			}
			//通知を表示するアプリの一覧をループ
			for (String pname: allowedApps) {
				//インストール済みのアプリの一覧のループ
				for (PackageInfo pkgInfo: packages) {
					//インストール済みのアプリと通知を表示するアプリの一覧のパッケージ名が一致する場合
					if (pkgInfo.packageName.equals(pname)) {
						PackageInfo allowedPackage = pm.getPackageInfo(pname, 0);
						//パッケージ名に対するラベルを取得し、ラベル名をキーに保存
						labelToPackage.put(allowedPackage.applicationInfo.loadLabel(pm), allowedPackage.packageName);
						break;
					}
				}
				if (pd != null) {
					pd.incrementProgressBy(1);
				}
			}
		} catch (Exception e) {
		}
		// Entries hold labels and entry values hold package names in the same order; the selection
		// is read from the default preferences file, which is named after the package.
		if (labelToPackage.size() == 0) {
			apps.setEnabled(false);
		} else {
			apps.setEnabled(true);
			apps.setEntries(labelToPackage.keySet().toArray(new CharSequence[0]));
			apps.setEntryValues(labelToPackage.values().toArray(new CharSequence[0]));
			SharedPreferences prefs2 = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
			apps.setValues(prefs2.getStringSet(getResources().getString(R.string.preference_key_blacklist), new HashSet<String>()));
		}
	}

	/**
	 * Static entry point through which ScanThread reaches the private scan.
	 */
	static void runScan(WristnPreferenceActivityV11 activity, ProgressDialog pd) {
		activity.scanInstalledApps(pd);
	}
	
	/**
	 * Returns true when the dex mentions either class name, and also when the dex cannot be
	 * extracted or read, so those apps are listed. Each chunk is read in after a carry-over prefix
	 * of signatureLength bytes, so a name split across two reads is still found.
	 */
	private boolean dexReferencesNotificationApi(PackageInfo pkg) {
		boolean found = false;
		final int BUFFER = 8192;
		byte data[] = new byte[BUFFER];
		//初期化
		for (int i = 0; i < signatureLength; i++) {
			data[i] = 0;
		}
		WristnLog.info("Wristn", pkg.packageName + ": " + pkg.applicationInfo.sourceDir);
		try {
			File dexFile = extractDexFile(this, pkg.applicationInfo.sourceDir);
			WristnLog.info("Wristn", "dex path: " + dexFile);
			FileInputStream fis = null;
			if (dexFile != null) {
				fis = new FileInputStream(dexFile);
				try {
					while (fis.available() > 0) {
						// Example: with the 8192-byte buffer and a 32-byte prefix, each read fills
						// at most 8160 bytes starting at offset 32, and the search covers len + 32
						// bytes.
						int len = fis.read(data, signatureLength, data.length - signatureLength);
						if (containsPattern(data, len + signatureLength, notificationManagerSignature)) {
							WristnLog.info("Wristn", "Found NotificationManager in " + pkg.packageName);
							found = true;
							break;
						} else if (containsPattern(data, len + signatureLength, toastSignature)) {
							WristnLog.info("Wristn", "Found Toast in " + pkg.packageName);
							found = true;
							break;
						} else {
							// Carry the last bytes over so a match across chunks is not missed
							System.arraycopy(data, len, data, 0, signatureLength);
						}
					}
				} finally {
					if (fis != null) fis.close();
					// The temp dex is deleted whether or not a match was found.
					dexFile.delete();
				}
			} else {
				found = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			found = true;
		}
		return found;
	}

	/**
	 * Builds the KMP failure table, where failure[i] is the length of the longest proper prefix of
	 * pattern that is also a suffix of pattern[0..i]. Example: "ABAB" gives 0, 0, 1, 2.
	 */
	private int[] buildFailureTable(byte[] pattern) {
		int[] failure = new int[pattern.length];
		int j = 0;

	    for (int i = 1; i < pattern.length; i++) {
	        while (j > 0 && pattern[j] != pattern[i]) {
	          j = failure[j - 1];
	        }
	        if (pattern[j] == pattern[i]) {
	          j++;
	        }
	        failure[i] = j;
	    }
	    return failure;
	}
	
	@SuppressWarnings("unchecked")
	private void scanInstalledApps(ProgressDialog pd) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			SharedPreferences prefs = getSharedPreferences("notification_apps", MODE_MULTI_PROCESS);
			Set<String> enableApps = prefs.getStringSet("enable", new HashSet<String>());
			Set<String> disableApps = prefs.getStringSet("disable", new HashSet<String>());
			MultiSelectListPreference apps = (MultiSelectListPreference) findPreference(getString(R.string.preference_key_blacklist));
			PackageManager pm = getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			pd.setMax(packages.size());
			for (PackageInfo pkgInfo: packages) {
				// Example: version 12 of com.x gives "com.x-12", so an updated app gets a new id
				// and is scanned again.
				String pkgId = pkgInfo.packageName + "-" + pkgInfo.versionCode;
				if (!disableApps.contains(pkgId)) {
					if (enableApps.contains(pkgId)) {
						labelToPackage.put(pkgInfo.applicationInfo.loadLabel(pm), pkgInfo.packageName);
					} else if (dexReferencesNotificationApi(pkgInfo)) {
						labelToPackage.put(pkgInfo.applicationInfo.loadLabel(pm), pkgInfo.packageName);
						enableApps.add(pkgId);
					} else {
						disableApps.add(pkgId);
					}
				}
				pd.incrementProgressBy(1);
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet("enable", enableApps);
			editor.putStringSet("disable", disableApps);
			editor.apply();
			if (labelToPackage.size() == 0) {
				apps.setEnabled(false);
			} else {
				apps.setEnabled(true);
				apps.setEntries(labelToPackage.keySet().toArray(new CharSequence[0]));
				apps.setEntryValues(labelToPackage.values().toArray(new CharSequence[0]));
				SharedPreferences prefs2 = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
				apps.setValues(prefs2.getStringSet(getResources().getString(R.string.preference_key_blacklist), new HashSet<String>()));
			}
		} else {
			populateFromPreferences(pd);
		}
	}
	
	/**
	 * Posts the same setup notification as showSetupNotification under the same id 0, built with
	 * Notification.Builder.
	 */
	public static void showSetupNotificationV11(Context context) {
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification.Builder(context)
	        .setContentTitle(context.getResources().getString(R.string.notification_setup_title))
	        .setContentText(context.getResources().getString(R.string.notification_setup_text))
	        .setSmallIcon(R.drawable.icon)
	        .setAutoCancel(true)
	        .setContentIntent(PendingIntent.getActivity(context, 0, getNotificationSettingsIntent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT))
	        .getNotification();
		mgr.notify(0, n);
	}
	
	/**
	 * Searches the first length bytes of target, capped at the array length.
	 */
	public boolean containsPattern(byte[] target, int length, byte[] pattern) {
		// KMP search: j counts the pattern bytes matched so far and, on a mismatch, falls back
		// through the failure table instead of starting again, so each target byte is examined
		// once.
		boolean found = false;
		int[] table = buildFailureTable(pattern);
		if (target.length != 0) {
	    	int j = 0;
	  	    // Example: searching "AB" in "AAB" with length 3, j becomes 1, falls back to 0 and
	  	    // then returns to 1 on the second A, reaches 2 on B, and the method returns true.
	  	    for (int i = 0; i < length && i < target.length; i++) {
	    	    while (j > 0 && pattern[j] != target[i]) {
	    	    	j = table[j - 1];
	    	    }
	    	    if (pattern[j] == target[i]) {
	    	    	j++;
	    	    }
	    	    if (j == pattern.length) {
	    	    	found = true;
	    	    	break;
	    	    }
	    	}
	    }
	    return found;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WristnLog.info("Wristn", getClass().getSimpleName() + "#onCreate");
		// Fills the blacklist list synchronously, with no progress dialog, before the screen is
		// shown.
		scanInstalledApps(null);
	}
	
	/**
	 * Id 3 builds a non-cancelable horizontal progress dialog whose start launches the scan
	 * thread; other ids go to the parent's dialogs.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 3:
			ScanProgressDialog pd = new ScanProgressDialog(this, this);
			dialog = pd;
			pd.setTitle(R.string.please_wait);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setIndeterminate(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	public void onResume() {
		super.onResume();
		WristnLog.info("Wristn", getClass().getSimpleName() + "#onResume");
	}

}
