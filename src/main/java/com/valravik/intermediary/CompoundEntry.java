/*
 * Holds one entry that pairs a 32-bit code with a long value and an optional MderFloat, plus an
 * index and two flags, and carries it through an Android Parcel. An entry comes from one of three
 * places: the checked constructor, a deep copy of another entry, or the Parcel constructor. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

public class CompoundEntry implements Parcelable {
  public long code;
  public long value = 0L;
  public int index = 0;
  public boolean active = false;
  public boolean pending = false;
  public MderFloat floatValue;

  public CompoundEntry(MderFloat floatValue, long subtype32, long value) {
    // A code below 65536 fits in 16 bits and is rejected, so 65536 is the smallest code accepted.
    // Only this constructor sets active to true.
    if (subtype32 < 65536) {
      throw new IllegalArgumentException("value is null or the subtype32 is an invalid 32-bit nomenclature code");
    } else {
      this.floatValue = floatValue;
      this.code = subtype32;
      this.value = value;
      active = true;
    }
  }

  public CompoundEntry(CompoundEntry other) {
    if (other == null) {
      throw new IllegalArgumentException("Input CompoundEntry is null");
    } else {
      if (other.floatValue != null) {
        // A new MderFloat is built here so that a later change to the copy's float leaves the
        // source entry as it was.
        floatValue = new MderFloat(other.floatValue.exponent, other.floatValue.significand, other.floatValue.type);
      } else {
        floatValue = null;
      }
      code = other.code;
      value = other.value;
      index = other.index;
      active = other.active;
      pending = other.pending;
    }
  }

  public CompoundEntry(Parcel in) {
    floatValue = in.readParcelable(MderFloat.class.getClassLoader());
    code = in.readLong();
    value = in.readLong();
    index = in.readInt();
    active = in.readByte() != 0;
    pending = in.readByte() != 0;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(floatValue, flags);
    dest.writeLong(code);
    dest.writeLong(value);
    dest.writeInt(index);
    dest.writeByte((byte)(active ? 1 : 0));
    dest.writeByte((byte)(pending ? 1 : 0));
  }

  public static final Parcelable.Creator<CompoundEntry> CREATOR = new Parcelable.Creator<CompoundEntry>() {
    @Override
    public CompoundEntry createFromParcel(Parcel in) {
      return new CompoundEntry(in);
    }

    @Override
    public CompoundEntry[] newArray(int size) {
      return new CompoundEntry[size];
    }
  };
}
