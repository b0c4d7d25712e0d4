/*
 * Stand-in for the watch host's extension library: the uri of the host's display rows, with
 * the columns width, height and menuItems.
 */
package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;

public interface Display {
    /**
     * Display URI
     */
    public static final Uri URI = Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration/display");
}
