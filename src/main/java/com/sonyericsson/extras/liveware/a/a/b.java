package com.sonyericsson.extras.liveware.a.a;

import android.net.Uri;

/**
 * Both URIs hang off a.a, the same base as the sources URI.
 */
public interface b {
    /**
     * Events URI
     */
    public static final Uri a_3 = Uri.withAppendedPath(a.a, "event");

    /**
     * 既読状態の URI
     */
    public static final Uri b = Uri.withAppendedPath(a.a, "read_status");
}
