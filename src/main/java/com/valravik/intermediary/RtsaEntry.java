/*
 * Describes a real-time sample array: start and end MderFloat values, a sample period in
 * microseconds, a list of index values and a unit code. Two value constructors check their input
 * and derive the period, one from a count of 125-microsecond units and one from an MderFloat
 * scaled by ten to the sixth. The copy constructor and the Parcel pair reproduce an entry.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RtsaEntry implements Parcelable {

    public MderFloat startFloat = null;
    public MderFloat endFloat = null;
    /**
     * Microseconds per sample, derived by either value constructor.
     */
    public long samplePeriod = 0;
    public List<Integer> indices;
    public long unitCode = 0;
    /**
     * True once a value constructor has accepted its input.
     */
    public boolean isValid = false;

    /**
     * A null source leaves every field at its default, with indices null and isValid false.
     * Otherwise the floats are rebuilt and the indices are copied into a new list.
     */
    public RtsaEntry(RtsaEntry rtsaEntry) {
        if (rtsaEntry != null) {
            startFloat = new MderFloat(rtsaEntry.startFloat.exponent, rtsaEntry.startFloat.significand, rtsaEntry.startFloat.type);
            endFloat = new MderFloat(rtsaEntry.endFloat.exponent, rtsaEntry.endFloat.significand, rtsaEntry.endFloat.type);
            samplePeriod = rtsaEntry.samplePeriod;
            indices = new ArrayList<>();
            indices.addAll(rtsaEntry.indices);
            unitCode = rtsaEntry.unitCode;
            isValid = rtsaEntry.isValid;
        }
    }

    public RtsaEntry (MderFloat startFloat, MderFloat endFloat, long freq8, List<Integer> indices, long unitCode) {
        // Rejects null floats, an empty index list, a freq8 of zero or less, and a unitCode at or
        // below 0x40000. With freq8 = 8 the period is 8 * 125 = 1000 microseconds. The indices
        // list is kept by reference.
        if (startFloat == null || endFloat == null || indices.isEmpty() || freq8 <= 0 || unitCode <= 0x40000) {
            throw new IllegalArgumentException("\"One of the input parameters is null, empty, or samplePeriod <= 0 or units < 0x40000");
        }
        this.startFloat = startFloat;
        this.endFloat = endFloat;
        // 125 microseconds per unit
        this. samplePeriod = freq8 * 125;
        this.indices = indices;
        this.unitCode = unitCode;
        isValid = true;
    }

    public RtsaEntry(MderFloat startFloat, MderFloat endFloat, MderFloat samplePeriod, List<Integer> indices, long unitCode) {
        // Null floats are accepted here and leave those fields null.
        if (startFloat != null) {
            this.startFloat = startFloat;
        }
        if (endFloat != null) {
            this.endFloat = endFloat;
        }
        if ((indices.isEmpty() || samplePeriod.significand <= 0) || unitCode <= 0x40000) {
            // The message lists every failed check at once, not just the first.
            final String message = "" + (indices.isEmpty() ? " rtsa is empty " : "")
                    + (samplePeriod.significand <= 0 ? " sample period is negative " : "")
                    + (unitCode <= 0x40000 ? " unitCode32 <= 0x40000 " : "");
            throw new IllegalArgumentException(StringUtils.concat("Bad input parameter(s): ", message));
        }
        // float to fraction to microsecond period here
        int n = samplePeriod.exponent + 6;
        long tmp = samplePeriod.significand;
        // This loop runs only when n is positive and the next only when n is negative, so n = 0
        // keeps the significand unchanged.
        for (int i = 0; i < n; ++i) {
            tmp *= 10;
        }
        if (n < 0) {
            for (int i = 0; i < -n; ++i) {
                tmp = tmp / 10;
                // Integer division truncates, so a zero here means the period came out below one
                // microsecond.
                if (tmp == 0) {
                    // Bad input parameter
                    throw new IllegalArgumentException("Period is less than 1 microsecond");
                }
            }
        }
        this.samplePeriod = tmp;
        this.indices = indices;
        this.unitCode = unitCode;
        isValid = true;
    }

    public static final Creator<RtsaEntry> CREATOR = new Creator<RtsaEntry>() {
        @Override
        public RtsaEntry createFromParcel(Parcel parcel) {
            return  new RtsaEntry(parcel);
        }

        @Override
        public RtsaEntry[] newArray(int size) {
            return new RtsaEntry[size];
        }
    };

    public RtsaEntry(Parcel in) {
        // Reads in the writer's order: the two floats, the period, the index array, the unit code
        // and the isValid byte.
        startFloat = in.readParcelable(MderFloat.class.getClassLoader());
        endFloat = in.readParcelable(MderFloat.class.getClassLoader());
        samplePeriod = in.readLong();
        int[] tmp = in.createIntArray();
        if (tmp != null) {
            indices = new ArrayList<>();
            for (int i:tmp) {
                indices.add(i);
            }
        }
        unitCode = in.readLong();
        isValid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(startFloat, flags);
        dest.writeParcelable(endFloat, flags);
        dest.writeLong(samplePeriod);
        // A null indices list is written as a null array, which the reader reads back as null.
        int[] tmp = null;
        if (indices != null) {
            // Unboxes the list into a primitive array because Parcel writes int arrays, not lists.
            tmp = new int[indices.size()];
            for (int i = 0; i < indices.size(); ++i) {
                tmp[i] = indices.get(i);
            }
        }
        dest.writeIntArray(tmp);
        dest.writeLong(unitCode);
        dest.writeByte((byte) (isValid ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
