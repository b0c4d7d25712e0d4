/*
 * Drives notifications end to end under Robolectric: each test registers the extension with the
 * host's content providers, feeds notifications through the listener or accessibility service,
 * runs the service start they request, and reads the host's event table back. setUp leaves every
 * test with one registered source row, an empty icon cache and an installed app labelled Chat.
 * Robolectric only records service starts, so each step that expects one must hand it to
 * Launch.deliverStartedService before reading results. The static helpers register, event,
 * addEvent and messages are reused by SettingsTest.
 */
package com.gmail.nagamatu.wristn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
	static final Uri EVENTS = Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/event");
	static final Uri SOURCES = Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/source");
	/**
	 * The display row's menuItems value decides how many action icons the source registration
	 * offers, as actionIconsFollowTheDisplaysMenuItems shows.
	 */
	static final Uri DISPLAY = Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration/display");
	/**
	 * The tests cast this to WristnApplication, so the manifest's application class must be that
	 * type.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by setUp from the registered source row and compared with each event's sourceId
	 * column.
	 */
	long sourceId;

	/**
	 * The cache is cleared first because icons cached by an earlier test would skip the media scan
	 * the next test expects. The Chat package supplies the label that events carry as
	 * display_name.
	 */
	@Before
	public void setUp() {
		((WristnApplication) app).getCache().clear();
		Launch.installHost();
		sourceId = register(app, 3);
		SettingsTest.install(app, "com.example.chat", "Chat");
	}

	/** The host's register request, through ExtensionReceiver; returns the source's _id. */
	static long register(Context app, int menuItems) {
		// The display row must exist before the broadcast, because the registration built from it
		// reads menuItems.
		app.getContentResolver().insert(DISPLAY, Launch.display(128, 128, menuItems));
		app.sendBroadcast(new Intent("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST"));
		// Idling runs the broadcast receiver, which only queues a service start; the next line
		// runs that start and checks that it targets WristnExtensionServiceV18.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WristnExtensionServiceV18.class.getName(), Launch.deliverStartedService((Application) app).getComponent().getClassName());
		// Takes the first source row for this package; with no row, getLong on an empty cursor
		// fails instead of returning an id.
		Cursor c = app.getContentResolver().query(SOURCES, new String[] { "_id" }, "packageName = ?", new String[] { app.getPackageName() }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	static ContentValues event(String message, long sourceId, String timeStamp) {
		ContentValues v = new ContentValues();
		v.put("message", message);
		v.put("sourceId", sourceId);
		v.put("timeStamp", timeStamp);
		return v;
	}

	/**
	 * Finds this extension's source by its extension-specific id and returns the new row's _id,
	 * parsed from the last segment of the URI that insert returns.
	 */
	static long addEvent(Context app, String message, String timeStamp) {
		long sourceId = com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil.getSourceId(app, "EXTENSION_WRIST_NOTIFICATION");
		return Long.parseLong(app.getContentResolver().insert(EVENTS, event(message, sourceId, timeStamp)).getLastPathSegment());
	}

	static List<String> messages(Context app) {
		List<String> messages = new ArrayList<String>();
		// Ordering by _id gives insertion order, which the trimming and deletion tests depend on.
		Cursor c = app.getContentResolver().query(EVENTS, new String[] { "message" }, null, null, "_id");
		while (c.moveToNext()) {
			messages.add(c.getString(0));
		}
		c.close();
		return messages;
	}

	static StatusBarNotification notification(String packageName, String text) {
		Notification n = new Notification();
		n.tickerText = text;
		// Only tickerText is set and the id is always 1, so two notifications from one package
		// differ only by their text.
		return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, n, UserHandle.CURRENT, null, 0);
	}

	/** Posts or removes through the listener service and delivers the start it asks for. */
	void post(StatusBarNotification sbn, boolean posted) {
		// A fresh listener is built on each call; the start it queues is delivered next, then the
		// main looper is idled for any work the service posts.
		WristnNotificationListenerService listener = Robolectric.buildService(WristnNotificationListenerService.class).create().get();
		if (posted) {
			listener.onNotificationPosted(sbn);
		} else {
			listener.onNotificationRemoved(sbn);
		}
		Launch.deliverStartedService(app);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Cursor events() {
		return app.getContentResolver().query(EVENTS, new String[] { "display_name", "message", "imageUri", "sourceId" }, null, null, "_id");
	}

	@Test
	public void registrationLeavesExtensionAndSourceInTheHost() {
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration/extensions"),
				new String[] { "extension_key", "configurationActivity", "packageName" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("com.gmail.nagamatu.wristn.key", c.getString(0));
		assertEquals(WristnPreferenceActivityV11.class.getName(), c.getString(1));
		assertEquals(app.getPackageName(), c.getString(2));
		c.close();
		c = app.getContentResolver().query(SOURCES, new String[] { "name", "extension_specific_id" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Wristn", c.getString(0));
		assertEquals("EXTENSION_WRIST_NOTIFICATION", c.getString(1));
		c.close();
	}

	@Test
	public void actionIconsFollowTheDisplaysMenuItems() {
		// menuItems runs from 0 to 3; action_icon_n must be present exactly when n is at most
		// menuItems, so with 2 items icons 1 and 2 appear and icon 3 does not.
		for (int menuItems = 0; menuItems <= 3; menuItems++) {
			ContentValues display = new ContentValues();
			display.put("menuItems", menuItems);
			app.getContentResolver().update(DISPLAY, display, null, null);
			ContentValues source = new WristnRegistrationInformation(app).getSourceRegistrationConfigurations()[0];
			for (int icon = 1; icon <= 3; icon++) {
				assertEquals(menuItems + ":" + icon, icon <= menuItems, source.containsKey("action_icon_" + icon));
			}
		}
	}

	@Test
	public void setupNotificationIsPostedUntilAServiceIsEnabled() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is the setup prompt posted while no listener is enabled; after
		// isServiceEnabled sees this app's listener in the secure setting, it is gone.
		assertNotNull(shadowOf(manager).getNotification(0));
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				"com.gmail.nagamatu.wristn/com.gmail.nagamatu.wristn.WristnNotificationListenerService");
		assertTrue(WristnPreferenceActivity.isServiceEnabled(app));
		assertNull(shadowOf(manager).getNotification(0));
	}

	@Test
	public void postedNotificationLandsAsAnEventAndRemovalDeletesIt() {
		post(notification("com.example.chat", "Hello"), true);
		Cursor c = events();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Chat", c.getString(0));
		assertEquals("Hello", c.getString(1));
		String imageUri = c.getString(2);
		// The first post stores the icon in the external MediaStore images table, so the event's
		// imageUri points there.
		assertTrue(imageUri, imageUri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		assertEquals(sourceId, c.getLong(3));
		c.close();

		// The second one from the same app takes the cached icon, with no scan.
		WristnNotificationListenerService listener = Robolectric.buildService(WristnNotificationListenerService.class).create().get();
		listener.onNotificationPosted(notification("com.example.chat", "World"));
		Launch.deliverStartedService(app);
		c = events();
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals(imageUri, c.getString(2));
		c.close();

		// Both notifications share the package and id 1, so the removal must match on the text to
		// delete only Hello.
		post(notification("com.example.chat", "Hello"), false);
		assertEquals(Arrays.asList("World"), messages(app));
	}

	@Test
	public void iconScanThatCompletesBeforeScanFileReturnsStillLandsTheEvent() {
		final WristnApplication application = (WristnApplication) app;
		// The private scanner is replaced by one that reports itself connected and calls
		// onScanCompleted inside scanFile, so the scan result arrives before scanFile returns.
		ReflectionHelpers.setField(application, "scanner", new MediaScannerConnection(app, application) {
			@Override
			public boolean isConnected() {
				return true;
			}

			@Override
			public void scanFile(String path, String mimeType) {
				application.onScanCompleted(path, Uri.parse("content://media/external/images/media/7"));
			}
		});
		post(notification("com.example.chat", "Hello"), true);
		Cursor c = events();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Hello", c.getString(1));
		assertEquals("content://media/external/images/media/7", c.getString(2));
		c.close();
	}

	@Test
	public void removalOrEmptyTextWithAnUncachedIconInsertsNothing() {
		// After the cache is cleared, removing Hello deletes its event without inserting anything,
		// and a post with empty text adds no event either.
		post(notification("com.example.chat", "Hello"), true);
		((WristnApplication) app).getCache().clear();
		post(notification("com.example.chat", "Hello"), false);
		assertEquals(0, messages(app).size());
		post(notification("com.example.chat", ""), true);
		assertEquals(0, messages(app).size());
	}

	@Test
	public void blacklistedAppAndScreenOnSendNothing() {
		app.getSharedPreferences("com.gmail.nagamatu.wristn_preferences", 0).edit()
				.putStringSet("blacklist", new HashSet<String>(Arrays.asList("com.example.chat"))).commit();
		post(notification("com.example.chat", "Hello"), true);
		assertEquals(0, messages(app).size());

		// With the screen interactive and the screen_on preference set, neither the listener nor
		// the accessibility path queues any service start.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		app.getSharedPreferences("com.gmail.nagamatu.wristn_preferences", 0).edit().putBoolean("screen_on", true).commit();
		Robolectric.buildService(WristnNotificationListenerService.class).create().get().onNotificationPosted(notification("com.example.mail", "Hi"));
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName("com.example.mail");
		Robolectric.buildService(NotificationProxyService.class).create().get().onAccessibilityEvent(event);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void atMostTenEventsStayWithExpiredAndOldestTrimmed() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Thirteen events exist once new is posted: one from 2000, then m11 down to m1, one minute
		// apart. Keeping ten drops the expired one and the two oldest, m11 and m10, leaving m9 to
		// m1 followed by new.
		addEvent(app, "expired", "2000-01-01 00:00:00");
		for (int minutes = 11; minutes >= 1; minutes--) {
			addEvent(app, "m" + minutes, format.format(new Date(System.currentTimeMillis() - minutes * 60000L)));
		}
		post(notification("com.example.chat", "new"), true);
		List<String> messages = messages(app);
		assertEquals(10, messages.size());
		assertEquals(Arrays.asList("m9", "new"), Arrays.asList(messages.get(0), messages.get(9)));
	}

	@Test
	public void accessibilityEventLandsWithItsTextAndTheServiceDescribesItself() {
		NotificationProxyService service = Robolectric.buildService(NotificationProxyService.class).create().get();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName("com.example.chat");
		// The null entry is skipped and the remaining texts are joined with a newline, giving
		// Hi\nthere.
		event.getText().addAll(Arrays.asList("Hi", null, "there"));
		service.onAccessibilityEvent(event);
		Launch.deliverStartedService(app);
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = events();
		c.moveToFirst();
		assertEquals("Chat", c.getString(0));
		assertEquals("Hi\nthere", c.getString(1));
		assertNotNull(c.getString(2));
		c.close();

		service.onServiceConnected();
		// The private mInfo field is read by reflection to check the event type and description
		// that onServiceConnected set.
		AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
		assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);
		assertEquals(app.getString(R.string.service_description), info.loadDescription(app.getPackageManager()));
	}

	/**
	 * event_id is cast to int before it is sent. The return value is the next service start, or
	 * null when the command starts nothing.
	 */
	Intent view(String action, long eventId, String key) {
		Intent intent = new Intent("com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL")
				.putExtra("extension_key", key).putExtra("action", action).putExtra("event_id", (int) eventId);
		Robolectric.buildService(WristnExtensionServiceV18.class, intent).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedService();
	}

	Intent clearDisplay() {
		// Returns the first recorded broadcast with the CLEAR_DISPLAY action, or null when there
		// is none.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.sonyericsson.extras.aef.control.CLEAR_DISPLAY".equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void watchActionsClearTheDisplayOrDeleteEvents() {
		long first = addEvent(app, "one", "2030-01-01 00:00:00");
		addEvent(app, "two", "2030-01-01 00:00:00");
		addEvent(app, "three", "2030-01-01 00:00:00");

		// A wrong extension_key makes every action a no-op: no service start, no clear broadcast
		// and all three events kept.
		assertNull(view("action_2", first, "com.example.wrong.key"));
		assertNull(view("action_1", first, "com.example.wrong.key"));
		assertNull(clearDisplay());
		assertEquals(3, messages(app).size());

		assertNull(view("action_1", first, "com.gmail.nagamatu.wristn.key"));
		Intent clear = clearDisplay();
		assertEquals("com.sonyericsson.extras.liveware", clear.getPackage());
		assertEquals(app.getPackageName(), clear.getStringExtra("aea_package_name"));

		// action_2 deletes only the given event and asks the listener service to cancel the
		// notification with that event's id.
		Intent cancel = view("action_2", first, "com.gmail.nagamatu.wristn.key");
		assertEquals(Arrays.asList("two", "three"), messages(app));
		assertEquals(WristnNotificationListenerService.class.getName(), cancel.getComponent().getClassName());
		assertEquals((int) first, cancel.getIntExtra("cancel_notification", -1));

		// action_3 ignores the event id, here -1, and deletes every event while asking the
		// listener to cancel all notifications.
		cancel = view("action_3", -1, "com.gmail.nagamatu.wristn.key");
		assertEquals(0, messages(app).size());
		assertTrue(cancel.getBooleanExtra("cancel_all_notifications", false));
	}

	@Test
	public void appStartMergesBlacklistAndRemovesCachedIcons() {
		post(notification("com.example.chat", "Hello"), true);
		// The trailing % makes the LIKE match any MediaStore row whose file lies under the app's
		// cache directory.
		String[] cached = { app.getCacheDir() + "%" };
		Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", cached, null);
		assertEquals(1, c.getCount());
		c.close();
		new ApplicationInitThread((WristnApplication) app).run();
		c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", cached, null);
		assertEquals(0, c.getCount());
		c.close();

		app.getSharedPreferences("com.gmail.nagamatu.wristn_preferences", 0).edit()
				.putStringSet("blacklist", new HashSet<String>(Arrays.asList("com.example.mail"))).commit();
		// onCreate merges the blacklist into the notified apps set, so chat from the earlier post
		// and mail from the blacklist both appear.
		app.onCreate();
		assertEquals(new HashSet<String>(Arrays.asList("com.example.chat", "com.example.mail")),
				app.getSharedPreferences("notified_apps", 0).getStringSet("notification_apps", null));
	}
}
