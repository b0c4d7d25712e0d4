/*
 * Builds the registration data the host extension library asks for: one extension record and one
 * notification source record, each a ContentValues filled from app resources and the package name.
 * The constructor keeps the context that every builder reads, and posts a setup notification when
 * the service is disabled. getSourceRegistrationConfigurations produces the single source through
 * getSourceRegistrationConfiguration. That method calls getMenuItemCount on each build to decide
 * how many action icons to attach. The notification API version lives in one method and is reused
 * in the extension record.
 */
package com.gmail.nagamatu.wristn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Wristn アプリに登録する Extension の情報
 */
public class WristnRegistrationInformation extends RegistrationInformation {
    /**
     * Application context
     */
    final Context mContext;

    /**
     * Throws on a null context. When the service is not enabled, the setup notification is shown,
     * built with Notification.Builder from API 11 and with the older constructor before that.
     */
    protected WristnRegistrationInformation(final Context context) {
        WristnLog.info("Wristn", "WristnRegistrationInformation: constructor");
        // The check runs before the assignment because mContext is final and every builder method
        // reads it; a null would otherwise fail later, far from its cause.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mContext = context;

        if (!WristnPreferenceActivity.isServiceEnabled(mContext)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                WristnPreferenceActivityV11.showSetupNotificationV11(mContext);
            } else {
                WristnPreferenceActivity.showSetupNotification(context);
            }
        }
    }

    /**
     * Gets the largest number of menu items among the sources.
     *
     * @param context The context.
     * @return Number of menu items, or -1 if the query fails.
     */
    public static int getMenuItemCount(final Context context)
    {
        // Starting at 0 means an empty cursor or a missing column gives 0, not -1.
        int menuItems = 0;
        try {
            Cursor cursor = context.getContentResolver()
                    .query(com.sonyericsson.extras.liveware.aef.registration.Display.URI, null, null, null, null);
            try {
                // getColumnIndex returns -1 when the column is absent, so all rows are skipped.
                int menuColumn = cursor.getColumnIndex("menuItems");
                if (menuColumn >= 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Keeps a running maximum; rows holding 2, 3 and 1 give 3.
                            if (menuItems < cursor.getInt(menuColumn)) {
                                menuItems = cursor.getInt(menuColumn);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                // Errors while reading rows are only printed here, so the method returns the
                // maximum reached so far rather than -1.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            WristnLog.error("Wristn", "getMenuItems: " + e);
            // With -1, every menuItems test in getSourceRegistrationConfiguration fails, so the
            // source gets no action icons.
            menuItems = -1;
        }

        return menuItems;
    }

    @Override
    public int getRequiredNotificationApiVersion() {
        // The same value is written as notificationApiVersion in getExtensionRegistrationConfiguration().
        WristnLog.info("Wristn", "getRequiredNotificationApiVersion: 2");
        return 2;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public int c() {
        return 0;
    }

    @Override
    public int d() {
        return 0;
    }

    public ContentValues getSourceRegistrationConfiguration(final String extension) {
        WristnLog.info("Wristn", "getSourceRegistrationConfiguration: " + extension);
        String iconSize30 = ExtensionUtils.getUriString(mContext, R.drawable.icn_30x30_message_notification);
        String iconSize18 = ExtensionUtils.getUriString(mContext, R.drawable.icn_18x18_message_notification);
        String iconSize18BW = ExtensionUtils.getUriString(mContext, R.drawable.icn_18x18_black_white_message_notification);
        String textToSpeech = mContext.getString(R.string.text_to_speech);

        ContentValues values = new ContentValues();
        values.put("enabled", true);
        values.put("iconUri1", iconSize30);
        values.put("iconUri2", iconSize18);
        values.put("iconUriBlackWhite", iconSize18BW);
        // Stamped with the current time in milliseconds on every build, so two builds of the same
        // source differ here.
        values.put("updateTime", System.currentTimeMillis());
        values.put("name", mContext.getString(R.string.source_name));
        // Carries the caller's id; getSourceRegistrationConfigurations passes
        // "EXTENSION_WRIST_NOTIFICATION".
        values.put("extension_specific_id", extension);
        values.put("packageName", mContext.getPackageName());
        values.put("textToSpeech", textToSpeech);

        // Queried afresh on every call, not cached, so the icons follow the display table as it is
        // now.
        int menuItems = getMenuItemCount(mContext);

        // The thresholds are cumulative. For example, 2 menu items add icons 1 and 2 (call,
        // reply), 3 or more add all three, and 0 or -1 add none.
        if (menuItems >= 1)
        {
            String actionIcon1 = ExtensionUtils.getUriString(mContext, R.drawable.actions_call);
            values.put("action_icon_1", actionIcon1);
        }
        if (menuItems >= 2)
        {
            String actionIcon2 = ExtensionUtils.getUriString(mContext, R.drawable.actions_reply);
            values.put("action_icon_2", actionIcon2);
        }
        if (menuItems >= 3)
        {
            String actionIcon3 = ExtensionUtils.getUriString(mContext, R.drawable.actions_view_in_phone);
            values.put("action_icon_3", actionIcon3);
        }

        return values;
    }

    @Override
    public boolean shouldRefreshSourcesOnCreate() {
        return true;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        WristnLog.info("Wristn", "getExtensionRegistrationConfiguration");
        String iconUri = ExtensionUtils.getUriString(mContext, R.drawable.icon_extension);
        String iconHostAppUri = ExtensionUtils.getUriString(mContext, R.drawable.icon);
        String configurationText = mContext.getString(R.string.configuration_text);
        String extensionName = mContext.getString(R.string.extension_name);

        ContentValues values = new ContentValues();
        // Chooses the preference activity by API level with the same HONEYCOMB test the
        // constructor uses for the setup notification.
        values.put(
                "configurationActivity",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                            WristnPreferenceActivityV11.class.getName() :
                            WristnPreferenceActivity.class.getName());
        values.put("configurationText", configurationText);
        values.put("extensionIconUri", iconUri);
        // A fixed string, so the extension key is the same on every registration.
        values.put("extension_key", "com.gmail.nagamatu.wristn.key");
        values.put("iconLargeUri", iconHostAppUri);
        values.put("name", extensionName);
        // Taken from getRequiredNotificationApiVersion() so both values always agree.
        values.put("notificationApiVersion", getRequiredNotificationApiVersion());
        values.put("packageName", mContext.getPackageName());

        return values;
    }

    @Override
    public ContentValues[] getSourceRegistrationConfigurations()
    {
        // The list always holds exactly one entry, so the returned array has length 1.
        List<ContentValues> sources = new ArrayList<ContentValues>();
        sources.add(getSourceRegistrationConfiguration("EXTENSION_WRIST_NOTIFICATION"));
        return sources.toArray(new ContentValues[sources.size()]);
    }
}
