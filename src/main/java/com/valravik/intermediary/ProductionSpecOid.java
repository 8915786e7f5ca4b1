/*
 * Sends a specification code and an index through a Parcel. On reading, the second int is treated
 * as a position in the table from IdentityArrays.prodSpecIndexValues. On writing, specIndex passes
 * through IdentityArrays.minusOne.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import app.ids.IdentityArrays;

public class ProductionSpecOid implements Parcelable {
    public int specCode;
    public int specIndex;

    public ProductionSpecOid() {
    }

    /**
     * A position outside the table, such as -1 or one equal to the table's length, leaves
     * specIndex at 0.
     */
    public ProductionSpecOid(final Parcel in) {
        specCode = in.readInt();
        final int position = in.readInt();
        final int[] values = IdentityArrays.prodSpecIndexValues();
        if (position >= 0 && position < values.length) {
            specIndex = values[position];
        }
    }

    public static final Creator<ProductionSpecOid> CREATOR = new Creator<ProductionSpecOid>() {
        @Override
        public ProductionSpecOid createFromParcel(final Parcel parcel) {
            return  new ProductionSpecOid(parcel);
        }

        @Override
        public ProductionSpecOid[] newArray(final int size) {
            return new ProductionSpecOid[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(specCode);
        dest.writeInt(IdentityArrays.minusOne(specIndex));
    }
}
