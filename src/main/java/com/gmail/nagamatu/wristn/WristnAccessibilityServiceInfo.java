/*
 * Configures the proxy service to receive only notification state change events, from every
 * package because the package list is null. Events of a type are delivered at most once per 100
 * ms, with visual feedback. Both description getters return the service_description string from
 * the given context's resources.
 */
package com.gmail.nagamatu.wristn;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityEvent;

class WristnAccessibilityServiceInfo extends AccessibilityServiceInfo {
	final NotificationProxyService service;
	private final Context context;

	public WristnAccessibilityServiceInfo(NotificationProxyService service, Context context) {
		super();
		this.service = service;
		this.context = context;
		this.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		this.packageNames = null;
		this.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
		this.notificationTimeout = 100;
		this.flags = AccessibilityServiceInfo.DEFAULT;
	}

	@Override
	public String getDescription() {
		WristnLog.debug(NotificationProxyService.tag, "getDescription");
		return context.getResources().getString(R.string.service_description);
	}

	@Override
	public String loadDescription(PackageManager pm) {
		WristnLog.debug(NotificationProxyService.tag, "loadDescription");
		return getDescription();
	}
}
