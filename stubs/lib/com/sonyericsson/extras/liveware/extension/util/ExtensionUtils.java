/*
 * Stand-in for the watch host's extension library: resource uris, and the check that the host
 * app sent an intent.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.content.Context;
import android.content.Intent;

public class ExtensionUtils {
    /**
     * @return The resource's uri, android.resource://package/id.
     */
    public static String getUriString(Context context, int resId) {
        return "android.resource://" + context.getPackageName() + "/" + resId;
    }

    /**
     * @return Whether the intent carries the host app's package name, as the host adds it.
     */
    public static boolean isHostAppIntent(Intent intent) {
        return "com.sonyericsson.extras.liveware".equals(intent.getStringExtra("aha_package_name"));
    }
}
