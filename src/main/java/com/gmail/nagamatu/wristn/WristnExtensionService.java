/*
 * Turns phone notifications into events in the host's notification provider, for display on a
 * wrist device. An ADD or REMOVE intent carries a NotificationItem or AccessibilityEvent under
 * "event". addOrRemoveEvent converts it and drops blacklisted packages, then insertOrRemoveEvent
 * builds the event row. When an add has text but no cached image for the app icon, the icon is
 * drawn into a display-sized bitmap and saved as a PNG in the cache directory. The PNG goes to the
 * media scanner, and onScanCompleted then takes the parked values by path, caches the scanned URI,
 * trims old events and inserts. onCreate reads the display size before creating the shared bitmap
 * and fetching the cache, so every other path relies on it having run.
 */
package com.gmail.nagamatu.wristn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.annotation.SuppressLint;
import android.app.Notification;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WristnExtensionService extends ExtensionService implements MediaScannerConnection.MediaScannerConnectionClient {
	private final static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	/**
	 * Default display size, replaced by updateDisplayInfo when the host reports one; the icon
	 * bitmap is created at this size.
	 */
	private static int displayWidth = 128;
	private static int displayHeight = 128;
	/**
	 * Events from this app's source older than this many seconds (6 hours) are deleted by
	 * trimOldEvents.
	 */
	private static int maxEventAgeSeconds = 21600;
	/**
	 * Event values waiting for a media scan, keyed by the absolute PNG path that onScanCompleted
	 * gets back.
	 */
	private final Map<String,ContentValues> pendingValues = new HashMap<String,ContentValues> ();
	/**
	 * One bitmap reused for every rendered icon, so each render clears it before drawing.
	 */
	private Bitmap iconBitmap;
	/**
	 * Maps an android.resource icon URI string to the scanned image URI string; the map is held by
	 * the application object, not by this service.
	 */
	private Map<String,String> imageUriCache;

	public WristnExtensionService() {
		super("com.gmail.nagamatu.wristn.key");
	}

	/**
	 * Lets subclasses run only ExtensionService's start handling; a subclass calling
	 * super.onStartCommand would reach this class's override and dispatch the action a second
	 * time.
	 */
	protected int startCommandBase (Intent intent, int flags, int startId) {
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base class handles the intent first; this class then dispatches on the action.
		int result = super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			WristnLog.debug ("Wristn", "onStartCommand: " + intent.getAction ());
			if ("com.gmail.nagamatu.wristn.action.ADD".equals(intent.getAction())) {
				addOrRemoveEvent (intent, true);
				// stopSelfCheck() follows every handled action, including the register request.
				stopSelfCheck();
			} else if ("com.gmail.nagamatu.wristn.action.REMOVE".equals(intent.getAction())) {
				addOrRemoveEvent (intent, false);
				stopSelfCheck();
			} else if ("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST".equals(intent.getAction())) {
				stopSelfCheck();
			}
		}

		return result;
	}

	/**
	 * Returns null for a null event or a blacklisted package. Without a Notification parcel, the
	 * non-null text parts are joined with newlines, so ["A", null, "B"] gives "A\nB".
	 */
	public static NotificationItem createNotificationItem (Context context, AccessibilityEvent event) {
		NotificationItem item = null;

		if (event != null) {
			if (! (isBlacklisted (context, event.getPackageName ()))) {
				Notification n = (Notification) event.getParcelableData ();
				if (n == null) {
					StringBuilder sb = new StringBuilder ();
					for (CharSequence cs : event.getText ()) {
						if (cs != null) {
							if (sb.length () > 0)
								sb.append ("\n");
							sb.append (cs);
						}
					}
					item = new NotificationItem (event.getPackageName ().toString (), sb.toString (), event.getEventTime ());
				} else {
					item = new NotificationItem (context, event.getPackageName ().toString (), n, event.getEventTime ());
				}
			}
		}

		return item;
	}

	/**
	 * Names the file after the current millisecond, so two saves in the same millisecond would
	 * share a path. A failed write is only printed; the path is still scanned.
	 * The event values are parked under the path before the scan starts.
	 */
	private synchronized void saveBitmap (Bitmap bitmap, ContentValues eventValues) {
		File path = new File (this.getCacheDir (), String.valueOf (System.currentTimeMillis ()) + ".png");
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress (Bitmap.CompressFormat.PNG, 90, out);
			out.flush ();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Makes the file readable by every user, not just the owner.
		path.setReadable(true, false);
		WristnLog.debug ("Wristn", "saveBitmap: file:/" + path.getAbsolutePath ());

		WristnApplication app = (WristnApplication) getApplicationContext ();
		pendingValues.put (path.getAbsolutePath (), eventValues);
		// The result comes back through onScanCompleted on this object, possibly before scanFile
		// returns.
		app.scanFile (path.getAbsolutePath(), "image/png", this);
	}

	@SuppressLint("InlinedApi")
	private void renderNotificationIcon (Uri icon, int width, int height, ContentValues eventValues) {
		WristnLog.debug ("Wristn", "getNotificationImageUri: " + icon + ": " + width + "x" + height);
		LinearLayout layout = new LinearLayout (this);
		layout.setLayoutParams (new LinearLayout.LayoutParams (width, height));
		LinearLayout.inflate (this, R.layout.notification, layout);

		ImageView iv = (ImageView) layout.findViewById (R.id.icon_bitmap);
		iv.setImageBitmap (this.iconBitmap);

		// Software layer type, set via reflection
		try {
			// On platforms without setLayerType, getMethod throws, the exception is swallowed, and
			// drawing goes on with the default layer.
			Method method = iv.getClass ().getMethod ("setLayerType", new Class[] {
					int.class,
					Paint.class
			});
			method.invoke (iv, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
		} catch (Exception e) {
		}

		// The layout must be measured and laid out before draw, or its views have no bounds to
		// draw into.
		layout.measure (width, height);
		layout.layout (0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

		try {
			iv = (ImageView) layout.findViewById (R.id.icon_bitmap);
			iv.setImageURI (icon);
		} catch (Throwable e) {
			return;
		}
		Canvas cv = new Canvas (iconBitmap);
		// The bitmap is shared, so the previous icon's pixels are erased before drawing.
		cv.drawColor (Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		layout.draw (cv);
		saveBitmap (this.iconBitmap, eventValues);
	}

	/**
	 * Walks the view tree depth first. Each child starts from the text gathered so far, and its
	 * result is kept only when it is longer. A TextView appends its text after a newline, so
	 * TextViews "Hi" then "Hello" give "Hi\nHello", and an empty TextView adds only a trailing
	 * newline. previousText must not be null when a group or text view is reached.
	 */
	protected static String collectViewText (View view, String previousText) {
		if (view != null) {
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i=0; i<vg.getChildCount (); i++) {
					View child = vg.getChildAt (i);
					String text = collectViewText (child, previousText);
					if (! TextUtils.isEmpty (text)) {
						if (text.length () > previousText.length ())
							previousText = text;
					}
				}
			} else if (view instanceof TextView) {
				CharSequence cs = ((TextView)view).getText ();
				if (cs != null) {
					StringBuilder sb = new StringBuilder (previousText);
					if (sb.length () > 0)
						sb.append ("\n");
					sb.append (cs);
					previousText = sb.toString ();
					WristnLog.debug ("Wristn", "getLargeViewText: " + previousText);
				}
			}
		}
		return previousText;
	}

	@SuppressLint ("InlinedApi")
	public static boolean isBlacklisted (Context context, CharSequence packageName) {
		boolean blacklisted = false;
		try {
			Method method = SharedPreferences.class.getMethod ("getStringSet", new Class[] { String.class, Set.class });
			SharedPreferences prefs = context.getSharedPreferences (context.getPackageName () + "_preferences", Context.MODE_MULTI_PROCESS);
			Set blacklist = (Set) method.invoke (prefs, context.getResources().getString (R.string.preference_key_blacklist), new HashSet<String>());
			blacklisted = blacklist.contains (packageName);
		} catch (Exception e) {
		}
		return blacklisted;
	}

	@SuppressLint("InlinedApi")
	private void addNotificationApp (String packageName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Method getStringSet = SharedPreferences.class.getMethod ("getStringSet", new Class[] { String.class, Set.class });
				Method putStringSet = SharedPreferences.Editor.class.getMethod ("putStringSet", new Class[] { String.class, Set.class });
				SharedPreferences prefs = getSharedPreferences ("notified_apps", Context.MODE_MULTI_PROCESS);
				Set notifiedApps = new HashSet ((Set) getStringSet.invoke (prefs, getResources().getString (R.string.preference_key_notification_apps), new HashSet<String>()));
				// A copy of the set returned by getStringSet is changed and written back.
				notifiedApps.add (packageName);
				SharedPreferences.Editor editor = prefs.edit ();
				putStringSet.invoke (editor, getResources().getString (R.string.preference_key_notification_apps), notifiedApps);
				editor.apply ();
				WristnLog.debug ("Wristn", "addNotificationApps: " + packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first row of the host's display provider is read. Width and height come as strings
	 * parsed to int. A missing column keeps the 128 default, while a null cursor or non-numeric
	 * value throws, and onCreate swallows that.
	 */
	private void updateDisplayInfo() {
		// Display information
        Cursor cursor = getContentResolver().query (com.sonyericsson.extras.liveware.aef.registration.Display.URI, null, null, null, null);
        try {
            if (cursor.moveToFirst ()) {
                int index;
                index = cursor.getColumnIndex ("width");
                if (index >= 0)
                    displayWidth = Integer.valueOf (cursor.getString (index));
                index = cursor.getColumnIndex ("height");
                if (index >= 0)
                    displayHeight = Integer.valueOf (cursor.getString (index));
            }
        } finally {
            cursor.close ();
        }
		WristnLog.debug ("Wristn", "getDisplayInfo: " + displayWidth + "x" + displayHeight);
	}

	/**
	 * Returns the _id of the first source whose name matches app_name case-insensitively, or -1.
	 * trimOldEvents only reaches events whose sourceId equals this id.
	 */
	private int findSourceId() {
		// Get sourceId of the source named after this app
		Cursor cursor = getContentResolver().query (com.sonyericsson.extras.liveware.aef.notification.Source.URI,
				new String[]{ "_id", "name" }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(1).equalsIgnoreCase(getResources().getString(R.string.app_name)))
						return cursor.getInt(0);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return -1;
	}

	// Drops expired events and the oldest ones so that at most 9 remain
	private void trimOldEvents() {
		int sourceId = findSourceId ();
		if (sourceId != -1) {
			// Age is measured in seconds between now and timeStamp using SQLite strftime.
			getContentResolver().delete (com.sonyericsson.extras.liveware.aef.notification.Event.URI, "sourceId == ? AND strftime('%s', 'now') - strftime('%s', timeStamp) > cast(? as integer)",
					new String[] { String.valueOf (sourceId), String.valueOf(maxEventAgeSeconds) });
			// Ordered by timeStamp ascending, so the oldest events come first.
			Cursor c = getContentResolver ().query (com.sonyericsson.extras.liveware.aef.notification.Event.URI, new String[] { "_id", "sourceId", "timeStamp", "message" }, "sourceId == ?", new String[] { String.valueOf (sourceId) }, "timeStamp");
			try {
				// Example: 15 remaining events give n = 6, so the 6 oldest are deleted and 9
				// remain. 5 events give n = -4, so the first check breaks at once. Followed by one
				// insert, at most 10 events remain.
				int n = c.getCount() - 10 + 1;
				if (c.moveToFirst ()){
					do {
						if (n-- <= 0)
							break;
						getContentResolver ().delete (com.sonyericsson.extras.liveware.aef.notification.Event.URI, "_id == ?", new String[] { c.getString (0) });
					} while (c.moveToNext ());
				}
			} finally {
				c.close ();
			}
		}
	}

	/**
	 * A null item is ignored. Otherwise the package is recorded, then the event row is built with
	 * an android.resource icon URI. On a cache miss the insert is deferred; on a hit it is
	 * inserted directly or, for a remove, deleted.
	 */
	protected void insertOrRemoveEvent (NotificationItem item, boolean addOrRemove) {
		if (item != null) {
			WristnLog.debug ("Wristn", "addNotification: " + item.packageName + ": " + item.text);
			addNotificationApp (item.packageName);

			long sourceId = com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil.getSourceId (this, "EXTENSION_WRIST_NOTIFICATION");
			if (sourceId == -1) {
				WristnLog.error ("Wristn", "addNotificationItem: Failed to insert data");
			} else {
				ApplicationInfo ai = null;
				int resId=0;
				try {
					ai = getPackageManager ().getApplicationInfo (item.packageName, PackageManager.GET_META_DATA);
					if (ai.icon != 0) {
						WristnLog.debug ("Wristn", "ICON: " + ai.icon + ": 2130837514");
						resId = ai.icon;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace ();
				}
				// Falls back to this app's own icon when the package has none or is not found.
				Uri.Builder builder = new Uri.Builder()
					.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
					.authority(resId==0 ? getPackageName () : item.packageName)
					.appendPath(Integer.toString(resId==0 ? R.drawable.icon : resId));

				// An unknown package gets an empty label, and a remove then matches on that empty
				// display_name.
				String label = ai == null ? "" : getPackageManager ().getApplicationLabel (ai).toString ();
				ContentValues eventValues = new ContentValues();
				eventValues.put ("readStatus", false);
				eventValues.put ("display_name", label);
				eventValues.put ("profile_image_uri", builder.toString ());
				eventValues.put ("message", item.text);
				eventValues.put ("personal", 1);
				eventValues.put ("publishedTime", item.timestamp);
				eventValues.put ("sourceId", sourceId);

				// On a cache miss, the insert is deferred: the values are parked until the
				// rendered icon has been scanned. A remove or empty text needs no icon.
				String u = imageUriCache.get (builder.toString ());
				if (u == null && addOrRemove && !TextUtils.isEmpty (item.text)) {
					// The cache key is carried in the values so that onScanCompleted can fill the
					// cache. It is stripped again before insert.
					eventValues.put ("__resource_uri", builder.toString ());
					renderNotificationIcon (builder.build (), displayWidth, displayHeight, eventValues);
					WristnLog.debug ("Wristn", "addNotificationItem: Prepare icon image... " + builder.toString ());
					return;
				}

				WristnLog.debug ("Wristn", "addNotificationItem: found cached icon image: " + u);
				eventValues.put ("imageUri", u);

				// Empty text neither inserts nor deletes, even for a remove.
				if (TextUtils.isEmpty (item.text)) {
					WristnLog.debug ("Wristn", "empty message");
					return;
				}
				
				try {
					if (addOrRemove) {
						// Trimming before inserting keeps at most 9 old events plus the new one.
						trimOldEvents ();
						getContentResolver ().insert (com.sonyericsson.extras.liveware.aef.notification.Event.URI, eventValues);
						WristnLog.debug ("Wristn", "addNotificationItem: insert: " + label + ": "+ item.text);
					} else {
						// Every event with the same label and text is deleted, not only one.
						getContentResolver ().delete (com.sonyericsson.extras.liveware.aef.notification.Event.URI, "display_name == ? AND message == ?", new String[] { label, item.text });
						WristnLog.debug ("Wristn", "addNotificationItem: remove: " + label + ": "+ item.text);
					}
				} catch (Exception e) {
					WristnLog.debug ("Wristn", "addNotificationItem: ", e);
				}
			}
		}
	}

	/**
	 * A NotificationItem is checked against the blacklist here; an AccessibilityEvent is checked
	 * inside createNotificationItem. Any other or missing extra leaves item null, which
	 * insertOrRemoveEvent ignores.
	 */
	protected void addOrRemoveEvent (Intent intent, boolean addOrRemove) {
		if (intent != null) {
			NotificationItem item = null;
			Parcelable parcel = intent.getParcelableExtra ("event");
			if (parcel instanceof NotificationItem) {
				if (! isBlacklisted (this, ((NotificationItem)parcel).packageName))
					item = (NotificationItem) parcel; 
			} else if (parcel instanceof AccessibilityEvent) {
				item = createNotificationItem (this, (AccessibilityEvent)parcel);
			}
			insertOrRemoveEvent (item, addOrRemove);
		}
	}

	@Override
	protected void onRefreshRequest() {
	}

	@Override
	protected com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation getRegistrationInformation() {
		return new WristnRegistrationInformation (this);
	}

	@Override
	protected boolean keepRunningWhenConnected() {
		return false;
	}

	@Override
	public void onRegisterResult(boolean success) {
		super.onRegisterResult(success);
		WristnLog.debug ("Wristn", "onRegisterResult");
	}

	@Override
	protected void onConnectionChanged(boolean connected) {
		super.onConnectionChanged(connected);
		WristnLog.debug ("Wristn", "onConnectionChanged: " + connected);
	}

	@Override
	protected void registerOrUpdate(boolean onlySources) {
		super.registerOrUpdate(onlySources);
		WristnLog.debug ("Wristn", "registerOrUpdate: " + onlySources);
	}

	@Override
	protected void onRegisterRequest() {
		super.onRegisterRequest();
		WristnLog.debug ("Wristn", "onRegisterRequest");
	}

	public void deleteEvent (int eventId) {
		WristnLog.debug ("Wristn", "deleteOneEvent event id: " + eventId);
		com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil.deleteEvents (this, "_id == ?", new String[] { String.valueOf (eventId) });
	}

	/**
	 * eventId is not used; every event of this extension is deleted.
	 */
	public void deleteAllEvents (int eventId) {
		WristnLog.debug ("Wristn", "deleteAllEvents");
		com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil.deleteAllEvents (this);
	}

	@Override
	protected void onViewEvent (Intent intent) {
		String action = intent.getStringExtra ("action");
		int eventId = intent.getIntExtra ("event_id", -1);
		WristnLog.debug ("Wristn", "onViewEvent: " + action + ": " + eventId);
		Class serviceClass = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				serviceClass = Class.forName ("com.gmail.nagamatu.wristn.WristnNotificationListenerService");
			} catch (Exception e) {
			}
		}
		if ("action_1".equals (action)) {
			clearDisplay ();
		} else if ("action_2".equals (action)) {
			deleteEvent (eventId);
			if (serviceClass != null)
				startService (new Intent (this, serviceClass).putExtra ("cancel_notification", eventId));
		} else if ("action_3".equals (action)) {
			deleteAllEvents (eventId);
			if (serviceClass != null)
				startService (new Intent (this, serviceClass).putExtra ("cancel_all_notifications", true));
		}
	}

	protected void clearDisplay () {
		WristnLog.debug ("Wristn", "Clear display");
		broadcastToHost (new Intent ("com.sonyericsson.extras.aef.control.CLEAR_DISPLAY"));   	
	}

	/**
	 * Addressed to the host package only, and only receivers holding the host permission get it.
	 */
	protected void broadcastToHost (Intent intent) {
		intent.putExtra ("aea_package_name", getPackageName ());
		intent.setPackage ("com.sonyericsson.extras.liveware");
        sendBroadcast (intent, "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION");    
	}

	@Override
	public void onSourceRefreshResult(boolean success) {
		super.onSourceRefreshResult(success);
		WristnLog.debug ("Wristn", "onSourceRefreshResult: " + success);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		WristnLog.debug ("Wristn", "onCreate");
		try {
			updateDisplayInfo ();
		} catch (Exception e) {

		}
		iconBitmap = Bitmap.createBitmap (displayWidth, displayHeight, bitmapConfig);
		imageUriCache = ((WristnApplication)getApplication ()).getCache ();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WristnLog.debug ("Wristn", "onDestroy");
	}

	@Override
	public void onMediaScannerConnected() {
		WristnLog.debug ("Wristn", "onMediaScannerConnected");
	}

	@Override
	public void onScanCompleted (String path, Uri uri) {
		WristnLog.debug ("Wristn", "onScanCompleted: " + path + ": " + uri);
		ContentValues eventValues = pendingValues.remove (path);
		if (eventValues == null) {
			WristnLog.error ("Wristn", "onScanCompleted: Not found target path");
		} else {
			// With a null URI, the event is still inserted without an image.
			if (uri != null) {
				imageUriCache.put (eventValues.getAsString ("__resource_uri"), uri.toString ());
				eventValues.put ("imageUri", uri.toString ());
			}
			eventValues.remove ("__resource_uri");
			try {
				trimOldEvents ();
				getContentResolver ().insert (com.sonyericsson.extras.liveware.aef.notification.Event.URI, eventValues);
				WristnLog.debug ("Wristn", "onScanCompleted: insert: " + eventValues.getAsString ("display_name") + ": "+ eventValues.getAsString ("message"));
			} catch (IllegalArgumentException e) {
				WristnLog.debug ("Wristn", "Failed to insert event", e);
			} catch (SecurityException e) {
				WristnLog.debug ("Wristn", "Failed to insert event, is Live Ware Manager installed?", e);				
			} catch (SQLException e) {
				WristnLog.debug ("Wristn", "Failed to insert event", e);
			}
		}
	}

}
