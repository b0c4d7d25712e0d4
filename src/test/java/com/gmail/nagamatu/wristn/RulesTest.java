/*
 * Checks rules that stand apart from the forwarding flow: the listener service's custom binder,
 * the callback order of a base class, a NotificationItem parcel round trip, how text is gathered
 * from a view tree, and the scan of an APK's classes.dex for notification API type names. Each
 * test builds only what it needs, through Robolectric or reflection.
 */
package com.gmail.nagamatu.wristn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void listenerBinderServesCancelTransactionsAndLeavesOthersToBinder() throws Exception {
		ServiceController<WristnNotificationListenerService> controller = Robolectric.buildService(WristnNotificationListenerService.class).create();
		WristnNotificationListenerService service = controller.get();
		// Only a bind intent carrying the WristnService extra gets the custom stub; a plain intent
		// gets some other binder.
		assertFalse(service.onBind(new Intent()) instanceof NotificationListenerStub);
		IBinder binder = service.onBind(new Intent().putExtra("WristnService", true));
		// An active notification with id 7 is added so the cancel-all call has something visible
		// to clear.
		shadowOf(service).addActiveNotification("com.example.chat", 7, new Notification());

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// The interface token must match the stub's descriptor. The first call reads package, tag
		// and id, and its effect is checked through the log line it writes.
		data.writeInterfaceToken("com.gmail.nagamatu.wristn.IWristnNotificationListenerService");
		data.writeString("com.example.chat");
		data.writeString("tag");
		data.writeInt(7);
		assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
		reply.setDataPosition(0);
		// readException throws if the stub wrote an exception into the reply.
		reply.readException();
		assertTrue(ShadowLog.getLogsForTag(WristnNotificationListenerService.TAG).stream()
				.anyMatch(log -> log.msg.equals("cancelNotification: com.example.chat: tag: 7")));

		data = Parcel.obtain();
		data.writeInterfaceToken("com.gmail.nagamatu.wristn.IWristnNotificationListenerService");
		// The second call takes no arguments beyond the token and leaves no active notifications.
		assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, Parcel.obtain(), 0));
		assertEquals(0, service.getActiveNotifications().length);

		// An unknown code falls through to Binder's default handling, which returns false.
		assertFalse(binder.transact(IBinder.FIRST_CALL_TRANSACTION + 2, Parcel.obtain(), Parcel.obtain(), 0));
		assertEquals("com.gmail.nagamatu.wristn.IWristnNotificationListenerService", binder.getInterfaceDescriptor());
	}

	@Test
	public void stateMachineRunsItsCallbacksInOrder() {
		final List<String> calls = new ArrayList<String>();
		// The anonymous subclass records the name of each overridden callback, so the list shows
		// the order in which calls on the base class reach them.
		com.sonyericsson.extras.liveware.extension.util.a.a machine = new com.sonyericsson.extras.liveware.extension.util.a.a() {
			public void f() { calls.add("f"); }
			public void g() { calls.add("g"); }
			public void h() { calls.add("h"); }
			public void i() { calls.add("i"); }
			public void j() { calls.add("j"); }
		};
		machine.a();
		machine.b();
		machine.e();
		assertEquals(Arrays.asList("g", "j", "i", "h", "f"), calls);
		calls.clear();
		machine.e();
		assertEquals(Arrays.asList("f"), calls);
		machine.b();
		// The list is cleared after b, so only the callbacks reached from d are checked.
		calls.clear();
		machine.d();
		assertEquals(Arrays.asList("i", "h"), calls);
	}

	@Test
	public void notificationItemSurvivesAParcelRoundTrip() {
		NotificationItem item = new NotificationItem("com.example.chat", "Hello", 0, 42);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		NotificationItem copy = NotificationItem.CREATOR.createFromParcel(parcel);
		// The four fields are compared as one list, so a single assertion covers the whole round
		// trip.
		assertEquals(Arrays.asList(item.packageName, item.text, item.timestamp, item.icon),
				Arrays.asList(copy.packageName, copy.text, copy.timestamp, copy.icon));
	}

	static TextView text(String text) {
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		view.setText(text);
		return view;
	}

	@Test
	public void collectViewTextKeepsTheLongestChildText() {
		LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
		LinearLayout body = new LinearLayout(RuntimeEnvironment.getApplication());
		body.addView(text("Body"));
		root.addView(text("Title"));
		root.addView(body);
		// The empty layout adds no line, and the nested layout's text follows the title, giving
		// Title\nBody.
		root.addView(new LinearLayout(RuntimeEnvironment.getApplication()));
		assertEquals("Title\nBody", WristnExtensionService.collectViewText(root, ""));
	}

	/** Writes an APK whose classes.dex holds the given bytes at the given offset. */
	static String apk(File dir, String name, int offset, byte[] content) throws Exception {
		File file = new File(dir, name + ".apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		// The dex is 20000 zero bytes with the content copied in at offset; offset plus content
		// length must fit, or arraycopy throws.
		byte[] dex = new byte[20000];
		System.arraycopy(content, 0, dex, offset, content.length);
		zip.write(dex);
		zip.close();
		return file.getPath();
	}

	@Test
	public void dexScanFindsATypeNameSplitAcrossChunks() throws Exception {
		// The activity is only built, not set up, and the private scan method is called through
		// reflection.
		WristnPreferenceActivityV11 activity = Robolectric.buildActivity(WristnPreferenceActivityV11.class).get();
		Method scan = WristnPreferenceActivityV11.class.getDeclaredMethod("dexReferencesNotificationApi", PackageInfo.class);
		scan.setAccessible(true);
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.example.chat";
		pkg.applicationInfo = new ApplicationInfo();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// The first read fills 8192 - 33 bytes, so these straddle the first and second chunks.
		pkg.applicationInfo.sourceDir = apk(dir, "toast", 8150, "Landroid/widget/Toast;".getBytes());
		assertTrue((Boolean) scan.invoke(activity, pkg));
		pkg.applicationInfo.sourceDir = apk(dir, "manager", 8150, "Landroid/app/NotificationManager;".getBytes());
		assertTrue((Boolean) scan.invoke(activity, pkg));
		// TextView is not one of the matched types, so a split match alone must not make the scan
		// return true.
		pkg.applicationInfo.sourceDir = apk(dir, "plain", 8150, "Landroid/widget/TextView;".getBytes());
		assertFalse((Boolean) scan.invoke(activity, pkg));
	}
}
