/*
 * Static constants and helpers for a GHS sensor link. It holds the 128-bit UUIDs of the GHS
 * service and its characteristics, plus generic attribute, battery and device-information UUIDs,
 * an enum of BLE outcomes and one shared mutable flag. describeUuid maps a UUID to a readable
 * label. readUint48 assembles a six-byte little-endian value.
 */
package app.ghs.control;

import java.util.UUID;

public class GattUuids {

  public static final String TAG = GattUuids.class.getName();

  /**
   * Kinds of outcome reported for BLE operations: command and write completions or failures,
   * service discovery results, sensor disconnection, partial updates and shutdown.
   */
  public enum BleEvent {
    COMMAND_DONE,
    COMMAND_RECORD_DONE,
    WRITE_FAILURE,
    WRITE_DONE,
    WRITE_DESCRIPTOR_FAILURE,
    WRITE_DESCRIPTOR_DONE,
    SERVICE_DISCOVERY_FAILURE,
    SERVICE_DISCOVERY_DONE,
    SENSOR_DISCONNECTED,
    PARTIAL_UPDATE,
    SHUTDOWN,
  }



  /**
   * The four GHS UUIDs share one 128-bit pattern and differ only in the first group; describeUuid
   * labels the first as the service and the other three as characteristics.
   */
  public static final UUID ghsService =
      UUID.fromString("0000F990-0000-1000-8000-00805F9B34FB");
  public static final UUID ghsControlPoint =
      UUID.fromString("0000F991-0000-1000-8000-00805F9B34FB");
  public static final UUID ghsHeaderResponse =
      UUID.fromString("0000F992-0000-1000-8000-00805F9B34FB");
  public static final UUID ghsMsmtResponse =
      UUID.fromString("0000F993-0000-1000-8000-00805F9B34FB");


  public static final UUID genericAttribute =
      UUID.fromString("00001801-0000-1000-8000-00805F9B34FB");

  public static final UUID batteryService =
      UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
  public static final UUID batteryLevel =
      UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

  public static final UUID deviceInfoService =
      UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
  public static final UUID systemId =
      UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
  public static final UUID modelNumber =
      UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
  public static final UUID serialNumber =
      UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
  public static final UUID firmwareRevision =
      UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
  public static final UUID hardwareRevision =
      UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
  public static final UUID softwareRevision =
      UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
  public static final UUID manufacturerName =
      UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

  public static final UUID regCertDataList =
      UUID.fromString("00002A2A-0000-1000-8000-00805F9B34FB");

  /**
   * describeUuid has no branch for this descriptor or for the two battery UUIDs, so for them it
   * returns unknown.
   */
  public static final UUID clientConfigDescriptor =
      UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

  /**
   * Mutable static, so one value is shared by every user of the class in the process; it starts
   * false.
   */
  public static boolean deleteStoredRecords = false;

  /**
   * Tests the argument against each constant with equals in a fixed order and returns the first
   * match's label, else unknown; a null uuid throws NullPointerException at the first comparison.
   */
  public static String describeUuid(UUID uuid) {
    if (uuid.equals(ghsService)) {
      return "GHS service";
    } else if (uuid.equals(ghsControlPoint)) {
      return "GHS control point characteristic";
    } else if (uuid.equals(ghsHeaderResponse)) {
      return "GHS Header response characteristic";
    } else if (uuid.equals(ghsMsmtResponse)) {
      return "GHS Msmt response characteristic";
    } else if (uuid.equals(genericAttribute)) {
      return "Generic Attribute";
    } else if (uuid.equals(deviceInfoService)) {
      return "Device Information Service";
    } else if (uuid.equals(systemId)) {
      return "System Id";
    } else if (uuid.equals(modelNumber)) {
      return "Model number";
    } else if (uuid.equals(serialNumber)) {
      return "Serial Number";
    } else if (uuid.equals(firmwareRevision)) {
      return "Firmware revision";
    } else if (uuid.equals(hardwareRevision)) {
      return "Hardware revision";
    } else if (uuid.equals(softwareRevision)) {
      return "Software revision";
    } else if (uuid.equals(manufacturerName)) {
      return "Manufacturer name";
    } else if (uuid.equals(regCertDataList)) {
      return "RegCertDataList";
    }

    return "unknown";
  }

  /**
   * Reads the first six bytes least significant first, so data[5] ends up in the top byte of the
   * 48-bit result and data[0] in the lowest; e.g. {0x01,0x02,0x03,0x04,0x05,0x06} gives
   * 0x060504030201. Throws if data has fewer than six bytes and ignores any beyond.
   */
  public static long readUint48(byte[] data) {
    long tmp = 0;
    int length = 6;
    for (int i = 0; i < length; i++) {
      tmp <<= 8;
      // Masking with 0xFF stops a negative byte from sign-extending, so 0xF0 adds 240 rather than
      // -16; shifting before each add pushes the bytes read earlier up by eight bits.
      tmp += (data[length - 1 - i] & 0xFF);
    }

    return tmp;
  }
}
