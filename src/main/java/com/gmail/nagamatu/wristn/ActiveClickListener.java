/*
 * Opens the system screen for notification-listener or accessibility settings when the preference
 * is clicked, and reports the click as handled.
 */
package com.gmail.nagamatu.wristn;

import android.preference.Preference;

class ActiveClickListener implements Preference.OnPreferenceClickListener {
	
	final WristnPreferenceActivity activity;
	
	ActiveClickListener(WristnPreferenceActivity a) {
		activity = a;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.startActivity(WristnPreferenceActivity.getNotificationSettingsIntent());
		return true;
	}
}
