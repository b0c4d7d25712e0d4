/*
 * On a preference click, asks the activity to show dialog id 2, which its onCreateDialog turns
 * into the clear-confirmation dialog.
 */
package com.gmail.nagamatu.wristn;

import android.preference.Preference;

class ClearClickListener implements Preference.OnPreferenceClickListener {
	
	final WristnPreferenceActivity activity;
	
	ClearClickListener(WristnPreferenceActivity a) {
		activity = a;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.showDialog(2);
		return true;
	}
}
