/*
 * Exercises the two preference activities, WristnPreferenceActivityV11 and
 * WristnPreferenceActivity, as the host or the user would open them. Tests change secure settings,
 * shared preferences and installed packages, then reopen a screen to see what it shows. Dialogs
 * are opened by id and their buttons clicked, with the main looper idled so the work they post
 * runs. The clear test borrows the host provider setup and event helpers from Launch and
 * ForwardingTest.
 */
package com.gmail.nagamatu.wristn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The settings action that both the read-me dialog and the is_active item launch.
	 */
	static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
	final Application app = RuntimeEnvironment.getApplication();

	<T extends PreferenceActivity> T open(Class<T> cls, boolean fromHost) {
		Intent intent = new Intent(app, cls);
		if (fromHost) {
			// The aha_package_name extra marks the screen as opened by the host, which is what
			// adds the clear item.
			intent.putExtra("aha_package_name", "com.sonyericsson.extras.liveware");
		}
		// setup takes the activity through create, start and resume, so the preference screen is
		// built.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static AlertDialog show(PreferenceActivity activity, int id) {
		activity.showDialog(id);
		// Dialog ids 1 and 2 yield AlertDialogs; id 3 yields a ScanProgressDialog and is opened
		// directly instead.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the click posts, such as a started activity or an async task's result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void install(Application app, String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// nonLocalizedLabel is the label shown for the package, for example Chat in blacklist
		// entries and event display names.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void settingsScreenShowsItemsAndClearOnlyWhenTheHostOpensIt() {
		String[] keys = { "read_me", "is_active", "clear", "blacklist", "screen_on" };
		for (PreferenceActivity activity : Arrays.asList(open(WristnPreferenceActivityV11.class, true), open(WristnPreferenceActivity.class, true))) {
			// Opened by the host, both screens list five items; opened otherwise, the clear item
			// is left out and four remain.
			assertEquals(5, activity.getPreferenceScreen().getPreferenceCount());
			for (String key : keys) {
				assertNotNull(key, activity.findPreference(key));
			}
		}
		for (PreferenceActivity activity : Arrays.asList(open(WristnPreferenceActivityV11.class, false), open(WristnPreferenceActivity.class, false))) {
			assertNull(activity.findPreference("clear"));
			assertEquals(4, activity.getPreferenceScreen().getPreferenceCount());
		}
	}

	@Test
	public void readMeDialogOffersSetupUntilAServiceIsEnabled() {
		WristnPreferenceActivityV11 activity = open(WristnPreferenceActivityV11.class, false);
		AlertDialog dialog = show(activity, 1);
		assertEquals("Wristn v1.0", shadowOf(dialog).getTitle().toString());
		// While no listener is enabled the message joins two strings and the neutral button opens
		// listener settings; once enabled, a single string is shown and the neutral button is
		// hidden.
		assertEquals(app.getString(R.string.preference_option_read_me) + app.getString(R.string.preference_option2_read_me_txt),
				shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());

		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				"com.gmail.nagamatu.wristn/com.gmail.nagamatu.wristn.WristnNotificationListenerService");
		dialog = show(open(WristnPreferenceActivityV11.class, false), 1);
		assertEquals(app.getString(R.string.preference_option_read_me_txt), shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void isActiveOpensSettingsAndTurnsDoneOnceThisAppsServiceIsEnabled() {
		WristnPreferenceActivityV11 activity = open(WristnPreferenceActivityV11.class, false);
		Preference isActive = activity.findPreference("is_active");
		assertTrue(isActive.isEnabled());
		isActive.getOnPreferenceClickListener().onPreferenceClick(isActive);
		assertEquals(LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// A listener from another package alone leaves is_active enabled; only this app's own
		// listener in the colon-separated list disables it and shows the done summary.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "com.other.app/com.other.app.Listener");
		assertTrue(open(WristnPreferenceActivityV11.class, false).findPreference("is_active").isEnabled());

		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				"com.other.app/com.other.app.Listener:com.gmail.nagamatu.wristn/com.gmail.nagamatu.wristn.WristnNotificationListenerService");
		isActive = open(WristnPreferenceActivityV11.class, false).findPreference("is_active");
		assertFalse(isActive.isEnabled());
		assertEquals(app.getString(R.string.preference_option_is_active_done), isActive.getSummary());

		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
		// The plain activity also counts this app's accessibility service as enabled, even when
		// the listener list is empty.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.gmail.nagamatu.wristn/com.gmail.nagamatu.wristn.NotificationProxyService");
		assertFalse(open(WristnPreferenceActivity.class, false).findPreference("is_active").isEnabled());
	}

	@Test
	public void clearDeletesThisAppsEventsOrReportsFailure() {
		// AsyncTask work runs inline on the calling thread, so the toast exists as soon as the
		// click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		WristnPreferenceActivityV11 activity = open(WristnPreferenceActivityV11.class, true);
		click(show(activity, 2), AlertDialog.BUTTON_POSITIVE);
		// With no host provider installed, clearing fails and the failure toast is shown.
		assertEquals(app.getString(R.string.clear_failure), ShadowToast.getTextOfLatestToast());

		Launch.installHost();
		ForwardingTest.register(app, 0);
		ForwardingTest.addEvent(app, "mine", "2030-01-01 00:00:00");
		app.getContentResolver().insert(Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/event"),
				ForwardingTest.event("someone else's", 99, "2030-01-01 00:00:00"));
		click(show(activity, 2), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("someone else's"), ForwardingTest.messages(app));

		ForwardingTest.addEvent(app, "kept", "2030-01-01 00:00:00");
		AlertDialog dialog = show(activity, 2);
		// The negative button only dismisses the dialog, so someone else's and kept both remain.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(2, ForwardingTest.messages(app).size());
	}

	@Test
	public void blacklistOffersInstalledNotifiedAppsSortedByLabel() throws Exception {
		// With no notified apps recorded, the blacklist item stays disabled.
		assertFalse(open(WristnPreferenceActivityV11.class, false).findPreference("blacklist").isEnabled());

		install(app, "com.example.chat", "Chat");
		install(app, "com.example.alarm", "Alarm");
		app.getSharedPreferences("notified_apps", 0).edit()
				.putStringSet("notification_apps", new HashSet<String>(Arrays.asList("com.example.chat", "com.example.deleted", "com.example.alarm"))).commit();
		app.getSharedPreferences("com.gmail.nagamatu.wristn_preferences", 0).edit()
				.putStringSet("blacklist", new HashSet<String>(Arrays.asList("com.example.chat"))).commit();
		WristnPreferenceActivityV11 activity = open(WristnPreferenceActivityV11.class, false);
		MultiSelectListPreference blacklist = (MultiSelectListPreference) activity.findPreference("blacklist");
		assertTrue(blacklist.isEnabled());
		assertArrayEquals(new CharSequence[] { "Alarm", "Chat" }, blacklist.getEntries());
		assertArrayEquals(new CharSequence[] { "com.example.alarm", "com.example.chat" }, blacklist.getEntryValues());
		assertEquals(new HashSet<String>(Arrays.asList("com.example.chat")), blacklist.getValues());

		activity.showDialog(3);
		Dialog scan = ShadowDialog.getLatestDialog();
		assertTrue(scan instanceof ScanProgressDialog);
		// Waits up to 500 rounds of 10 ms, five seconds, idling the main looper each time so the
		// background scan can dismiss the dialog.
		for (int i = 0; i < 500 && scan.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(scan.isShowing());
	}
}
