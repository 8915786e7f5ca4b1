/*
 * Passes status events across Binder, each an int type, an optional PhdInformation and a message.
 * StatusEventCallbackProxy writes them after the interface token, with a 1 or 0 marker in front of
 * the PhdInformation. StatusEventCallbackStub reads them in the same order before calling
 * onStatusEvent.
 */
package com.valravik.proprietary.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valravik.manager.PhdInformation;

/**
 * AIDL interface that contains the method definition for status updates
 * from proprietary driver to standard driver
 */
public interface IStatusEventCallback extends IInterface {
	void onStatusEvent(int type, PhdInformation phdInfo, String message) throws RemoteException;

	abstract class StatusEventCallbackStub extends Binder implements IStatusEventCallback {
		private static final String interfaceName = "com.valravik.proprietary.handler.IStatusEventCallback";
		
		static final int onStatusEvent = Binder.FIRST_CALL_TRANSACTION;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(interfaceName);
					return true;

				case onStatusEvent: {
					data.enforceInterface(interfaceName);
					int type = data.readInt();
					// A 0 marker yields null without touching the parcel further; otherwise
					// PhdInformation's parcel constructor reads its fields in the order
					// writeToParcel wrote them.
					PhdInformation phdInfo = data.readInt() != 0 ? PhdInformation.CREATOR.createFromParcel(data) : null;
					onStatusEvent(type, phdInfo, data.readString());
					reply.writeNoException();
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class StatusEventCallbackProxy implements IStatusEventCallback {
			public IBinder remote;
			
			public StatusEventCallbackProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onStatusEvent(int type, PhdInformation phdInfo, String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(interfaceName);
					data.writeInt(type);
					if (phdInfo != null) {
						data.writeInt(1);
						phdInfo.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The message is written after the PhdInformation, so its bytes must start
					// exactly where the stub's reader stops.
					data.writeString(message);
					// Flags 0 keeps the call two-way, and readException rethrows any failure the
					// stub recorded.
					remote.transact(onStatusEvent, data, reply, 0);

					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
