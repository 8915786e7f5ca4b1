/*
 * Pairs a long code with an int index, with isSet telling whether they were filled in, and moves
 * the three fields through a Parcel.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

public class SpecializationStruct implements Parcelable {
    public long code;
    public int index;
    public boolean isSet = false;

    /**
     * Every instance built here has isSet true, so a false isSet can only come from a Parcel.
     */
    public SpecializationStruct(long code, int index) {
        this.code = code;
        this.index = index;
        this.isSet = true;
    }

    public static final Creator<SpecializationStruct> CREATOR = new Creator<SpecializationStruct>() {
        @Override
        public SpecializationStruct createFromParcel(Parcel parcel) {
            return  new SpecializationStruct(parcel);
        }

        @Override
        public SpecializationStruct[] newArray(int size) {
            return new SpecializationStruct[size];
        }
    };

    /**
     * The fields are read as long, int, then byte, and this must match writeToParcel exactly or
     * code and index are misread.
     */
    public SpecializationStruct(Parcel in) {
        code = in.readLong();
        index = in.readInt();
        isSet = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(code);
        dest.writeInt(index);
        dest.writeByte((byte) (isSet ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
