/*
 * Checks BluetoothUtils against fixed inputs: hex text to and from bytes, a Bluetooth address
 * widened into a 16-digit system id, and the type-to-icon table. The icon table is checked against
 * the app's real resources as loaded by Robolectric.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

  @Test
  public void hexBothWays() {
    // The cast to byte is needed because 0xA5 is over Java's byte range. The output is uppercase
    // with the separator only between bytes, null gives an empty string, and parsing also accepts
    // lowercase.
    byte[] bytes = {0x3A, (byte) 0xA5, 0x00};
    assertEquals("3A:A5:00", BluetoothUtils.toHexString(bytes, ":"));
    assertEquals("3AA500", BluetoothUtils.toHexString(bytes, ""));
    assertEquals("", BluetoothUtils.toHexString(null, " "));
    assertArrayEquals(bytes, BluetoothUtils.hexToBytes("3aA500"));
  }

  @Test
  public void badHexIsRefused() {
    // An odd digit count, an empty string, and a non-hex character in either half of a byte each
    // throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> BluetoothUtils.hexToBytes("ABC"));
    assertThrows(IllegalArgumentException.class, () -> BluetoothUtils.hexToBytes(""));
    assertThrows(IllegalArgumentException.class, () -> BluetoothUtils.hexToBytes("G0"));
    assertThrows(IllegalArgumentException.class, () -> BluetoothUtils.hexToBytes("0G"));
  }

  @Test
  public void addressExpandsToSystemIdOrEmpty() {
    // Six octets become the first three, then FFFF, then the last three. Five groups, a non-hex
    // digit or a misplaced colon all give an empty string instead of throwing.
    assertEquals("AABBCCFFFFDDEEFF", BluetoothUtils.expandBluetoothAddress("AA:BB:CC:DD:EE:FF"));
    assertEquals("", BluetoothUtils.expandBluetoothAddress("AA:BB:CC:DD:EE"));
    assertEquals("", BluetoothUtils.expandBluetoothAddress("AA:BB:CC:DD:EE:GG"));
    assertEquals("", BluetoothUtils.expandBluetoothAddress("AABB:CC:DD:EE:FF:"));
  }

  @Test
  public void eachDeviceTypeIconIsADrawableOfTheApp() {
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    // The table must hold exactly 17 entries, each a drawable id that loads, and key 4200 must
    // point at the drawable named cardio.
    assertEquals(17, BluetoothUtils.ICON_BY_TYPE.size());
    for (Map.Entry<Integer, Integer> icon : BluetoothUtils.ICON_BY_TYPE.entrySet()) {
      assertEquals("drawable", resources.getResourceTypeName(icon.getValue()));
      assertNotNull(resources.getDrawable(icon.getValue(), null));
    }
    assertEquals("cardio", resources.getResourceEntryName(BluetoothUtils.ICON_BY_TYPE.get(4200)));
  }
}
