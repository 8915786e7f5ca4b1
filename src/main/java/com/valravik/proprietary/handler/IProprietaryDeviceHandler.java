/*
 * Receives driver requests over Binder and serves them for the GHS driver.
 * ProprietaryDeviceHandlerStub.onTransact switches on the transaction code. Some cases answer with
 * fixed driver data, and the set...Callback cases turn an incoming binder into a callback object
 * stored in static fields of CallbackDispatcher. The connect case builds a GattCallback and starts
 * or resumes a Bluetooth LE GATT connection. State lives outside the stub, in CallbackDispatcher,
 * GattUuids and GhsDriverService's shared map, so each setting persists across calls.
 */
package com.valravik.proprietary.handler;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import app.ghs.control.CallbackDispatcher;
import app.ghs.control.GattCallback;
import app.ghs.control.GattUuids;
import app.ghs.control.PhdGattHandler;

import com.valravik.manager.PhdInformation;
import com.valravik.manager.ProprietaryDriverPhdInfo;
import com.valravik.proprietary.ghs.GhsDriverService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Interface for proprietary driver to talk with standard driver
 */
public interface IProprietaryDeviceHandler extends IInterface {
	abstract class ProprietaryDeviceHandlerStub extends Binder implements IProprietaryDeviceHandler {
		private static final String interfaceName = "com.valravik.proprietary.handler.IProprietaryDeviceHandler";

		/**
		 * Each code must match the caller's numbering, since callers pick a case by these
		 * integers, not by names.
		 */
		static final int getDriverName = IBinder.FIRST_CALL_TRANSACTION;
		static final int getDriverInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int clearDriverInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int setStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 3;

		static final int setIntermediaryCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int setLogCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int connect = IBinder.FIRST_CALL_TRANSACTION + 6;

		static final int setDriverSettings = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int getVersion = IBinder.FIRST_CALL_TRANSACTION + 8;


		public ProprietaryDeviceHandlerStub() {
			// Registering the descriptor lets queryLocalInterface on this binder return the stub
			// itself for callers in the same process.
			attachInterface(this, interfaceName);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(interfaceName);
					return true;

				case getDriverName:
					data.enforceInterface(interfaceName);
					// The no-exception header comes before the payload, so the caller reads its
					// exception status first and then the name.
					reply.writeNoException();
					reply.writeString("GHS devices");
					return true;

				case getDriverInfo: {
					data.enforceInterface(interfaceName);
					List<ProprietaryDriverPhdInfo> info = new ArrayList<>();

					// A single driver entry is returned: the GHS service UUID, one code, and scan
					// mode 1.
					ProprietaryDriverPhdInfo driverInfo = new ProprietaryDriverPhdInfo();

					driverInfo.serviceUuid = new ParcelUuid(GattUuids.ghsService);
					if (!driverInfo.codes.contains(528457L)) {
						driverInfo.codes.add(528457L);
					}

					driverInfo.mode = 1;

					info.add(driverInfo);

					reply.writeNoException();
					reply.writeTypedList(info);
					return true;
				}

				case clearDriverInfo:
					data.enforceInterface(interfaceName);
					reply.writeNoException();
					return true;

				case getVersion: {
					data.enforceInterface(interfaceName);
					// The caller's version string is only logged; the reply is the fixed
					// implemented version whatever was sent.
					String version = data.readString();
					Log.i(GhsDriverService.TAG, "AdapterManager AIDL version is " + version);
					// Implemented version
					String v = "0.1";

					reply.writeNoException();
					reply.writeString(v);
					return true;
				}

				case connect: {
					data.enforceInterface(interfaceName);
					// Each parcelable argument is preceded by an int marker, with 0 meaning null,
					// in the order device then info.
					BluetoothDevice device = data.readInt() != 0 ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
					PhdInformation info = data.readInt() != 0 ? PhdInformation.CREATOR.createFromParcel(data) : null;

					IBinder taCallback = data.readStrongBinder();
					IConnectionCallback callback = null;

					if (taCallback != null) {
						// queryLocalInterface returns the object directly when the callback lives
						// in this process; otherwise the binder is wrapped in a proxy that
						// marshals each call.
						IInterface ti = taCallback.queryLocalInterface("com.valravik.proprietary.handler.IConnectionCallback");
						if (ti != null && ti instanceof IConnectionCallback)
							callback = (IConnectionCallback) ti;
						else
							callback = new IConnectionCallback.ConnectionCallbackStub.ConnectionCallbackProxy(taCallback);
					}

					// The cast requires this stub to be a GhsDriverService.GhsDeviceHandler, which
					// gives access to the bound context and stores the device for later calls.
					GhsDriverService.GhsDeviceHandler handler = (GhsDriverService.GhsDeviceHandler) this;
					handler.device = device;
					CallbackDispatcher.connectionCallback = callback;

					Log.i(GhsDriverService.TAG, "PhdInformation Name:   " + info.name
						+ "\n               Address: " + info.address
						+ "\n               Number of specializations " + info.specializations.size());

					GattCallback gc = new GattCallback(info, handler.context, true);
					// When the new callback's session already reports connected, nothing is
					// registered or started, and the call still replies without error.
					if (gc.session.connected) {
						Log.w(GhsDriverService.TAG, "Device already connected. Ignoring.");
					} else {
            // The shared map is written under the service lock; put replaces any earlier callback
            // stored for the same device.
            synchronized (GhsDriverService.lock) {
              GhsDriverService.gattClients.put(handler.device, gc);
            }

						PhdGattHandler session = gc.session;
						// No GATT object yet means a fresh connection; an existing but
						// disconnected one is reconnected instead.
						if(session.gatt == null) {
							// From API 23 the public connectGatt overload takes a transport, which
							// forces LE rather than letting the system pick.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								Log.i(GhsDriverService.TAG,"Using the standard call that explicitly specifies transport.");
								device.connectGatt(handler.context, false, gc, BluetoothDevice.TRANSPORT_LE);
							}
							else {
								Log.i(GhsDriverService.TAG, "Using reflection call");
								Method m;
								boolean reflected = false;
								try {
									// Before API 23 the four-argument overload is looked up by
									// reflection; any of the caught errors leaves reflected false.
									m = device.getClass()
										.getMethod("connectGatt", new Class[] {Context.class, boolean.class, BluetoothGattCallback.class, int.class});
									m.invoke(device, new Object[] {
										handler.context,
										false,
										gc,
										BluetoothDevice.TRANSPORT_LE
									});
									reflected = true;
								} catch (NoSuchMethodException e) {
									Log.e(GhsDriverService.TAG, "No such method Exception; " + e.getMessage());
								} catch (IllegalAccessException e) {
									Log.e(GhsDriverService.TAG, "Illegal Access Exception; " + e.getMessage());
								} catch (IllegalArgumentException e) {
									Log.e(GhsDriverService.TAG, "Illegal arguement Exception; " + e.getMessage());
								} catch (InvocationTargetException e) {
									Log.e(GhsDriverService.TAG, "Invocation Target Exception; " + e.getMessage());
								}
								// Reached only when reflection failed; the three-argument call
								// leaves the choice of transport to the system.
								if (!reflected) {
									Log.v(GhsDriverService.TAG, "Problems trying the reflection, using standard connect that does not specify transport.");
									device.connectGatt(handler.context, false, gc);
								}
							}
						}
						else if (session.connected == false) {
							BluetoothGatt gatt = gc.session.gatt;
							if(gatt != null) {
                gatt.connect();
							}

						}
					}

					reply.writeNoException();
					return true;
				}

				case setStatusCallback: {
					data.enforceInterface(interfaceName);
					IBinder taCallback;
					taCallback = data.readStrongBinder();
					IStatusEventCallback callback = null;

					if(taCallback != null) {
						// Same pattern as connect: a local object is used as is, a remote binder
						// gets a proxy, and a null binder stores null, clearing any earlier
						// callback.
						IInterface ti = taCallback.queryLocalInterface("com.valravik.proprietary.handler.IStatusEventCallback");
						if(ti != null && ti instanceof IStatusEventCallback)
							callback = (IStatusEventCallback)ti;
						else
							callback = new IStatusEventCallback.StatusEventCallbackStub.StatusEventCallbackProxy(taCallback);
					}

					Log.i(GhsDriverService.TAG, "IStatusEventCallback set");
					CallbackDispatcher.statusCallback = callback;

					reply.writeNoException();
					return true;
				}

				case setIntermediaryCallback: {
					data.enforceInterface(interfaceName);
					IBinder taCallback;
					taCallback = data.readStrongBinder();
					IIntermediaryCallback callback = null;

					if(taCallback != null) {
						IInterface ti = taCallback.queryLocalInterface("com.valravik.proprietary.handler.IIntermediaryCallback");
						if(ti != null && ti instanceof IIntermediaryCallback)
							callback = (IIntermediaryCallback)ti;
						else
							callback = new IIntermediaryCallback.IntermediaryCallbackStub.IntermediaryCallbackProxy(taCallback);
					}


					Log.i(GhsDriverService.TAG, "IIntermediaryCallback set");

					// Stored in a static field, so it replaces the previous callback for every
					// handler instance.
					CallbackDispatcher.intermediaryCallback = callback;

					reply.writeNoException();
					return true;
				}

				case setLogCallback: {
					data.enforceInterface(interfaceName);
					IBinder taCallback;
					taCallback = data.readStrongBinder();
					ILogCallback callback = null;

					if(taCallback != null) {
						IInterface ti = taCallback.queryLocalInterface("com.valravik.proprietary.handler.ILogCallback");
						if(ti != null && ti instanceof ILogCallback)
							callback = (ILogCallback)ti;
						else
							callback = new ILogCallback.LogCallbackStub.LogCallbackProxy(taCallback);
					}

					Log.i(GhsDriverService.TAG, "ILogCallback set");
					CallbackDispatcher.logCallback = callback;

					reply.writeNoException();
					return true;
				}

				case setDriverSettings:
					data.enforceInterface(interfaceName);
					// Any nonzero int enables deletion, and the flag is stored in a static field
					// of GattUuids.
					boolean deleteStored = data.readInt() != 0;
					Log.i(GhsDriverService.TAG, "Setting the delete stored data option to " + deleteStored);
					GattUuids.deleteStoredRecords = deleteStored;
					reply.writeNoException();
					// After the exception header, the reply carries 1.
					reply.writeInt(1);
					return true;
			}

			// Unmatched codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
