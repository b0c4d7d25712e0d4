/*
 * Binder interface carrying two calls: cancel one notification, or cancel all of them.
 */
package com.gmail.nagamatu.wristn;

import android.os.IInterface;

public interface NotificationListenerInterface extends IInterface {
	public void cancelNotification(String pkg, String tag, int id);
	public void cancelAllNotifications();
}
