/*
 * Checks how MderFloat splits a raw value into exponent and significand for each width type,
 * leaves certain raw values unsplit, and survives a Parcel round trip. Equality covers exponent,
 * significand and type.
 */
package com.valravik.intermediary;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MderFloatTest {

  static void assertFloat(int exponent, long significand, int type, MderFloat value) {
    assertEquals(new MderFloat(exponent, significand, type), value);
  }

  @Test
  public void eachTypeSplitsItsRawValue() {
    // Type 3 is 16 bits: a signed 4-bit exponent over a signed 12-bit significand, so 0xF064
    // splits into F (-1) and 0x064 (100).
    assertFloat(-1, 100, 3, new MderFloat(0xF064L, 3));
    assertFloat(2, -1, 3, new MderFloat(0x2FFFL, 3));
    // Type 2 is 32 bits, an 8-bit exponent over 24 bits: 0xFE000E5B gives -2 and 0x000E5B, that is
    // 3675.
    assertFloat(-2, 3675, 2, new MderFloat(0xFE000E5BL, 2));
    assertFloat(1, -5, 2, new MderFloat(0x01FFFFFBL, 2));
    // Type 1 is 64 bits, an 8-bit exponent over 56 bits: 0xFD...2A gives -3 and 42.
    assertFloat(-3, 42, 1, new MderFloat(0xFD0000000000002AL, 1));
    assertFloat(4, -2, 1, new MderFloat(0x04FFFFFFFFFFFFFEL, 1));
    // An unknown type zeroes all three fields.
    assertFloat(0, 0, 0, new MderFloat(12345L, 7));
  }

  @Test
  public void specialValuesStayRaw() {
    // These raw values are kept whole as the significand with exponent 0 instead of being split.
    for (long nan : new long[] {2046, 2047, 2048, 2049, 2050}) {
      assertFloat(0, nan, 3, new MderFloat(nan, 3));
    }
    assertFloat(0, 0x7FFFFF, 2, new MderFloat(0x7FFFFFL, 2));
    assertFloat(0, 0x800002, 2, new MderFloat(0x800002L, 2));
    assertFloat(0, 0x7FFFFFFFFFFFFFL, 1, new MderFloat(0x7FFFFFFFFFFFFFL, 1));
    // the same raw value is no special value of another width
    assertFloat(0, 2047, 2, new MderFloat(2047L, 2));
  }

  @Test
  public void crossesAParcel() {
    // Each of the three width types is round-tripped.
    for (int type = 1; type <= 3; type++) {
      MderFloat value = new MderFloat(-2, 1234, type);
      Parcel parcel = Parcel.obtain();
      value.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      assertEquals(value, MderFloat.CREATOR.createFromParcel(parcel));
    }
  }
}
