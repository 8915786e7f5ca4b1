/*
 * Carries either a 32-bit code or a type, level and index description, along with several flags
 * and an optional label, and serializes them through an Android Parcel. Each constructor fills a
 * different set of fields. The code constructor sets codeSet, the four-argument constructor sets
 * initialized and ready, and the copy and Parcel constructors restore every field.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

public class EnumEntry implements Parcelable {
  public boolean codeSet = false;
  public boolean enabled = false;
  public boolean disabled = false;
  public boolean marked = false;
  public boolean ready = false;
  public boolean initialized = false;
  public long code = 0;
  public int type = 0;
  public int level = 0;
  public int index = 0;
  public String label = null;

  public EnumEntry(long code) {
    // As in CompoundEntry, any code below 65536 throws, so 65535 fails and 65536 passes.
    if (code < 65536) {
      throw new IllegalArgumentException("Input code is an invalid value");
    } else {
      this.code = code;
      codeSet = true;
    }
  }

  public EnumEntry(int type, boolean enabled, int level, int index) {
    this.type = type;
    this.enabled = enabled;
    // Here disabled is always the inverse of enabled, while the copy and Parcel constructors carry
    // the two flags over independently.
    this.disabled = !enabled;
    this.index = index;
    this.level = level;
    initialized = true;
    ready = true;
  }

  public EnumEntry(EnumEntry other) {
    if (other == null) {
      throw new IllegalArgumentException("Input object is null");
    } else {
      codeSet = other.codeSet;
      enabled = other.enabled;
      disabled = other.disabled;
      marked = other.marked;
      ready = other.ready;
      initialized = other.initialized;
      code = other.code;
      type = other.type;
      level = other.level;
      index = other.index;
      label = other.label;
    }
  }

  public EnumEntry(Parcel in) {
    // The Parcel holds six flag bytes, then code, type, level, index and label, in the order
    // writeToParcel writes them. Reordering either side shifts every field that follows.
    codeSet = in.readByte() != 0;
    enabled = in.readByte() != 0;
    disabled = in.readByte() != 0;
    marked = in.readByte() != 0;
    ready = in.readByte() != 0;
    initialized = in.readByte() != 0;
    code = in.readLong();
    type = in.readInt();
    level = in.readInt();
    index = in.readInt();
    label = in.readString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte)(codeSet ? 1 : 0));
    dest.writeByte((byte)(enabled ? 1 : 0));
    dest.writeByte((byte)(disabled ? 1 : 0));
    dest.writeByte((byte)(marked ? 1 : 0));
    dest.writeByte((byte)(ready ? 1 : 0));
    dest.writeByte((byte)(initialized ? 1 : 0));
    dest.writeLong(code);
    dest.writeInt(type);
    dest.writeInt(level);
    dest.writeInt(index);
    dest.writeString(label);
  }

  public static final Parcelable.Creator<EnumEntry> CREATOR = new Parcelable.Creator<EnumEntry>() {
    @Override
    public EnumEntry createFromParcel(Parcel in) {
      return new EnumEntry(in);
    }

    @Override
    public EnumEntry[] newArray(int size) {
      return new EnumEntry[size];
    }
  };
}
