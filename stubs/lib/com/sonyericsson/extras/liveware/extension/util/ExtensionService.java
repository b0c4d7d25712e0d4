/*
 * Stand-in for the watch host's extension library: the extension service, which takes the host's
 * intents and writes the extension's registration to the host.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.aef.notification.Source;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {
    private static final Uri EXTENSIONS_URI = Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration/extensions");

    private final String extensionKey;

    private boolean connected;

    public ExtensionService(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (getRegistrationInformation().shouldRefreshSourcesOnCreate()) {
            registerOrUpdate(true);
        }
    }

    /**
     * Dispatches the host's intents by action. Other intents pass through untouched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST".equals(action)) {
            onRegisterRequest();
            stopSelfCheck();
        } else if ("com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION".equals(action)) {
            onConnectionChanged(intent.getIntExtra("connection_status", 0) == 1);
            stopSelfCheck();
        } else if ("com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL".equals(action)) {
            if (extensionKey.equals(intent.getStringExtra("extension_key"))) {
                onViewEvent(intent);
            }
            stopSelfCheck();
        } else if ("com.sonyericsson.extras.liveware.aef.notification.REFRESH_REQUEST".equals(action)) {
            onRefreshRequest();
            stopSelfCheck();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Refresh request
     */
    protected abstract void onRefreshRequest();

    /**
     * View event: the host shows or acts on one of the extension's events.
     */
    protected abstract void onViewEvent(Intent intent);

    /**
     * @return The registration information.
     */
    protected abstract RegistrationInformation getRegistrationInformation();

    /**
     * @return Whether the service keeps running while the accessory is connected.
     */
    protected abstract boolean keepRunningWhenConnected();

    /**
     * Register result
     */
    public void onRegisterResult(boolean success) {
    }

    /**
     * Connection changed
     */
    protected void onConnectionChanged(boolean connected) {
        this.connected = connected;
    }

    /**
     * Register request
     */
    protected void onRegisterRequest() {
        registerOrUpdate(false);
    }

    /**
     * Source refresh result
     */
    public void onSourceRefreshResult(boolean success) {
    }

    /**
     * Stops the service unless it keeps running while the accessory is connected.
     */
    protected void stopSelfCheck() {
        if (!(keepRunningWhenConnected() && connected)) {
            stopSelf();
        }
    }

    /**
     * Writes the registration to the host: the extension, unless onlySources, and then each
     * source. A missing or refusing host gives a failed result.
     */
    protected void registerOrUpdate(boolean onlySources) {
        RegistrationInformation info = getRegistrationInformation();
        boolean ok = true;
        if (!onlySources) {
            ok = write(EXTENSIONS_URI, info.getExtensionRegistrationConfiguration(), "packageName = ?", new String[] { getPackageName() });
        }
        for (ContentValues source : info.getSourceRegistrationConfigurations()) {
            ok &= write(Source.URI, source, "extension_specific_id = ? AND packageName = ?",
                    new String[] { source.getAsString("extension_specific_id"), getPackageName() });
        }
        if (onlySources) {
            onSourceRefreshResult(ok);
        } else {
            onRegisterResult(ok);
        }
    }

    /**
     * Updates the matching row, or else inserts one.
     */
    private boolean write(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        ContentProviderClient client = getContentResolver().acquireContentProviderClient(uri);
        if (client == null) {
            return false;
        }
        try {
            return client.update(uri, values, where, selectionArgs) > 0 || client.insert(uri, values) != null;
        } catch (Exception e) {
            return false;
        } finally {
            client.release();
        }
    }
}
