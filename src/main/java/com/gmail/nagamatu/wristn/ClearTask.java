/*
 * Deletes all stored notification events in the background, then shows a toast with the outcome on
 * the UI thread; onPostExecute passes the value returned by clearData to showResult.
 */
package com.gmail.nagamatu.wristn;

import android.os.AsyncTask;
import android.widget.Toast;

class ClearTask extends AsyncTask<Void, Void, Integer> {
	
	final WristnPreferenceActivity activity;
	
	ClearTask(WristnPreferenceActivity a) {
		activity = a;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return clearData(params);
	}
	
	protected Integer clearData(Void... params) {
		return com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil.deleteAllEvents(activity);
	}

	@Override
	protected void onPostExecute(Integer result) {
		//クリアする結果を表示する
		showResult(result);
	}
	
	protected void showResult(Integer result) {
		// Only -1 counts as failure, so zero or any other returned value shows the success
		// message.
		if (result != -1) {
			Toast.makeText(activity, R.string.clear_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, R.string.clear_failure, Toast.LENGTH_SHORT).show();
		}
	}
}
