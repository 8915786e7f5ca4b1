/*
 * Carries two argument-free connection notifications across Binder. A caller holding a remote
 * IBinder wraps it in ConnectionCallbackProxy, whose methods write the interface token, send a
 * transaction code and wait for the reply. ConnectionCallbackStub on the receiving side matches
 * that code, checks the token and calls the subclass's onConnected or onDisconnected. Both sides
 * depend on the same name string and the same two codes.
 */
package com.valravik.proprietary.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL Interface defined for arbitrary messages responding from the
 * proprietary driver to standard driver
 */
public interface IConnectionCallback extends IInterface {
	void onConnected() throws RemoteException;
	void onDisconnected() throws RemoteException;

	abstract class ConnectionCallbackStub extends Binder implements IConnectionCallback {
		private static final String interfaceName = "com.valravik.proprietary.handler.IConnectionCallback";
		
		/**
		 * These codes must stay identical on both sides; swapping them would turn a connect notice
		 * into a disconnect.
		 */
		static final int onConnected = Binder.FIRST_CALL_TRANSACTION;
		static final int onDisconnected = Binder.FIRST_CALL_TRANSACTION + 1;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(interfaceName);
					return true;

				case onConnected:
					data.enforceInterface(interfaceName);
					onConnected();
					reply.writeNoException();
					return true;

				case onDisconnected:
					data.enforceInterface(interfaceName);
					onDisconnected();
					reply.writeNoException();
					return true;
			}

			// Codes not matched above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		public static class ConnectionCallbackProxy implements IConnectionCallback {
			public IBinder remote;

			public ConnectionCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(interfaceName);
					// Flags 0 makes this a blocking two-way call, so readException can rethrow any
					// exception the stub side recorded.
					remote.transact(onConnected, data, reply, 0);

					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onDisconnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(interfaceName);
					remote.transact(onDisconnected, data, reply, 0);

					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
