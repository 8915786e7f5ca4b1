/*
 * Lets the proprietary side push MDS data, metric lists with a table code, and status strings to
 * the standard driver over Binder. IntermediaryCallbackProxy flattens each call into a Parcel
 * behind the interface token and sends it with a fixed transaction code.
 * IntermediaryCallbackStub.onTransact reads the same fields back in the same order and calls the
 * subclass's method. Any change to argument order or codes must be made on both sides together.
 */
package com.valravik.proprietary.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;

import java.util.List;

/**
 * The AIDL interface to handle Intermediary calls from the proprietary to the standard driver
 */
public interface IIntermediaryCallback extends IInterface {
	void onMetricsUpdated(List<MetricIntermediary> mList, String tableCode) throws RemoteException;
	void onMdsReceived(MdsIntermediary mds) throws RemoteException;
	void onStatusMessage(String message) throws RemoteException;

	abstract class IntermediaryCallbackStub extends Binder implements IIntermediaryCallback {
		private static final String interfaceName = "com.valravik.proprietary.handler.IIntermediaryCallback";
		
		/**
		 * Only the number matters on the wire, not the order in which the methods are declared.
		 */
		static final int onMdsReceived = Binder.FIRST_CALL_TRANSACTION + 0;
		static final int onMetricsUpdated = Binder.FIRST_CALL_TRANSACTION + 1;
		static final int onStatusMessage = Binder.FIRST_CALL_TRANSACTION + 2;

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(interfaceName);
					return true;

				case onMdsReceived:
					data.enforceInterface(interfaceName);
					// A leading int flags presence: 0 delivers null without reading further, and
					// anything else parses an MdsIntermediary from the bytes that follow.
					onMdsReceived(data.readInt() != 0 ? MdsIntermediary.CREATOR.createFromParcel(data) : null);
					reply.writeNoException();
					return true;

				case onMetricsUpdated:
					data.enforceInterface(interfaceName);
					// Java evaluates arguments left to right, so the list is read before the table
					// code, matching the proxy's write order.
					onMetricsUpdated(data.createTypedArrayList(MetricIntermediary.CREATOR), data.readString());
					reply.writeNoException();
					return true;

				case onStatusMessage:
					data.enforceInterface(interfaceName);
					onStatusMessage(data.readString());
					reply.writeNoException();
					return true;
			}

			return super.onTransact(code, data, reply, flags);
		}

		public static class IntermediaryCallbackProxy implements IIntermediaryCallback {
			public IBinder remote;

			public IntermediaryCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onMdsReceived(MdsIntermediary mds) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(interfaceName);
					// The 1 or 0 marker lets a null MdsIntermediary cross the boundary; the stub
					// reads it before deciding whether to parse.
					if (mds != null) {
						data.writeInt(1);
						mds.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(onMdsReceived, data, reply, 0);

					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onMetricsUpdated(List<MetricIntermediary> mList, String tableCode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(interfaceName);
					// The list goes first and the table code second because the stub reads them in
					// that order.
					data.writeTypedList(mList);
					data.writeString(tableCode);
					remote.transact(onMetricsUpdated, data, reply, 0);

					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onStatusMessage(String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(interfaceName);
					data.writeString(message);
					// With flags 0 the caller blocks until the stub replies, and readException
					// then rethrows any exception recorded there; the finally block recycles both
					// parcels even if transact throws.
					remote.transact(onStatusMessage, data, reply, 0);

					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
