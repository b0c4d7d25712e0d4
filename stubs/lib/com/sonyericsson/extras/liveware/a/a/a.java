/*
 * Stand-in for the watch host's extension library: the base uri of the host's notification
 * provider. The library itself is not served by any registry.
 */
package com.sonyericsson.extras.liveware.a.a;

import android.net.Uri;

public interface a {
    /**
     * Base of the event and source uris
     */
    public static final Uri a = Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification");
}
