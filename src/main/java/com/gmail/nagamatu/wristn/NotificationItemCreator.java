/*
 * Parcelable creator that rebuilds NotificationItem objects from a Parcel; the untyped
 * createFromParcel and newArray forward to the typed helper methods.
 */
package com.gmail.nagamatu.wristn;

import android.os.Parcel;
import android.os.Parcelable;

class NotificationItemCreator implements Parcelable.Creator {

	public NotificationItem createItem(Parcel src) {
		return new NotificationItem(src);
	}

	public NotificationItem[] newItemArray(int size) {
		return new NotificationItem[size];
	}

	public Object createFromParcel(Parcel source) {
		return createItem(source);
	}

	public Object[] newArray(int size) {
		return newItemArray(size);
	}
}
