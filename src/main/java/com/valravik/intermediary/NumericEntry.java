/*
 * Holds a numeric value as an optional MderFloat plus a raw long, with isSet marking that a value
 * was supplied. It can be copied or sent through a Parcel.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

public class NumericEntry implements Parcelable {

    public MderFloat floatValue = null;
    public long rawValue = 0;
    public boolean isSet = false;

    /**
     * Used by MetricIntermediary.copyFrom. It rejects null and rebuilds floatValue from its
     * exponent, significand and type, so the copy has its own float.
     */
    public NumericEntry(NumericEntry numericEntry) {
        if (numericEntry == null) {
            throw new IllegalArgumentException("Input 'numericEntry' is null");
        }
        if (numericEntry.floatValue != null) {
            this.floatValue = new MderFloat(numericEntry.floatValue.exponent,
                    numericEntry.floatValue.significand, numericEntry.floatValue.type);
        }
        this.rawValue = numericEntry.rawValue;
        this.isSet = numericEntry.isSet;
    }

    /**
     * isSet becomes true here even when floatValue is null.
     */
    public NumericEntry(MderFloat floatValue, long rawValue) {
        this.floatValue = floatValue;
        this.rawValue = rawValue;
        this.isSet = true;
    }

    public static final Creator<NumericEntry> CREATOR = new Creator<NumericEntry>() {
        @Override
        public NumericEntry createFromParcel(Parcel parcel) {
            return  new NumericEntry(parcel);
        }

        @Override
        public NumericEntry[] newArray(int size) {
            return new NumericEntry[size];
        }
    };

    /**
     * Reads in the writer's order: the float, then the raw value, then the isSet byte.
     */
    public NumericEntry(Parcel in) {
        floatValue = in.readParcelable(MderFloat.class.getClassLoader());
        rawValue = in.readLong();
        isSet = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(floatValue, flags);
        dest.writeLong(rawValue);
        dest.writeByte((byte) (isSet ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
