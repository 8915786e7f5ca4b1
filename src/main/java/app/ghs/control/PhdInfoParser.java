/*
 * Parses a byte record describing a health device into the PhdInformation held by a
 * TimeSyncConfig: system id, specialization list and descriptive strings. The constructor walks
 * the array with one running offset, reading fixed fields, then a counted list, then
 * length-prefixed strings, then optional strings selected by flag bits. Each read is guarded by
 * hasBytes, and any shortfall returns at once, leaving fields already written in place.
 */
package app.ghs.control;

import android.util.Log;

import com.valravik.intermediary.SpecializationStruct;
import com.valravik.manager.PhdInformation;

import app.bluetooth.BluetoothUtils;
import app.bluetooth.TimeSyncConfig;

import java.nio.charset.StandardCharsets;

public class PhdInfoParser {

  public static final String TAG = PhdInfoParser.class.getName();

  public PhdInfoParser(byte[] data, TimeSyncConfig config) {
    // The fixed part runs through byte 14, the specialization count, so at least 15 bytes are
    // required.
    if (!hasBytes(data, 0, 15)) {
      return;
    }
    int offset = 2;
    // Flags are little-endian in bytes 2 and 3; bits 0 to 4 select the optional fields read at the
    // end.
    int flags = ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    int mbi = data[offset++];
    byte[] conversionBuffer = new byte[8];
    // The system id is taken from bytes 6 to 13 by fixed position, so byte 5 is skipped.
    System.arraycopy(data, 6 , conversionBuffer, 0, 8);
    // reverse the byte order of the system id before formatting it as hex
    byte[] reversedBuffer = new byte[8];
    for (int i = 0; i < 8; i++) {
      reversedBuffer[7 - i] = conversionBuffer[i];
    }
    config.phdInformation.setSystemId(
    BluetoothUtils.toHexString(reversedBuffer, ""));

    offset = 14;
    int specializations = data[offset++] & 0xFF;
    // Cleared before filling so a second parse replaces the list instead of appending; an early
    // return leaves only the entries read so far.
    config.phdInformation.specializations.clear();
    for (int i = 0; i < specializations; i++) {
      if (!hasBytes(data, offset, 4)) {
        return;
      }
      int code = ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      int typeRev = ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      // Each entry is four bytes, a little-endian code and then a type revision; the code is
      // offset by 0x80000, and entries that contains already finds are dropped.
      SpecializationStruct specializationStructure = new SpecializationStruct(code + 0x80000L,
          typeRev);
      PhdInformation phdInformation = config.phdInformation;
      if (specializationStructure.code > 0L
          && !phdInformation.specializations.contains(specializationStructure)) {
        phdInformation.specializations.add(specializationStructure);
      }
    }

    if (!hasBytes(data, offset, 1)) {
      return;
    }
    // Each string is one length byte followed by that many UTF-8 bytes. If the length overruns the
    // array, readString gives an empty string but offset still advances, so the next hasBytes
    // fails. With 20 bytes, offset 18 and length 5, offset becomes 23 and parsing stops.
    int strLength = data[offset++] & 0xFF;
    config.phdInformation.softwareRevision =
        readString(data, offset, strLength);
    offset += strLength;
    if (!hasBytes(data, offset, 1)) {
      return;
    }
    strLength = data[offset++] & 0xFF;
    config.phdInformation.manufacturerName =
        readString(data, offset, strLength);
    offset += strLength;
    // Bits of flags say which optional fields are present, and they must be read in this bit
    // order. The two bytes for bit 0 are consumed but not stored.
    if ((flags & 1) == 1) {
      if (!hasBytes(data, offset, 2)) {
        return;
      }
      int tby1 = data[offset++];
      int tby2 = data[offset++];
    }
    if ((flags & 2) == 2) {
      if (!hasBytes(data, offset, 1)) {
        return;
      }
      strLength = data[offset++] & 0xFF;
      config.phdInformation.modelNumber =
          readString(data, offset, strLength);
      offset += strLength;
    }
    if ((flags & 4) == 4) {
      if (!hasBytes(data, offset, 1)) {
        return;
      }
      strLength = data[offset++] & 0xFF;
      config.phdInformation.firmwareRevision =
          readString(data, offset, strLength);
      offset += strLength;
    }
    if ((flags & 8) == 8) {
      if (!hasBytes(data, offset, 1)) {
        return;
      }
      strLength = data[offset++] & 0xFF;
      config.phdInformation.hardwareRevision =
          readString(data, offset, strLength);
      offset += strLength;
    }
    if ((flags & 0x10) == 0x10) {
      if (!hasBytes(data, offset, 1)) {
        return;
      }
      strLength = data[offset++] & 0xFF;
      config.phdInformation.serialNumber =
          readString(data, offset, strLength);
      offset += strLength;
    }
  }

  private static boolean hasBytes(byte[] data, int offset, int count) {
    if (offset < 0 || offset + count > data.length) {
      Log.e(TAG, "Not enough data left to parse: offset: " + offset + " needed: " + count);
      return false;
    }
    return true;
  }

  /**
   * Returns an empty string and logs at debug level when index plus length passes the end of data;
   * otherwise decodes that slice as UTF-8.
   */
  public final String readString(byte[] data, int index, int length) {
    if (data.length < index + length) {
      Log.d(TAG, "Array Copy Sizes are corrupt: index: " + index + " length: " + length);
      return ("");
    }
    byte[] conversionBuffer;
    conversionBuffer = new byte[length];
    System.arraycopy(data, index , conversionBuffer, 0, length);
    return (new String(conversionBuffer, StandardCharsets.UTF_8));
  }
}
