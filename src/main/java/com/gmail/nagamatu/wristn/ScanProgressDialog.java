/*
 * Progress dialog that starts a new ScanThread each time the dialog starts, so the installed-app
 * scan runs while its progress bar is visible.
 */
package com.gmail.nagamatu.wristn;

import android.app.ProgressDialog;
import android.content.Context;

class ScanProgressDialog extends ProgressDialog {
	
	final WristnPreferenceActivityV11 activity;
	private Thread thread;
	ScanProgressDialog(WristnPreferenceActivityV11 a, Context c) {
		super(c);
		activity = a;
	}

	@Override
	public void onStart() {
		super.onStart();
		thread = new ScanThread(this);
		thread.start();
	}

}
