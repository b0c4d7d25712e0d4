/*
 * Stand-in for the watch host's extension library: the extension's sources and events in the
 * host's notification provider.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Event;
import com.sonyericsson.extras.liveware.aef.notification.Source;

public class NotificationUtil {
    /**
     * @return The _id of this package's source with the given extension_specific_id, or -1 if
     *         there is none or the host can't be reached.
     */
    public static long getSourceId(Context context, String extensionSpecificId) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(Source.URI);
        if (client == null) {
            return -1;
        }
        try {
            Cursor cursor = client.query(Source.URI, new String[] { "_id" }, "extension_specific_id = ? AND packageName = ?",
                    new String[] { extensionSpecificId, context.getPackageName() }, null);
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : -1;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            return -1;
        } finally {
            client.release();
        }
    }

    /**
     * Deletes the events that match.
     *
     * @return How many events were deleted, or -1 when the host is missing or refuses.
     */
    public static int deleteEvents(Context context, String where, String[] selectionArgs) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(Event.URI);
        if (client == null) {
            return -1;
        }
        try {
            return client.delete(Event.URI, where, selectionArgs);
        } catch (Exception e) {
            return -1;
        } finally {
            client.release();
        }
    }

    /**
     * Deletes every event of this package's sources.
     *
     * @return How many events were deleted, or -1 when the host is missing or refuses.
     */
    public static int deleteAllEvents(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(Event.URI);
        if (client == null) {
            return -1;
        }
        try {
            int deleted = 0;
            Cursor cursor = client.query(Source.URI, new String[] { "_id" }, "packageName = ?",
                    new String[] { context.getPackageName() }, null);
            try {
                while (cursor.moveToNext()) {
                    deleted += client.delete(Event.URI, "sourceId = ?", new String[] { cursor.getString(0) });
                }
            } finally {
                cursor.close();
            }
            return deleted;
        } catch (Exception e) {
            return -1;
        } finally {
            client.release();
        }
    }
}
