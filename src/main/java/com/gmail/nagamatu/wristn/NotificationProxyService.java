/*
 * Listens for notification state changes as an accessibility service and relays each one as an ADD
 * request to the extension service for the current platform level. An event is dropped only when
 * the screen is on and the screen-on preference is set. Otherwise it is converted into a
 * notification item extra and the service is started. Other event types are ignored.
 */
package com.gmail.nagamatu.wristn;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class NotificationProxyService extends AccessibilityService {
	static final String tag = NotificationProxyService.class.getSimpleName();

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
				WristnLog.debug(tag, "onAccessibilityEvent: Notification: " + event.toString());

				// Reads the default preferences file with MODE_MULTI_PROCESS so changes made in
				// another process are seen; a missing key counts as false, so relaying is the
				// default.
				if (((WristnApplication)getApplication()).isScreenOn() && getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS).getBoolean(getResources().getString(R.string.preference_key_screen_on), false)) {
					WristnLog.debug(tag, "onAccessibilityEvent: SCREEN ON");
				} else {
					// Uses the same level-to-service choice as ExtensionReceiver.
					Intent in = new Intent(this,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? WristnExtensionServiceV18.class : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? WristnExtensionServiceV11.class : WristnExtensionService.class)
					).setAction("com.gmail.nagamatu.wristn.action.ADD").putExtra("event", WristnExtensionService.createNotificationItem(this, event));

					// A failed start is only logged, so that event is lost but the accessibility
					// callback keeps running.
					try {
						startService(in);
					} catch (Exception e) {
						WristnLog.warn(tag, "onAccessibilityEvent: startService: " + e);
					}
				}

				break;
		}
	}

	@Override
	public void onInterrupt() {
		WristnLog.debug(tag, "onInterrupt");
	}

	@Override
	public void onServiceConnected() {
		WristnLog.debug(tag, "onServiceConnected");
		// The event filter is installed when the service connects.
		setServiceInfo(new WristnAccessibilityServiceInfo(this, this));
	}
}
