/*
 * Stand-in for the watch host's extension library: the registration information that an
 * extension hands to the host.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {
    /**
     * @return The notification API version that the extension needs.
     */
    public abstract int getRequiredNotificationApiVersion();

    public abstract int b();

    public abstract int c();

    public abstract int d();

    /**
     * @return The extension's registration.
     */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    /**
     * @return The extension's sources.
     */
    public abstract ContentValues[] getSourceRegistrationConfigurations();

    /**
     * @return Whether the sources are refreshed each time the service is created.
     */
    public abstract boolean shouldRefreshSourcesOnCreate();
}
