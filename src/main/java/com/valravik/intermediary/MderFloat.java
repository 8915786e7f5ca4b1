/*
 * Holds a number as a significand, an exponent and a type code, built either from given parts or
 * by unpacking one packed raw value. Types 3, 2 and 1 use 16-, 32- and 64-bit layouts, with a
 * signed exponent in the top 4 or 8 bits and a signed significand in the bits below. Five listed
 * raw values for each layout skip the split. The type goes through IdentityArrays when the object
 * is parcelled.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import app.ids.IdentityArrays;

public class MderFloat implements Parcelable {
  public int exponent;
  public long significand;
  public int type;

  public MderFloat(int exponent, long significand, int type) {
    this.significand = significand;
    this.exponent = exponent;
    this.type = type;
  }

  public MderFloat(long value, int type) {
    // Reserved special values are kept unchanged with exponent 0
    boolean specialValue = false;
    if (type == 3) {
      if (value == 2047L || value == 2048L || value == 2046L || value == 2050L || value == 2049L) {
        specialValue = true;
      }
    } else if (type == 2) {
      if (value == 8388607L || value == 8388608L || value == 8388606L || value == 8388610L || value == 8388609L) {
        specialValue = true;
      }
    } else if (value == 36028797018963967L || value == 36028797018963968L || value == 36028797018963966L || value == 36028797018963970L || value == 36028797018963969L) {
      specialValue = true;
    }

    if (specialValue) {
      this.type = type;
      exponent = 0;
      significand = value;
    } else {
      // Split the raw value into a sign-extended exponent and significand
      int transformedSignificand;
      if (type == 3) {
        transformedSignificand = (int)value;
        // Type 3 takes bits 0 to 11 as the significand and bits 12 to 15 as the exponent, both in
        // two's complement. For example, 0xF00A gives significand 10 and exponent 15 minus 16,
        // which is -1.
        long negativeSignificand = transformedSignificand & 2048;
        significand = transformedSignificand & 4095;
        exponent = transformedSignificand >> 12 & 15;
        if ((transformedSignificand & 0x8000) != 0) {
          exponent -= 16;
        }

        if (negativeSignificand != 0) {
          significand -= 4096L;
        }
      } else if (type == 2) {
        transformedSignificand = (int)value;
        // Type 2 splits the same way with a 24-bit significand and an 8-bit exponent. When bit 23
        // is set, 2^24 is subtracted from the significand.
        significand = transformedSignificand & 16777215;
        exponent = transformedSignificand >> 24 & 255;
        if ((transformedSignificand & -2147483648) != 0) {
          exponent -= 256;
        }

        if ((transformedSignificand & 8388608) != 0) {
          significand -= 16777216L;
        }
      } else {
        if (type != 1) {
          // A type other than 1, 2 or 3 whose value is not in the reserved list returns here,
          // leaving all three fields at 0.
          return;
        }

        long negativeSignificand = value & 36028797018963968L;
        significand = value & 72057594037927935L;
        exponent = (int)(value >> 56 & 255L);
        if ((value & Long.MIN_VALUE) != 0L) {
          exponent -= 256;
        }

        if (negativeSignificand != 0L) {
          significand -= 72057594037927936L;
        }
      }

      this.type = type;
    }
  }

  public MderFloat(Parcel in) {
    significand = in.readLong();
    exponent = in.readInt();
    // The stored int is used as an index into IdentityArrays.mderFloatTypeValues(). Whatever
    // minusOne writes must therefore be a valid index that maps back to the same type.
    type = IdentityArrays.mderFloatTypeValues()[in.readInt()];
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MderFloat) {
      MderFloat other = (MderFloat)o;
      // The raw parts are compared, so values that are numerically equal but scaled differently
      // are not equal. For example, significand 10 with exponent 0 does not equal significand 100
      // with exponent -1.
      if (other.type == type && other.significand == significand && other.exponent == exponent) {
        return true;
      }
    }
    return false;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(significand);
    dest.writeInt(exponent);
    dest.writeInt(IdentityArrays.minusOne(type));
  }

  public static final Parcelable.Creator<MderFloat> CREATOR = new Parcelable.Creator<MderFloat>() {
    @Override
    public MderFloat createFromParcel(Parcel in) {
      return new MderFloat(in);
    }

    @Override
    public MderFloat[] newArray(int size) {
      return new MderFloat[size];
    }
  };
}
