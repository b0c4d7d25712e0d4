/*
 * Binder endpoint that receives cancel requests dispatched by NotificationListenerStub, logs each
 * request under the service's tag and forwards it to the owning WristnNotificationListenerService,
 * which does the cancelling.
 */
package com.gmail.nagamatu.wristn;

class NotificationListenerImpl extends NotificationListenerStub {
	
	final WristnNotificationListenerService service;
	
	NotificationListenerImpl(WristnNotificationListenerService service) {
		this.service = service;
	}

	@Override
	public void cancelAllNotifications() {
		WristnLog.info(WristnNotificationListenerService.TAG, "cancelAllNotifications");
		service.cancelAllNotifications();
	}

	@Override
	public void cancelNotification(String pkg, String tag, int id) {
		WristnLog.info(WristnNotificationListenerService.TAG, 
				"cancelNotification: " + pkg + ": " + tag + ": " + id);
		service.cancelNotification(pkg, tag, id);
	}

}
