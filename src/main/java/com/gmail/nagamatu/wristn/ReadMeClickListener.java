/*
 * On a preference click, asks the activity to show dialog id 1, which its onCreateDialog turns
 * into the read-me dialog.
 */
package com.gmail.nagamatu.wristn;

import android.preference.Preference;

class ReadMeClickListener implements Preference.OnPreferenceClickListener {
	
	final WristnPreferenceActivity activity;
	
	ReadMeClickListener(WristnPreferenceActivity a) {
		activity = a;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.showDialog(1);
		return true;
	}
}
