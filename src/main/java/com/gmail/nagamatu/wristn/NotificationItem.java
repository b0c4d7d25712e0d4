/*
 * Holds one captured notification (source package, display text, time and icon id) and carries it
 * between components as a Parcelable. The context-based constructor builds the text by inflating
 * the notification's remote views and gathering their text. It falls back to the ticker text when
 * inflation fails or yields nothing, and stores a null result as an empty string. The parcel
 * constructor and writeToParcel share one fixed field order.
 */
package com.gmail.nagamatu.wristn;

import android.app.Notification;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

public class NotificationItem implements Parcelable {
	public final String packageName;
	public final String text;
	public final long timestamp;
	public final int icon;

	/**
	 * Android uses this creator to rebuild items from a parcel, for instance from an Intent extra.
	 */
	public static final Parcelable.Creator<NotificationItem> CREATOR = new NotificationItemCreator();

	public NotificationItem(Context context, String packageName, Notification notification, long timestamp) {
		CharSequence text = null;
		this.packageName = packageName;
		// The stored time is always taken from the clock at construction, in both value
		// constructors.
		this.timestamp = System.currentTimeMillis();

		if (notification == null) {
			this.text = "";
			this.icon = 0;
		} else {
			this.icon = notification.icon;

			if (notification.contentView != null) {
				try {
					// Inflation can throw for views the app cannot build, so any exception only
					// leads to the ticker-text fallback below.
					View root = notification.contentView.apply(context, null);
					text = WristnExtensionService.collectViewText(root, "");
				} catch (Exception e) {
					text = null;
				}

				if (TextUtils.isEmpty(text)) {
					text = notification.tickerText;
				}
			} else {
				text = notification.tickerText;
			}

			if (text == null) {
				this.text = "";
			} else {
				this.text = text.toString();
			}

			WristnLog.debug("Wristn", "NotificationItem: " + this.text);
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later value.
	 */
	public NotificationItem(Parcel parcel) {
		packageName = parcel.readString();
		text = parcel.readString();
		timestamp = parcel.readLong();
		icon = parcel.readInt();
	}

	public NotificationItem(String packageName, String text, long timestamp) {
		this(packageName, text, timestamp, 0);
	}

	public NotificationItem(String packageName, String text, long timestamp, int icon) {
		this.packageName = packageName;
		this.text = text;
		this.timestamp = System.currentTimeMillis();
		this.icon = icon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeString(text);
		dest.writeLong(timestamp);
		dest.writeInt(icon);
	}
}
