/*
 * Honeycomb-and-later variant that reads the blacklist by calling getStringSet directly, without
 * reflection. It repeats the start-command dispatch on top of startCommandBase, so
 * WristnExtensionService's own dispatch does not also run.
 */
package com.gmail.nagamatu.wristn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

@TargetApi (Build.VERSION_CODES.HONEYCOMB)
public class WristnExtensionServiceV11 extends WristnExtensionService {
	@SuppressLint ("InlinedApi")
	public static boolean isBlacklistedFast (Context context, CharSequence packageName) {
		SharedPreferences prefs = context.getSharedPreferences (context.getPackageName () + "_preferences", Context.MODE_MULTI_PROCESS);
		Set<String> blacklist = prefs.getStringSet (context.getResources().getString (R.string.preference_key_blacklist), new HashSet<String>());
		return blacklist.contains (packageName);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Going through startCommandBase instead of super.onStartCommand keeps each ADD or REMOVE
		// from being handled twice.
		int result = super.startCommandBase (intent, flags, startId);

		if (intent != null) {
			WristnLog.debug ("Wristn", "onStartCommand: " + intent.getAction ());
			if ("com.gmail.nagamatu.wristn.action.ADD".equals(intent.getAction())) {
				addOrRemoveEvent (intent, true);
				stopSelfCheck();
			} else if ("com.gmail.nagamatu.wristn.action.REMOVE".equals(intent.getAction())) {
				addOrRemoveEvent (intent, false);
				stopSelfCheck();
			} else if ("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST".equals(intent.getAction())) {
				stopSelfCheck();
			}
		}

		return result;
	}

}
