package com.sonyericsson.extras.liveware.a.a;

import android.net.Uri;

/**
 * Sits under a.a next to the event and read_status paths.
 */
public interface c {

    /**
     * Sources URI
     */
    public static final Uri a_3 = Uri.withAppendedPath(a.a, "source");
}
