/*
 * Binder stub for the notification-listener interface that unpacks incoming transactions and
 * dispatches them to the abstract cancel methods that subclasses implement. A descriptor query is
 * answered with the descriptor string, each cancel call is checked against it before its arguments
 * are read, and unknown codes go to the default Binder handling.
 */
package com.gmail.nagamatu.wristn;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class NotificationListenerStub extends Binder 
	implements NotificationListenerInterface {
	
	private static final String DESCRIPTOR = "com.gmail.nagamatu.wristn.IWristnNotificationListenerService";
	static final int TRANSACTION_cancelNotification = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_cancelAllNotifications = IBinder.FIRST_CALL_TRANSACTION + 1;
	
	public NotificationListenerStub() {
		// Registering this object under the descriptor lets queryLocalInterface return it directly
		// to callers in the same process.
		this.attachInterface(this, DESCRIPTOR);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
		throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_cancelNotification: {
			// Throws unless the caller wrote the matching descriptor first; the arguments must
			// then be read in pkg, tag, id order.
			data.enforceInterface(DESCRIPTOR);
			cancelNotification(data.readString(), data.readString(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_cancelAllNotifications: {
			data.enforceInterface(DESCRIPTOR);
			cancelAllNotifications();
			reply.writeNoException();
			return true;
		}
		}
		
		return super.onTransact(code, data, reply, flags);
	}
}
