/*
 * Plays the host's side of a session under Robolectric, so the extension can be launched and
 * inspected without a device. start installs the host providers, writes a display row, opens the
 * configuration screen as the host would and prints each preference. It then sends the register
 * request, runs the queued service start and prints the resulting extension and source rows. The
 * static helpers installHost, display and deliverStartedService are shared by the other tests.
 */
package com.gmail.nagamatu.wristn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.sonyericsson.extras.liveware.HostProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the phone, and this class does the host app's part, as the phone
 * would. Run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		installHost();
		// The display row has to exist before registration, since the registration reads its menu
		// item count.
		app.getContentResolver().insert(Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration/display"), display(128, 128, 3));

		// The host opens the configuration screen.
		WristnPreferenceActivityV11 activity = Robolectric.buildActivity(WristnPreferenceActivityV11.class,
				new Intent(app, WristnPreferenceActivityV11.class).putExtra("aha_package_name", "com.sonyericsson.extras.liveware")).setup().get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		// Prints each preference's title, summary and enabled flag, one line each.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			System.out.println("Setting: " + p.getTitle() + " | " + p.getSummary() + " | enabled=" + p.isEnabled());
		}

		// The host asks the extension to register.
		app.sendBroadcast(new Intent("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST"));
		// The looper must be idled before delivery: until the receiver runs, no start is queued
		// and deliverStartedService would get null.
		shadowOf(Looper.getMainLooper()).idle();
		deliverStartedService(app);

		print(app, "content://com.sonyericsson.extras.liveware.aef.registration/extensions");
		print(app, "content://com.sonyericsson.extras.liveware.aef.notification/source");
	}

	/** Installs the host's providers under both of its authorities. */
	static void installHost() {
		// The same provider class is set up under the notification authority and the registration
		// authority, so either URI prefix resolves.
		Robolectric.setupContentProvider(HostProvider.class, "com.sonyericsson.extras.liveware.aef.notification");
		Robolectric.setupContentProvider(HostProvider.class, "com.sonyericsson.extras.liveware.aef.registration");
	}

	static ContentValues display(int width, int height, int menuItems) {
		ContentValues v = new ContentValues();
		v.put("width", width);
		v.put("height", height);
		v.put("menuItems", menuItems);
		return v;
	}

	/** Delivers the service start that Robolectric recorded, as the phone would. */
	static Intent deliverStartedService(Application app) {
		// Takes the oldest recorded start; a null intent or a class that is not a Service makes
		// this throw. The service is created and sent startCommand with flags 0 and start id 1.
		Intent intent = shadowOf(app).getNextStartedService();
		try {
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		return intent;
	}

	static void print(Application app, String uri) {
		Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null);
		while (c.moveToNext()) {
			// Runs of whitespace in each dumped row collapse to single spaces, so every row prints
			// on one line.
			System.out.println(uri + ": " + DatabaseUtils.dumpCurrentRowToString(c).replaceAll("\\s+", " "));
		}
		c.close();
	}
}
