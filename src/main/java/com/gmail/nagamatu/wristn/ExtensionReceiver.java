/*
 * Forwards every broadcast it receives to the extension service matching the platform level,
 * reusing the incoming Intent so its action and extras reach that service unchanged.
 */
package com.gmail.nagamatu.wristn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExtensionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent in) {
		WristnLog.debug("Wristn", "onReceive: " + in.getAction());

		// Checks run from the newest level down, so a JELLY_BEAN_MR2 device gets the V18 service
		// even though it also passes the HONEYCOMB test.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			in.setClass(context, WristnExtensionServiceV18.class);
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			in.setClass(context, WristnExtensionServiceV11.class);
		} else {
			in.setClass(context, WristnExtensionService.class);
		}
		context.startService(in);
	}
}
