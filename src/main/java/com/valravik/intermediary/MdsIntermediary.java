/*
 * Gathers many attributes into one Parcelable object: boolean states, creation, start and end
 * times, counters, identity strings, a payload, and lists of ProductionSpecOid,
 * SpecializationStruct and MetricIntermediary. The main constructor sets most fields to empty,
 * zero or null defaults and requires a creation time. The Parcel constructor applies the same
 * defaults and then overwrites them in the order writeToParcel writes them. The two setters check
 * their input before storing it and return this, so calls can be chained.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import app.ids.AttributeCodes;
import app.ids.SessionState;
import app.text.StringUtils;

import java.math.BigInteger;
import java.util.ArrayList;

public class MdsIntermediary implements Parcelable {
  public static final Creator<MdsIntermediary> CREATOR = new Creator<MdsIntermediary>() {
    @Override
    public MdsIntermediary createFromParcel(Parcel in) {
      return new MdsIntermediary(in);
    }

    @Override
    public MdsIntermediary[] newArray(int size) {
      return new MdsIntermediary[size];
    }
  };

  public boolean enabled = false;
  public boolean visible = false;
  public boolean locked = false;
  public boolean synced = false;
  public boolean paired = false;
  public boolean connected = false;
  public boolean secure = false;
  public boolean online = false;
  public boolean ready = false;
  public boolean valid = false;
  public boolean dirty = false;
  public boolean hidden = false;
  public boolean primary = false;
  public boolean verified = false;
  public boolean flagged = false;
  public TimeStruct createdTime;
  public TimeStruct startTime = null;
  public TimeStruct endTime = null;
  public long serial = 0L;
  public int count = 0;
  public long flags;
  public long expiry;
  public long rxBytes;
  public long txBytes;
  public long lastSeen;
  public MderFloat score;
  public String name;
  public String model;
  public String firmware;
  public String serialNumber;
  public String manufacturer;
  public String hardwareVersion;
  public String softwareVersion;
  public String vendor;
  public String description;
  public String location;
  public ArrayList<ProductionSpecOid> productSpecOids;
  public String protocol;
  public String systemId;
  public String bluetoothAddress;
  public String address;
  public String pin;
  public ArrayList<SpecializationStruct> specializations;
  public byte[] payload;
  public int majorVersion;
  public int minorVersion;
  public MderFloat threshold;
  public long interval;
  public ArrayList<MetricIntermediary> metrics;
  /**
   * The time-capability fields from here down are neither written by writeToParcel nor read by the
   * Parcel constructor. An object rebuilt from a Parcel has them back at false or 0.
   */
  public boolean hasTimeCapabilities = false;
  public int timeCapabilities = 0;
  public boolean baseOffsetTimeInUse = false, relativeTimeInUse = false, absoluteTimeInUse = false;
  public boolean hasAbsoluteTimeResolution = false;
  public long absoluteTimeResolution = 0L;
  public boolean hasRelativeTime = false;
  public long relativeTime = 0L;
  public boolean hasRelativeTimeResolution = false;
  public long relativeTimeResolution = 0L;

  public MdsIntermediary(TimeStruct createdTime, SessionState state) {
    // The default for flags is computed by AttributeCodes, and the Parcel constructor replaces it
    // with the stored value.
    flags = AttributeCodes.nomenclatureCode(8, 7936);
    expiry = -1;
    rxBytes = 0;
    txBytes = 0;
    lastSeen = 0;
    score = null;
    name = "";
    model = "";
    firmware = "";
    serialNumber = "";
    manufacturer = "";
    hardwareVersion = "";
    softwareVersion = "";
    vendor = "";
    description = "";
    location = "";
    productSpecOids = new ArrayList();
    protocol = "";
    systemId = "";
    bluetoothAddress = "";
    address = "";
    pin = "";
    specializations = new ArrayList();
    payload = null;
    majorVersion = 0;
    minorVersion = 0;
    threshold = null;
    interval = 0L;
    metrics = new ArrayList();
    // createdTime is required. A null value throws IllegalArgumentException after the defaults are
    // set, so no object is returned.
    if (createdTime == null) {
      throw new IllegalArgumentException("Input is null");
    } else {
      this.createdTime = createdTime;
    }
  }

  public MdsIntermediary(Parcel in) {
    // These are the same defaults as in the main constructor. This constructor does not check
    // createdTime, so it can come back null if null was written.
    flags = AttributeCodes.nomenclatureCode(8, 7936);
    expiry = -1;
    rxBytes = 0;
    txBytes = 0;
    lastSeen = 0;
    score = null;
    name = "";
    model = "";
    firmware = "";
    serialNumber = "";
    manufacturer = "";
    hardwareVersion = "";
    softwareVersion = "";
    vendor = "";
    description = "";
    location = "";
    productSpecOids = new ArrayList();
    protocol = "";
    systemId = "";
    bluetoothAddress = "";
    address = "";
    pin = "";
    specializations = new ArrayList();
    payload = null;
    majorVersion = 0;
    minorVersion = 0;
    threshold = null;
    interval = 0L;
    metrics = new ArrayList();
    // The Parcel holds fifteen flag bytes, then the times, counters, strings and lists, in the
    // same order as writeToParcel. A field added on one side must be added at the same position on
    // the other.
    enabled = in.readByte() != 0;
    visible = in.readByte() != 0;
    locked = in.readByte() != 0;
    synced = in.readByte() != 0;
    paired = in.readByte() != 0;
    connected = in.readByte() != 0;
    secure = in.readByte() != 0;
    online = in.readByte() != 0;
    ready = in.readByte() != 0;
    valid = in.readByte() != 0;
    dirty = in.readByte() != 0;
    hidden = in.readByte() != 0;
    primary = in.readByte() != 0;
    verified = in.readByte() != 0;
    flagged = in.readByte() != 0;
    createdTime = in.readParcelable(TimeStruct.class.getClassLoader());
    startTime = in.readParcelable(TimeStruct.class.getClassLoader());
    endTime = in.readParcelable(TimeStruct.class.getClassLoader());
    serial = in.readLong();
    count = in.readInt();
    flags = in.readLong();
    expiry = in.readLong();
    rxBytes = in.readLong();
    txBytes = in.readLong();
    lastSeen = in.readLong();
    score = in.readParcelable(MderFloat.class.getClassLoader());
    name = in.readString();
    model = in.readString();
    firmware = in.readString();
    serialNumber = in.readString();
    manufacturer = in.readString();
    hardwareVersion = in.readString();
    softwareVersion = in.readString();
    vendor = in.readString();
    description = in.readString();
    location = in.readString();
    // createTypedArrayList returns null when writeTypedList was given null, so these lists are
    // non-null only if they were non-null when written.
    productSpecOids = in.createTypedArrayList(ProductionSpecOid.CREATOR);
    protocol = in.readString();
    systemId = in.readString();
    bluetoothAddress = in.readString();
    address = in.readString();
    pin = in.readString();
    specializations = in.createTypedArrayList(SpecializationStruct.CREATOR);
    payload = in.createByteArray();
    majorVersion = in.readInt();
    minorVersion = in.readInt();
    threshold = in.readParcelable(MderFloat.class.getClassLoader());
    interval = in.readLong();
    metrics = in.createTypedArrayList(MetricIntermediary.CREATOR);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte)(enabled ? 1 : 0));
    dest.writeByte((byte)(visible ? 1 : 0));
    dest.writeByte((byte)(locked ? 1 : 0));
    dest.writeByte((byte)(synced ? 1 : 0));
    dest.writeByte((byte)(paired ? 1 : 0));
    dest.writeByte((byte)(connected ? 1 : 0));
    dest.writeByte((byte)(secure ? 1 : 0));
    dest.writeByte((byte)(online ? 1 : 0));
    dest.writeByte((byte)(ready ? 1 : 0));
    dest.writeByte((byte)(valid ? 1 : 0));
    dest.writeByte((byte)(dirty ? 1 : 0));
    dest.writeByte((byte)(hidden ? 1 : 0));
    dest.writeByte((byte)(primary ? 1 : 0));
    dest.writeByte((byte)(verified ? 1 : 0));
    dest.writeByte((byte)(flagged ? 1 : 0));
    dest.writeParcelable(createdTime, flags);
    dest.writeParcelable(startTime, flags);
    dest.writeParcelable(endTime, flags);
    dest.writeLong(serial);
    dest.writeInt(count);
    // The flags parameter shadows the field. this.flags writes the stored value, while the bare
    // flags passed to writeParcelable are the Parcel's write flags.
    dest.writeLong(this.flags);
    dest.writeLong(expiry);
    dest.writeLong(rxBytes);
    dest.writeLong(txBytes);
    dest.writeLong(lastSeen);
    dest.writeParcelable(score, flags);
    dest.writeString(name);
    dest.writeString(model);
    dest.writeString(firmware);
    dest.writeString(serialNumber);
    dest.writeString(manufacturer);
    dest.writeString(hardwareVersion);
    dest.writeString(softwareVersion);
    dest.writeString(vendor);
    dest.writeString(description);
    dest.writeString(location);
    dest.writeTypedList(productSpecOids);
    dest.writeString(protocol);
    dest.writeString(systemId);
    dest.writeString(bluetoothAddress);
    dest.writeString(address);
    dest.writeString(pin);
    dest.writeTypedList(specializations);
    // A null payload is allowed here, and createByteArray reads it back as null.
    dest.writeByteArray(payload);
    dest.writeInt(majorVersion);
    dest.writeInt(minorVersion);
    dest.writeParcelable(threshold, flags);
    dest.writeLong(interval);
    dest.writeTypedList(metrics);
  }

  public MdsIntermediary setBluetoothAddress(String mac) {
    // An address must be exactly 17 characters, the length of six two-digit hex groups joined by
    // five colons, such as 00:1A:2B:3C:4D:5E.
    if (mac != null && mac.length() == 17) {
      String cleanedInput = mac.replace(":", "");

      try {
        // Parsing the colon-stripped text as a base-16 long only checks its characters. The result
        // is discarded and the original string, colons included, is stored. For example,
        // 001A2B3C4D5E parses, but a G anywhere throws NumberFormatException, which is rethrown as
        // IllegalArgumentException.
        Long.parseLong(cleanedInput, 16);
        bluetoothAddress = mac;
        return this;
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(StringUtils.newBuilder("Bluetooth address does not contain valid HEX elements: ").append(e.getMessage()).toString());
      }
    } else {
      throw new IllegalArgumentException("Value must not be null and must have length 17");
    }
  }

  public MdsIntermediary setSystemId(String identifier) {
    // The identifier must be exactly 16 characters, so shorter ids need leading zeros. A null
    // identifier fails this same check.
    if (identifier != null && identifier.length() == 16) {
      try {
        // BigInteger accepts every 16-digit hex string, including values above Long.MAX_VALUE such
        // as FFFFFFFFFFFFFFFF, which Long.parseLong would reject. The parsed value serves only as
        // a check, and the string itself is stored.
        new BigInteger(identifier, 16);
        systemId = identifier;
        return this;
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(StringUtils.newBuilder("System Id is not a valid HEX value: ").append(e.getMessage()).toString());
      }
    } else {
      throw new IllegalArgumentException("Value must not be null and must have length 16");
    }
  }
}
