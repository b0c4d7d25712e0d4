/*
 * JELLY_BEAN_MR2-and-later variant that also accepts a StatusBarNotification under "event". It
 * converts that parcel with the fast blacklist check and hands other parcels to the inherited
 * path. Start-command dispatch is the same as in the parent classes, but is synchronized on the
 * service.
 */
package com.gmail.nagamatu.wristn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

@TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WristnExtensionServiceV18 extends WristnExtensionServiceV11 {
	// Returns null for a null or blacklisted notification, and insertOrRemoveEvent ignores a null
	// item.
	public static NotificationItem createNotificationItemFromStatusBar (Context context, StatusBarNotification n) {
		NotificationItem item = null;

		if (n == null) {
			WristnLog.error ("Wristn", "createNotificationItem: status bar notification is null");
		} else if (! (isBlacklistedFast (context, n.getPackageName ()))) {
			item = new NotificationItem (context, n.getPackageName (), n.getNotification (), n.getPostTime());
		}

		return item;
	}

	@Override
	public synchronized int onStartCommand (Intent intent, int flags, int startId) {
		int result = super.startCommandBase (intent, flags, startId);

		if (intent != null) {
			WristnLog.debug ("Wristn", "onStartCommand: " + intent.getAction ());
			if ("com.gmail.nagamatu.wristn.action.ADD".equals(intent.getAction())) {
				addOrRemoveEvent (intent, true);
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

	@Override
	protected void addOrRemoveEvent (Intent intent, boolean addOrRemove) {
		if (intent != null) {
			Parcelable parcel = intent.getParcelableExtra ("event");
			// A NotificationItem built by the listener service lands in the inherited branch and
			// is checked against the blacklist once more there.
			if (parcel instanceof StatusBarNotification)
				insertOrRemoveEvent (createNotificationItemFromStatusBar (this, (StatusBarNotification) parcel), addOrRemove);
			else
				super.addOrRemoveEvent(intent, addOrRemove);
		}
	}

}
