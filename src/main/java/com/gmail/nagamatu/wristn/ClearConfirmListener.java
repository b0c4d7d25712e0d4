/*
 * Confirm-button handler of the clear dialog that starts a ClearTask, so that event deletion runs
 * off the UI thread.
 */
package com.gmail.nagamatu.wristn;

import android.content.DialogInterface;

class ClearConfirmListener implements DialogInterface.OnClickListener {
	
	final WristnPreferenceActivity activity;
	
	ClearConfirmListener(WristnPreferenceActivity a) {
		activity = a;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		new ClearTask(activity).execute();
	}
	
}
