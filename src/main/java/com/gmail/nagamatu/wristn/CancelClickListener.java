/*
 * Dialog button handler that cancels its own dialog; the stored activity is not used when the
 * button is clicked.
 */
package com.gmail.nagamatu.wristn;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	
	final WristnPreferenceActivity activity;
	
	CancelClickListener(WristnPreferenceActivity a) {
		activity = a;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}

}
