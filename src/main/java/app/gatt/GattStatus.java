/*
 * Turns Bluetooth profile connection states and GATT status codes into the names of their platform
 * constants for log text. Each method is a switch that returns the decimal number as text for any
 * value it does not list, so neither method returns null.
 */
package app.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Readable names of the connection states and GATT status codes for the log; any other value is
 * given as its number.
 */
public class GattStatus {

  /**
   * For example, STATE_CONNECTED, which is 2, gives CONNECTED, and 7 gives "7".
   */
  public static String stateName(int state) {
    switch (state) {
      case BluetoothProfile.STATE_DISCONNECTED:
        return "DISCONNECTED";
      case BluetoothProfile.STATE_CONNECTING:
        return "CONNECTING";
      case BluetoothProfile.STATE_CONNECTED:
        return "CONNECTED";
      case BluetoothProfile.STATE_DISCONNECTING:
        return "DISCONNECTING";
      default:
        return String.valueOf(state);
    }
  }

  /**
   * Only the eleven listed statuses are named; GATT_SUCCESS, which is 0, gives GATT_SUCCESS. Any
   * code outside the switch, including ones from newer platform levels, comes back as its number.
   */
  public static String errorName(int status) {
    switch (status) {
      case BluetoothGatt.GATT_SUCCESS:
        return "GATT_SUCCESS";
      case BluetoothGatt.GATT_READ_NOT_PERMITTED:
        return "GATT_READ_NOT_PERMITTED";
      case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
        return "GATT_WRITE_NOT_PERMITTED";
      case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
        return "GATT_INSUFFICIENT_AUTHENTICATION";
      case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
        return "GATT_REQUEST_NOT_SUPPORTED";
      case BluetoothGatt.GATT_INVALID_OFFSET:
        return "GATT_INVALID_OFFSET";
      case BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION:
        return "GATT_INSUFFICIENT_AUTHORIZATION";
      case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
        return "GATT_INVALID_ATTRIBUTE_LENGTH";
      case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
        return "GATT_INSUFFICIENT_ENCRYPTION";
      case BluetoothGatt.GATT_CONNECTION_CONGESTED:
        return "GATT_CONNECTION_CONGESTED";
      case BluetoothGatt.GATT_FAILURE:
        return "GATT_FAILURE";
      default:
        return String.valueOf(status);
    }
  }
}
