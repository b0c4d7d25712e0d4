/*
 * Stand-in for the watch host's extension library: the base uri of the host's notification
 * provider. The library itself is not served by any registry.
 */
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

public interface Notification {
    /**
     * Base of the event and source uris
     */
    public static final Uri BASE_URI = Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification");
}
