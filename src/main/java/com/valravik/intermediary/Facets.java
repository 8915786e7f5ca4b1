/*
 * Bundles display data for a value and moves it through an Android Parcel. It holds a name and
 * description, an optional MderFloat, an optional two-element range and limits, an optional pair
 * of labels, prefix and suffix text, a timestamp and a list of raw byte chunks. Each has-flag
 * tells whether its companion field was filled, and the copy constructor reads those flags to
 * decide what to deep copy. The Parcel constructor must read fields in the order writeToParcel
 * writes them, and the chunk list is written with an explicit count so it can be rebuilt.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Facets implements Parcelable {
  public String name;
  public String description;
  public boolean hasFloat;
  public MderFloat floatValue;
  public boolean enabled;
  public int mode;
  public boolean hasRange;
  public MderFloat[] range;
  public boolean hasLabels;
  public String[] labels;
  public String prefix;
  public String suffix;
  public boolean hasLimits;
  public MderFloat[] limits;
  public boolean active;
  public long timestamp;
  /**
   * The list is final, so each constructor creates it once and later code can change only its
   * contents.
   */
  public final ArrayList<byte[]> chunks;

  public Facets() {
    name = "";
    description = "";
    hasFloat = false;
    floatValue = null;
    enabled = false;
    mode = 0;
    hasRange = false;
    range = null;
    hasLabels = false;
    labels = null;
    prefix = "";
    suffix = "";
    hasLimits = false;
    limits = null;
    active = false;
    timestamp = 0;
    chunks = new ArrayList();
  }

  public Facets(Facets other) {
    name = "";
    description = "";
    hasFloat = false;
    floatValue = null;
    enabled = false;
    mode = 0;
    hasRange = false;
    range = null;
    hasLabels = false;
    labels = null;
    prefix = "";
    suffix = "";
    hasLimits = false;
    limits = null;
    active = false;
    timestamp = 0;
    chunks = new ArrayList();
    if (other != null) {
      name = other.name;
      description = other.description;
      // When other.hasFloat is true, other.floatValue must not be null, or this line throws
      // NullPointerException.
      if (other.hasFloat) {
        hasFloat = true;
        floatValue = new MderFloat(other.floatValue.exponent, other.floatValue.significand, other.floatValue.type);
      }

      enabled = other.enabled;
      mode = other.mode;
      // When its flag is set, range, and limits below, must hold at least two elements. Only
      // indexes 0 and 1 are copied, each as a new MderFloat.
      if (other.hasRange) {
        hasRange = true;
        range = new MderFloat[2];
        range[0] = new MderFloat(other.range[0].exponent, other.range[0].significand, other.range[0].type);
        range[1] = new MderFloat(other.range[1].exponent, other.range[1].significand, other.range[1].type);
      }

      if (other.hasLabels) {
        hasLabels = true;
        // Exactly two labels are copied. Strings are immutable, so copying the references is
        // enough.
        labels = new String[2];
        labels[0] = other.labels[0];
        labels[1] = other.labels[1];
      }

      prefix = other.prefix;
      suffix = other.suffix;
      if (other.hasLimits) {
        hasLimits = true;
        limits = new MderFloat[2];
        limits[0] = new MderFloat(other.limits[0].exponent, other.limits[0].significand, other.limits[0].type);
        limits[1] = new MderFloat(other.limits[1].exponent, other.limits[1].significand, other.limits[1].type);
      }

      active = other.active;
      timestamp = other.timestamp;
      // addAll copies references, so the two objects keep separate lists that share the same byte
      // arrays.
      chunks.addAll(other.chunks);
    }

  }

  public Facets(Parcel in) {
    name = "";
    description = "";
    hasFloat = false;
    floatValue = null;
    enabled = false;
    mode = 0;
    hasRange = false;
    range = null;
    hasLabels = false;
    labels = null;
    prefix = "";
    suffix = "";
    hasLimits = false;
    limits = null;
    active = false;
    timestamp = 0;
    chunks = new ArrayList();
    name = in.readString();
    description = in.readString();
    hasFloat = in.readByte() != 0;
    floatValue = in.readParcelable(MderFloat.class.getClassLoader());
    enabled = in.readByte() != 0;
    mode = in.readInt();
    hasRange = in.readByte() != 0;
    range = in.createTypedArray(MderFloat.CREATOR);
    hasLabels = in.readByte() != 0;
    labels = in.createStringArray();
    prefix = in.readString();
    suffix = in.readString();
    hasLimits = in.readByte() != 0;
    limits = in.createTypedArray(MderFloat.CREATOR);
    active = in.readByte() != 0;
    timestamp = in.readLong();
    int count = in.readInt();

    for (int i = 0; i < count; ++i) {
      // Each chunk's length is read first to size its array, and Parcel.readByteArray then expects
      // that size to match the length stored by writeByteArray.
      byte[] chunk = new byte[in.readInt()];
      in.readByteArray(chunk);
      chunks.add(chunk);
    }

  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(description);
    dest.writeByte((byte)(hasFloat ? 1 : 0));
    dest.writeParcelable(floatValue, flags);
    dest.writeByte((byte)(enabled ? 1 : 0));
    dest.writeInt(mode);
    dest.writeByte((byte)(hasRange ? 1 : 0));
    dest.writeTypedArray(range, flags);
    dest.writeByte((byte)(hasLabels ? 1 : 0));
    dest.writeStringArray(labels);
    dest.writeString(prefix);
    dest.writeString(suffix);
    dest.writeByte((byte)(hasLimits ? 1 : 0));
    dest.writeTypedArray(limits, flags);
    dest.writeByte((byte)(active ? 1 : 0));
    dest.writeLong(timestamp);
    dest.writeInt(chunks.size());

    for (int i = 0; i < chunks.size(); ++i) {
      // writeByteArray also records the array's own length, so each chunk carries its length
      // twice. The extra int lets the reader allocate the array before reading into it.
      dest.writeInt(chunks.get(i).length);
      dest.writeByteArray(chunks.get(i));
    }

  }

  public static final Parcelable.Creator<Facets> CREATOR = new Parcelable.Creator<Facets>() {
    @Override
    public Facets createFromParcel(Parcel in) {
      return new Facets(in);
    }

    @Override
    public Facets[] newArray(int size) {
      return new Facets[size];
    }
  };
}
