package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

/**
 * Both URIs hang off Notification.BASE_URI, the same base as the sources URI.
 */
public interface Event {
    /**
     * Events URI
     */
    public static final Uri URI = Uri.withAppendedPath(Notification.BASE_URI, "event");

    /**
     * 既読状態の URI
     */
    public static final Uri READ_STATUS_URI = Uri.withAppendedPath(Notification.BASE_URI, "read_status");
}
