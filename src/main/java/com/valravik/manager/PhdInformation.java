package com.valravik.manager;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import app.bluetooth.BluetoothUtils;

import com.valravik.intermediary.SpecializationStruct;

import java.util.ArrayList;

/**
 * The most useful information you will need from the PHD scan
 */
public final class PhdInformation implements Parcelable {
  /** Address of the scanned device*/
  public String address = "";
  
  /** Name of the scanned device */
  public String name = "";

  /** Ways in which a system can be paired */
  public enum Pairable {
    /**
     * Constants travel between processes as ordinals (see writeToParcel), so their order is part
     * of the parcel format. Add new ones only at the end.
     */
    PAIRABLE,
    PAIRABLE_IMPLICIT,
    PAIRABLE_EXPLICIT
  }

  /** The device type/transport */
  public Transport transport = Transport.USB;
  /**
   * Sent as an ordinal like Pairable, so the constant order must stay the same on both sides of a
   * parcel.
   */
  public enum Transport {
    USB,
    BLUETOOTH,
    SERIAL
  }

  /** Model number as reported by the device */
  public String modelNumber = "";

  /** The serial number of the device */
  public String serialNumber = "";

  /** The hardware revision of the device */
  public String hardwareRevision = "";

  /** The firmware revision of the device  */
  public String firmwareRevision = "";

  /** The software revision as reported by the device  */
  public String softwareRevision = "";

  /** The name of device manufacturer */
  public String manufacturerName = "";

  /** The 8 octet EUI-64 formatted system ID */
  public String systemId = "";

  /**
   * Set the systemId hex string
   *
   * @param hexString system id in hex string
   * @return PhdInformation instance
   */
  public PhdInformation setSystemId(String hexString) {
    // Null and empty both store an empty systemId. Any other length except 16 throws
    // IllegalArgumentException before the field changes.
    if (hexString == null || hexString.isEmpty()) {
      hexString = "";
    } else if (hexString.length() == 16) {
      // Sixteen hex characters are two per octet, giving the 8 octets of the EUI-64 ID. The
      // converted bytes are not kept; the string itself is stored.
      BluetoothUtils.hexToBytes(hexString);
    } else {
      throw new IllegalArgumentException("The HEX string must be of length 16");
    }

    systemId = hexString;
    return this;
  }

  /**
   * Installed specializations if any
   */
  public ArrayList<SpecializationStruct> specializations
    = new ArrayList<SpecializationStruct>();

  /**
   * UUIDs advertised by the device
   */
  public ArrayList<ParcelUuid> services = new ArrayList<>();

  /**
   * Time stamp when this device was found
   */
  public long timestamp = 0;

  /**
   * Whether the device is bonded
   */
  public boolean bonded = false;

  /**
   * How the device can pair
   */
  public Pairable pairable = Pairable.PAIRABLE;

    /**
     * BLE specific payload data
     */
    public byte[] payload = null;

  public BluetoothDevice device = null;

  public PhdInformation() {
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Any change to one method must be
   * made to the other.
   */
  public PhdInformation(Parcel parcel) {
    address  = parcel.readString();
    name = parcel.readString();
    modelNumber = parcel.readString();
    serialNumber = parcel.readString();
    hardwareRevision = parcel.readString();
    firmwareRevision = parcel.readString();
    softwareRevision = parcel.readString();
    manufacturerName = parcel.readString();
    systemId = parcel.readString();

    specializations = parcel.createTypedArrayList(SpecializationStruct.CREATOR);
    services = parcel.createTypedArrayList(ParcelUuid.CREATOR);

    timestamp = parcel.readLong();
    // bonded is carried as one byte, 1 for true and 0 for false.
    bonded = parcel.readByte() != 0;
    payload = parcel.createByteArray();

    // device may be null; writeParcelable and readParcelable carry null through.
    device = parcel.readParcelable(BluetoothDevice.class.getClassLoader());
    // enums are written as their ordinals
    pairable = Pairable.values()[parcel.readInt()];
    // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
    transport = Transport.values()[parcel.readInt()];
  }


  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(address);
    parcel.writeString(name);
    parcel.writeString(modelNumber);
    parcel.writeString(serialNumber);
    parcel.writeString(hardwareRevision);
    parcel.writeString(firmwareRevision);
    parcel.writeString(softwareRevision);
    parcel.writeString(manufacturerName);
    parcel.writeString(systemId);

    parcel.writeTypedList(specializations);
    parcel.writeTypedList(services);

    parcel.writeLong(timestamp);
    parcel.writeByte((byte)(bonded ? 1 : 0));
    parcel.writeByteArray(payload);

    parcel.writeParcelable(device, flags);
    parcel.writeInt(pairable.ordinal());
    parcel.writeInt(transport.ordinal());
  }

  /**
   * Required by the Parcelable contract. createTypedArrayList and the AIDL stubs build instances
   * through it.
   */
  public static final Parcelable.Creator<PhdInformation> CREATOR
    = new Parcelable.Creator<PhdInformation>() {
    public PhdInformation createFromParcel(Parcel p) {
      return new PhdInformation(p);
    }
    public PhdInformation[] newArray(int size) {
      return new PhdInformation[size];
    }
  };

}
