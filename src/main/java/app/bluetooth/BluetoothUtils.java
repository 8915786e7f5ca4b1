/*
 * Converts between byte arrays and uppercase hex text, expands a colon-separated Bluetooth address
 * into an undelimited form, and maps integer device type codes to drawable icons.
 * expandBluetoothAddress checks its input by passing the colon-stripped text to hexToBytes and
 * treating the IllegalArgumentException as bad hex. All members are static, and the icon map is
 * filled once when the class loads.
 */
package app.bluetooth;

import android.util.Log;

import app.text.StringUtils;

import com.valravik.proprietary.ghs.R;

import java.util.HashMap;

public class BluetoothUtils {
  public static final String TAG = BluetoothUtils.class.getName();
  /**
   * Indexed by a nibble value from 0 to 15 to get its uppercase hex character.
   */
  public static final char HEX_DIGITS[] = "0123456789ABCDEF".toCharArray();
  /**
   * Maps a device type code to a drawable resource id; get returns null for any code not put in
   * the static block.
   */
  public static final HashMap<Integer, Integer> ICON_BY_TYPE = new HashMap<>();

  // Device type codes mapped to their icons
  static {
    ICON_BY_TYPE.put(4103, R.drawable.blood_pressure);
    ICON_BY_TYPE.put(4137, R.drawable.cardio);
    ICON_BY_TYPE.put(4200, R.drawable.cardio);
    ICON_BY_TYPE.put(4113, R.drawable.glucometer);
    ICON_BY_TYPE.put(4100, R.drawable.pulse_oximeter);
    ICON_BY_TYPE.put(4138, R.drawable.strength_fitness);
    ICON_BY_TYPE.put(4104, R.drawable.thermometer);
    ICON_BY_TYPE.put(4111, R.drawable.weigh_scale);
    ICON_BY_TYPE.put(4168, R.drawable.med_monitor);
    ICON_BY_TYPE.put(4116, R.drawable.bca_image);
    ICON_BY_TYPE.put(4117, R.drawable.peak_flow_meter);
    ICON_BY_TYPE.put(4109, R.drawable.respiration_rate);
    ICON_BY_TYPE.put(4102, R.drawable.ecg);
    ICON_BY_TYPE.put(4114, R.drawable.inr);
    ICON_BY_TYPE.put(4115, R.drawable.insulin_pump);
    ICON_BY_TYPE.put(4120, R.drawable.sabte);
    ICON_BY_TYPE.put(4125, R.drawable.spirometer);
  }

  /**
   * Each byte becomes two uppercase hex chars, with separator between bytes, so {0x0A, (byte)0xFF}
   * with ":" gives "0A:FF". A null or empty source gives an empty string, and separator must be
   * non-null.
   */
  public static String toHexString(final byte[] source, final String separator) {
    if (source == null || source.length == 0) return "";
    final boolean useSeparator = !separator.isEmpty();
    final int strLen = (2 + (useSeparator ? separator.length() : 0)) * source.length;
    final char ret[] = new char[strLen];
    int pos = 0;

    for (int i = 0; i < source.length; i++) {
      // Masking undoes sign extension, so (byte)0xFF becomes 255 rather than -1 and both nibble
      // indexes stay within 0 to 15.
      final int v = source[i] & 0xFF;
      ret[pos++] = HEX_DIGITS[v >>> 4];
      ret[pos++] = HEX_DIGITS[v & 0xF];

      if (useSeparator && i < (source.length - 1))
        for (int j = 0; j < separator.length(); j++) ret[pos++] = separator.charAt(j);
    }
    String str = new String(ret);
    // The loop writes no separator after the last byte, so the array ends in that many unused
    // chars, which this trim removes.
    return useSeparator ? str.substring(0, str.length() - separator.length()) : str;
  }

  /**
   * Parses a hex String into a byte array, where every 2 characters form a byte
   *
   * @throws IllegalArgumentException if input is not of even length
   */
  public static byte[] hexToBytes(final String input) {
    if (input == null || input.isEmpty() || (input.length() & 1) != 0)
      throw new IllegalArgumentException(
          "The input string was null, empty, or not of even length");
    final int byteLen = input.length();
    final byte[] ret = new byte[byteLen / 2];

    for (int i = 0; i < byteLen; i += 2) {
      // Character.digit accepts either letter case and returns -1 for a non-hex char, which the
      // checks below report with that char's index. Example: "0aFF" gives {0x0A, (byte)0xFF}.
      final int high = Character.digit(input.charAt(i), 16);
      final int low = Character.digit(input.charAt(i + 1), 16);
      if (high < 0)
        throw new IllegalArgumentException(
            StringUtils.newBuilder("The character ")
                .append(input.charAt(i))
                .append(" at position ")
                .append(i)
                .append(" is not valid HEX")
                .toString());
      if (low < 0)
        throw new IllegalArgumentException(
            StringUtils.newBuilder("The character ")
                .append(input.charAt(i + 1))
                .append(" at position ")
                .append(i + 1)
                .append(" is not valid HEX")
                .toString());
      ret[i / 2] = (byte) ((high << 4) + low);
    }
    return ret;
  }

  /** For converting on-the-fly from one address format to another */
  public static String expandBluetoothAddress(String bluetoothAddress) {
    // Only the 17-char form is accepted, with six two-digit groups and five colons. Every failure
    // is logged and ends in the empty-string return, and a null address throws.
    if (bluetoothAddress.length() == 17)
      try {
        // The result is discarded; odd length or a non-hex char throws into the catch below.
        hexToBytes(bluetoothAddress.replace(":", ""));
        String parts[] = bluetoothAddress.split(":");
        // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCFFFFDDEEFF", with FFFF inserted after the
        // third group.
        if (parts.length == 6)
          return parts[0]
              + parts[1]
              + parts[2]
              + "FFFF"
              + parts[3]
              + parts[4]
              + parts[5];
        else
          Log.e(
              TAG,
              new StringBuilder("Bad Bluetooth address ")
                  .append(bluetoothAddress)
                  .append(" provided: Not proper use of colons")
                  .toString());
      } catch (IllegalArgumentException iex) {
        Log.e(
            TAG,
            new StringBuilder("Bad Bluetooth address ")
                .append(bluetoothAddress)
                .append(" provided: Not Hex")
                .toString());
      }
    else
      Log.e(
          TAG,
          new StringBuilder("Bad Bluetooth address ")
              .append(bluetoothAddress)
              .append(" provided: bad length")
              .toString());
    return "";
  }
}
