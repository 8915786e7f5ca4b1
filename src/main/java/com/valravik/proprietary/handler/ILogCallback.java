/*
 * Sends log lines, each an int type and a message string, between processes over Binder;
 * LogCallbackProxy writes the token, type and message in that order, and LogCallbackStub reads
 * them back in the same order before calling onLog.
 */
package com.valravik.proprietary.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL interface that contains the method definition for LOG information
 * from proprietary driver to standard driver.
 */
public interface ILogCallback extends IInterface {
	void onLog(int type, String message) throws RemoteException;

	abstract class LogCallbackStub extends Binder implements ILogCallback {
		private static final String interfaceName = "com.valravik.proprietary.handler.ILogCallback";
		
		static final int onLog = Binder.FIRST_CALL_TRANSACTION;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(interfaceName);
					return true;

				case onLog:
					data.enforceInterface(interfaceName);
					// The int is read before the string because the proxy writes the type first;
					// swapping either side misreads the parcel.
					onLog(data.readInt(), data.readString());
					reply.writeNoException();
					return true;
			}

			return super.onTransact(code, data, reply, flags);
		}
		
		public static class LogCallbackProxy implements ILogCallback {
			public IBinder remote;

			public LogCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onLog(int type, String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(interfaceName);
					data.writeInt(type);
					data.writeString(message);
					// Parcels come from a pool, so the finally block returns both whether transact
					// succeeds or throws.
					remote.transact(onLog, data, reply, 0);

					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
