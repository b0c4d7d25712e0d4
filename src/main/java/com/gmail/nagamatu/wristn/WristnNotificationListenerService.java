/*
 * Receives notification posted and removed callbacks from the system listener and forwards each to
 * WristnExtensionServiceV18 as an ADD or REMOVE intent. Forwarding is skipped while the screen is
 * on and the screen-on preference is set. Cancel requests from the extension service are only
 * logged here before the base class handles them. A bind carrying the "WristnService" extra gets
 * this class's own binder instead of the system listener binder.
 */
package com.gmail.nagamatu.wristn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WristnNotificationListenerService extends NotificationListenerService {
	static final String TAG = WristnNotificationListenerService.class.getSimpleName ();
	private final IBinder serviceBinder = new NotificationListenerImpl (this);

	public WristnNotificationListenerService () {
		WristnLog.debug (TAG, "WristnNotificationListenerService");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.hasExtra ("cancel_all_notifications")) {
				WristnLog.debug (TAG, "onStartCommand: CANCEL_ALL_NOTIFICATIONS");
			} else if (intent.hasExtra ("cancel_notification")) {
				WristnLog.debug (TAG, "onStartCommand: CANCEL_NOTIFICATION: " + intent.getIntExtra ("cancel_notification", -1));
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	public IBinder onBind (Intent intent) {
		// Only binds carrying the "WristnService" extra get serviceBinder; every other bind,
		// including the system's, gets the listener binder.
		return intent.hasExtra ("WristnService") ? serviceBinder : super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate ();
		WristnLog.debug (TAG, "onCreate");
	}

	private void forwardToWristn (StatusBarNotification notification, boolean addOrRemove) {
		// Forwarding is skipped only when both hold: the screen is on and the preference, false by
		// default, is enabled.
		if (((WristnApplication)getApplication()).isScreenOn () && getSharedPreferences (getPackageName () + "_preferences", Context.MODE_MULTI_PROCESS).getBoolean(getResources ().getString (R.string.preference_key_screen_on), false)) {
			WristnLog.debug (TAG, "addWristn: SCREEN ON");
		} else {
			Intent intent = new Intent (this, WristnExtensionServiceV18.class);
			intent.setAction (addOrRemove ? "com.gmail.nagamatu.wristn.action.ADD" : "com.gmail.nagamatu.wristn.action.REMOVE");
			// Conversion happens here, so a blacklisted package sends a null extra, which the
			// extension service ends up ignoring.
			intent.putExtra ("event", WristnExtensionServiceV18.createNotificationItemFromStatusBar (this, notification));
			try {
				// A failed start is only logged, and the notification is dropped.
				startService (intent);
			} catch (Exception e) {
				WristnLog.error (TAG, "addWristn: startService: " + e);
			}
		}
	}

	@Override
	public void onNotificationPosted (StatusBarNotification notification) {
		WristnLog.debug (TAG, "onNotificationPasted: " + notification);
		forwardToWristn (notification, true);
	}

	@Override
	public void onNotificationRemoved (StatusBarNotification notification) {
		WristnLog.debug (TAG, "onNotificationRemoved: " + notification);
		forwardToWristn (notification, false);
	}
}
