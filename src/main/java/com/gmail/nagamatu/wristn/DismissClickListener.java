/*
 * Dialog button handler that dismisses its own dialog; the stored activity is not used when the
 * button is clicked.
 */
package com.gmail.nagamatu.wristn;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	
	final WristnPreferenceActivity activity;
	
	DismissClickListener(WristnPreferenceActivity a) {
		activity = a;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

}
