package com.valravik.manager;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class representing the metadata about a driver.
 */
public class ProprietaryDriverPhdInfo implements Parcelable {

  /**
   * Service uuid of the device/driver
   */
  public ParcelUuid serviceUuid;

  /**
   * A list of IDs values
   */
  public final ArrayList<Long> codes = new ArrayList<>();

  /**
   * Name of a driver
   */
  public String name;

  /**
   * Just a version number
   */
  public int version;

  /**
   * A byte array of data the developer of a proprietary driver wants to be passed
   * into it
   */
  public byte[] data;

  /**
   * An additional byte array
   */
  public byte[] extra;
  public String label;

  /**
   * Scan mode of the driver
   */
  public int mode = 1;


  public ProprietaryDriverPhdInfo() {}

  /**
   * Field order must mirror writeToParcel exactly.
   */
  public ProprietaryDriverPhdInfo(Parcel in) {
    serviceUuid = in.readParcelable(ParcelUuid.class.getClassLoader());

    // codes is sent as a primitive long[] because Parcel has no writer for a List of Long. A null
    // array leaves codes empty.
    long[] codesArray = in.createLongArray();
    if (codesArray != null) {
      for (long code : codesArray)
        codes.add(code);
    }

    name = in.readString();
    version = in.readInt();
    data = in.createByteArray();
    extra = in.createByteArray();
    label = in.readString();
    mode = in.readInt();

  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(serviceUuid, flags);

    // An empty list becomes a zero-length array, not null. Unboxing a null element would throw
    // NullPointerException.
    long[] codesArray = new long[codes.size()];
    for (int i = 0; i < codes.size(); i++)
      codesArray[i] = codes.get(i);
    dest.writeLongArray(codesArray);

    dest.writeString(name);
    dest.writeInt(version);
    dest.writeByteArray(data);
    dest.writeByteArray(extra);
    dest.writeString(label);
    dest.writeInt(mode);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<ProprietaryDriverPhdInfo> CREATOR = new Parcelable.Creator<ProprietaryDriverPhdInfo>() {
    public ProprietaryDriverPhdInfo createFromParcel(Parcel p) {
      return new ProprietaryDriverPhdInfo(p);
    }

    public ProprietaryDriverPhdInfo[] newArray(int size) {
      return new ProprietaryDriverPhdInfo[size];
    }
  };
}
