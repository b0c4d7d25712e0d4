/*
 * Settings screen that connects its read-me, activation and clear preferences to click listeners
 * and checks whether this app's notification access is switched on. Clicks raise dialog ids 1 and
 * 2, which onCreateDialog builds, or open system settings through getNotificationSettingsIntent.
 * isServiceEnabled joins the accessibility check with, from API 18, the notification-listener
 * check, and removes setup notification id 0 once either check passes. The activity finishes
 * itself whenever it is paused.
 */
package com.gmail.nagamatu.wristn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

public class WristnPreferenceActivity extends PreferenceActivity {

    /**
     * The same choice of settings screen is made by GotoSettingsClickListener, so the two should
     * stay in step.
     */
    public static Intent getNotificationSettingsIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        } else {
            return new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        }
    }

	public static void showSetupNotification(Context context) {
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon, 
				context.getResources().getString(R.string.notification_setup_title), 
				System.currentTimeMillis());
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and
		// FLAG_ONE_SHOT lets the new one fire only once.
		n.setLatestEventInfo(context, 
				context.getResources().getString(R.string.notification_setup_title), 
				context.getResources().getString(R.string.notification_setup_text),
				PendingIntent.getActivity(context, 0, getNotificationSettingsIntent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT));
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// Id 0 is the id that isServiceEnabled cancels, and posting again replaces the
		// notification instead of adding a second one.
		mgr.notify(0, n);
	}

	public static boolean isServiceEnabled(Context context) {
        boolean ret = isAccessibilityServiceEnabled(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Either mechanism is enough; the listener setting is consulted only from API 18.
            ret |= isNotificationListenerEnabled(context);
        }
        if (ret) {
            // Remove the setup notification (id 0)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
        }
		return ret;
	}
	
	/**
	 * Yes starts the deletion through ClearConfirmListener, and No cancels the dialog.
	 */
	private Dialog createClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.preference_option_clear_txt)
		.setTitle(R.string.preference_option_clear)
		.setIcon(android.R.drawable.ic_input_delete)
		.setPositiveButton(android.R.string.yes, new ClearConfirmListener(this))
		.setNegativeButton(android.R.string.no, new CancelClickListener(this));
		return builder.create();
	}
	
	/**
	 * Splits the enabled_notification_listeners secure setting on colons and returns true if any
	 * entry is a component of this package. Example: for package p, the value "a/X:p/Svc" gives
	 * "a/X" and "p/Svc", and the second entry matches.
	 */
	private static boolean isNotificationListenerEnabled(Context context) {
		boolean enabled = false;
		 
		String listeners = Settings.Secure.getString(context.getContentResolver(),
		                "enabled_notification_listeners");
		 
		if (!TextUtils.isEmpty(listeners)) {
			WristnLog.info("Wristn", "Enabled listener: " + listeners);
			String[] names = listeners.split(":");
			for (String name : names) {
				// The trailing slash keeps a package such as p.other from matching p.
				if (name.startsWith(context.getPackageName() + "/")) {
					enabled = true;
				}
			}
		} else {
			WristnLog.info("Wristn", "No enabled listener");
		}
		 
		return enabled;
	}
	
	/**
	 * True only when accessibility is switched on globally and the colon-split list of enabled
	 * services contains this package's NotificationProxyService component, compared ignoring case.
	 */
	private static boolean isAccessibilityServiceEnabled(Context context) {
		String service = context.getPackageName() + "/" + NotificationProxyService.class.getName();
		boolean enabled = false;
		int accessibilityEnabled = 0;  
		try {
			// A missing setting leaves accessibilityEnabled at 0, so the method returns false.
			accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(),
					android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch(Settings.SettingNotFoundException e) {
			WristnLog.info("Wristn", "Error finding setting, default accessibility to not found: " + e.getMessage());
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
		  
		if (accessibilityEnabled == 1) {

			String settingValue = Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessibilityService = mStringColonSplitter.next();
	                      
					if (accessibilityService.equalsIgnoreCase(service)) {
						enabled = true;
					}
				}
			}
		}
		return enabled;
	}
	
	/**
	 * The title combines the app name and the version, and "0.00" stays as the version if the
	 * package lookup fails.
	 */
	protected Dialog createReadMeDialog() {
		String version = "0.00";
		try {
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.preference_option_read_me_txt)
		.setTitle(getResources().getString(R.string.app_name) + " v" + version)
		.setIcon(R.drawable.icon)
		.setPositiveButton(android.R.string.ok, new DismissClickListener(this));
		// While access is off, the message is replaced and a neutral button that leads to the
		// settings screen is added.
		if (!isServiceEnabled(this)) {
			builder.setNeutralButton(R.string.goto_accessibility_setting, new GotoSettingsClickListener(this))
			.setMessage(getResources().getString(R.string.preference_option_read_me) + getResources().getString(R.string.preference_option2_read_me_txt));
		}
		return builder.create();
	}

	/**
	 * Each key looked up here must exist in R.xml.preferences, because the result of
	 * findPreference is used directly.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WristnLog.info("Wristn", getClass().getSimpleName() + "#onCreate");
		addPreferencesFromResource(R.xml.preferences);
		Preference readMe = findPreference(getText(R.string.preference_key_read_me));
		readMe.setOnPreferenceClickListener(new ReadMeClickListener(this));
		Preference isActive = findPreference(getText(R.string.preference_key_is_active));
		isActive.setOnPreferenceClickListener(new ActiveClickListener(this));
		Preference clear = findPreference(getString(R.string.preference_key_clear));
		clear.setOnPreferenceClickListener(new ClearClickListener(this));
		// The clear option is only kept when the host app opens this screen
		if (!ExtensionUtils.isHostAppIntent(getIntent())) {
			clear = findPreference(getString(R.string.preference_key_clear));
			getPreferenceScreen().removePreference(clear);
		}
	}
	
	/**
	 * Returns null after a warning for any id other than 1 or 2.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = createReadMeDialog();
			break;
		case 2:
			dialog = createClearDialog();
			break;
		default:
			WristnLog.warn("Wristn", "Not a valid dialog id: " + id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Finishing here means that any pause, including opening system settings from this screen,
	 * closes the activity.
	 */
	public void onPause() {
		super.onPause();
		finish();
		WristnLog.info("Wristn", getClass().getSimpleName() + "#onPause");
	}
	
	/**
	 * Once access is on, the activation preference is disabled and shows the done summary.
	 */
	public void onResume() {
		super.onResume();
		Preference isActive = findPreference(getText(R.string.preference_key_is_active));
		isActive.setEnabled(!isServiceEnabled(this));
		if (isServiceEnabled(this)) {
			isActive.setSummary(R.string.preference_option_is_active_done);
		}
	}
}
