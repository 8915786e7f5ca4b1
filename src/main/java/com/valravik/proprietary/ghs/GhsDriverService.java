package com.valravik.proprietary.ghs;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.ghs.control.GattCallback;

import com.valravik.proprietary.handler.IProprietaryDeviceHandler;

import java.util.HashMap;

/**
 * Service implementing the AIDL interface provided by the standard proprietary device handler.
 * When a connect call has to talk to BT, a reference to the GATT client is added to the map.
 */
public class GhsDriverService extends Service {
  /**
   * TAG name of the GHS driver
   */
  public static final String TAG = GhsDriverService.class.getName();

  /**
   * lock for synchronization
   */
  public static final Object lock = new Object();

  /**
   * hash map to keep track the all the GATT clients
   */
  public static HashMap<BluetoothDevice, GattCallback> gattClients
    = new HashMap<BluetoothDevice, GattCallback>();


  /**
   * Override of the onBind widget for defining the ghs driver service
   * @param intent the information about what the user wants to bind to
   * @return the implementation of the interface for AIDL communication
   */
  @Override
  public IBinder onBind(Intent intent) {
    // gattClients is static, so its entries would otherwise outlive the binding that made them.
    // Each bind starts from an empty map and gets a fresh handler.
    gattClients.clear();
    return new GhsDeviceHandler(getApplicationContext());
  }


  /**
   * The implementation of the proprietary device handler interface.
   */
  public static class GhsDeviceHandler extends IProprietaryDeviceHandler.ProprietaryDeviceHandlerStub {
    /**
     * Set by the connect transaction to the device last asked for. context is the application
     * context passed in from onBind.
     */
    public BluetoothDevice device;
    public Context context;

    public GhsDeviceHandler(Context context) {
      this.context = context;
    }

  }
}
