package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

/**
 * Sits under Notification.BASE_URI next to the event and read_status paths.
 */
public interface Source {

    /**
     * Sources URI
     */
    public static final Uri URI = Uri.withAppendedPath(Notification.BASE_URI, "source");
}
