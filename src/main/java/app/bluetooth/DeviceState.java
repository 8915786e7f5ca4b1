/*
 * Enumerates connection, pairing, scanning and driver states, each with a fixed integer code.
 * BY_CODE maps a code back to its constant and returns null for an unlisted code.
 */
package app.bluetooth;

import java.util.HashMap;
import java.util.Map;

public enum DeviceState {
  CONNECTING(0),
  CONNECTED(1),
  SERVICE_DISCOVERY_DONE(2),
  DIS_READ(3),
  DISCONNECTED(4),
  MDS_DONE(5),
  MEASUREMENT_TRANSFER_READY(6),
  RACP_DONE(7),
  PAIRING(8),
  PAIRED(9),
  UNPAIRED(10),
  PASSKEY_PIN(11),
  PASSKEY_REQUEST(12),
  CONFIRMATION_REQUEST(13),
  CLASSIC_SCAN_STARTED(14),
  BTLE_SCAN_STARTED(15),
  SCANNING_PAUSED(16),
  SCANNING_STOPPED(17),
  BTLE_SCANNING_FAILED(18),
  PROPRIETARY_DRIVER_INSTALLED(19),
  PROPRIETARY_DRIVER_REMOVED(20),
  PROPRIETARY_DRIVER_BAD(21),
  SPONTANEOUS_BLUETOOTH_SHUTDOWN(22),
  BLUETOOTH_TURNED_ON(23),

  PROPRIETARY(24),

  UNKNOWN(100);

  public static final Map<Integer, DeviceState> BY_CODE = new HashMap<>();

  public final int code;

  DeviceState(int code) {
    this.code = code;
  }

  static {
    // Done in a static block because enum constructors run before the enum's static fields are
    // initialized; each code must be distinct or a later constant replaces an earlier one.
    for (DeviceState d : values()) BY_CODE.put(d.code, d);
  }
}
