/*
 * Dialog button handler that opens the system screen where this app's notification access can be
 * switched on.
 */
package com.gmail.nagamatu.wristn;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

class GotoSettingsClickListener implements DialogInterface.OnClickListener {
	
	final WristnPreferenceActivity activity;
	
	GotoSettingsClickListener(WristnPreferenceActivity a) {
		activity = a;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		// API 18 and later use the notification-listener settings action, and older releases fall
		// back to accessibility settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
		} else {
			activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
		}
	}
}
