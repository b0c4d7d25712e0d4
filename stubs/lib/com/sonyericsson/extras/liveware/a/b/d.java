/*
 * Stand-in for the watch host's extension library: the uri of the host's display rows, with
 * the columns width, height and menuItems.
 */
package com.sonyericsson.extras.liveware.a.b;

import android.net.Uri;

public interface d {
    /**
     * Display URI
     */
    public static final Uri a_3 = Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration/display");
}
