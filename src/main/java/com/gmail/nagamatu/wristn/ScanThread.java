/*
 * Runs the app scan for the dialog's activity and ignores its exceptions, then dismisses the
 * dialog if it is still showing and the activity is not finishing.
 */
package com.gmail.nagamatu.wristn;

class ScanThread extends Thread {
	
	final ScanProgressDialog dialog;
	
	ScanThread(ScanProgressDialog d) {
		dialog = d;
	}
	
	@Override
	public void run() {
		try {
			//インストール済みのアプリをスキャン
			WristnPreferenceActivityV11.runScan(dialog.activity, dialog);
		} catch (Exception e) {
		}
		if (!dialog.activity.isFinishing() && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
