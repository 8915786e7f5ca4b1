/*
 * Holds one measurement record that is built step by step and passed between Android components as
 * a Parcelable. A caller starts with create, which checks the 32-bit code, then chains with and
 * add calls that each set a value and return the same instance. Each of these calls takes the
 * class-wide lock, though the kind setters test dateTimeAdjustment before locking. Each value
 * setter marks exactly one of the numeric, enum, RTSA and compound kinds, and the start-time and
 * offset setters switch between absolute, relative and offset timing, so the last call of each
 * group decides the state. copyFrom rebuilds nested objects for the new instance, and
 * writeToParcel and the Parcel constructor must handle fields in the same order.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MetricIntermediary implements Parcelable {

    /**
     * One monitor is shared by every instance, so a builder call on any metric blocks builder
     * calls on all others. The copy constructor uses it too, but a direct call to copyFrom does
     * not lock.
     */
    public static final Object lock = new Object();

    /**
     * These are the timing mode flags. withStartTime sets absolute or relative from the start
     * time's hasOffset and clears offsetMode, while withTimeOffset sets offsetMode and clears the
     * other two.
     */
    public boolean absolute = false;
    public boolean relative = false;
    public boolean offsetMode = false;
    /**
     * When true, withNumericEntry, withEnumEntry, addCompoundEntry and withRtsaEntry throw
     * IllegalArgumentException before touching any field. Within this class only copyFrom and the
     * Parcel constructor assign it.
     */
    public boolean dateTimeAdjustment = false;
    public boolean timeAdjusted = false;

    public boolean auxFlag = false;
    public boolean extraFlag = false;
    public boolean trailerFlag = false;

    public TimeStruct startTime = null;
    public long timeOffset = 0;

    public TimeStruct receptionTime = null;
    public long secondaryTime = 0;
    public long nomenclatureCode = 0;

    public boolean hasFloat = false;
    public MderFloat mderFloat = null;
    public NumericEntry numericEntry = null;
    public boolean isNumeric = false;
    public ArrayList<CompoundEntry> compoundEntries = new ArrayList<>();
    public boolean isCompound = false;
    public EnumEntry enumEntry = null;
    public boolean isEnum = false;
    public RtsaEntry rtsaEntry = null;
    public boolean isRtsa = false;
    /**
     * -1 means no index has been set. withIndex stores only the low 16 bits, so any value it
     * stores falls in 0 to 65535.
     */
    public int index = -1;
    /**
     * Defaults to 0xFFFF (65535). Here it is changed only by copyFrom and the Parcel constructor.
     */
    public int maxCount = 0xFFFF;
    public Facets facets = null;
    public boolean hasFacets = false;
    public boolean optionFlag = false;
    public int count = 0;
    public boolean isStrict = false;

    /**
     * These lists are final, so copyFrom and the Parcel constructor append into them rather than
     * replacing them. addIntCode stores 16-bit values and addLongCode 32-bit values.
     */
    public final ArrayList<Integer> intCodes  = new ArrayList<>();
    public final ArrayList<Long>    longCodes = new ArrayList<>();

    /**
     * The Android Parcel machinery uses this to rebuild instances through the Parcel constructor.
     */
    public static final Creator<MetricIntermediary> CREATOR = new Creator<MetricIntermediary>() {
        @Override
        public MetricIntermediary createFromParcel(Parcel parcel) {
            return  new MetricIntermediary(parcel);
        }

        @Override
        public MetricIntermediary[] newArray(int size) {
            return new MetricIntermediary[size];
        }
    };

    /**
     * Private, so other code gets instances through create, the copy constructor or the Parcel
     * constructor.
     */
    private MetricIntermediary() {
    }

    /**
     * Copies while holding the shared lock, so no locked builder call on any instance runs during
     * the copy.
     */
    public MetricIntermediary(MetricIntermediary metric) {
        synchronized (lock) {
            this.copyFrom(metric);
        }
    }

    /**
     * Copies the source's fields into this instance and returns this. Nested objects are rebuilt
     * through copy constructors, and mderFloat is rebuilt from its exponent, significand and type,
     * so this instance gets its own nested objects. A field keeps its current value when its
     * source is null or its kind flag is false. The code lists are appended to, so a fresh
     * instance gives the closest copy of the source.
     */
    public final MetricIntermediary copyFrom (MetricIntermediary metric) {
        this.absolute       = metric.absolute;
        this.relative       = metric.relative;
        this.offsetMode     = metric.offsetMode;
        this.dateTimeAdjustment = metric.dateTimeAdjustment;
        this.isStrict       = metric.isStrict;
        this.auxFlag        = metric.auxFlag;
        this.extraFlag      = metric.extraFlag;

        if (metric.startTime != null) {
            this.startTime = new TimeStruct(metric.startTime);
        }
        this.timeOffset = metric.timeOffset;
        if (metric.receptionTime != null) {
            this.receptionTime = new TimeStruct(metric.receptionTime);
        }
        this.secondaryTime = metric.secondaryTime;
        this.nomenclatureCode = metric.nomenclatureCode;
        this.hasFloat = metric.hasFloat;
        // mderFloat is rebuilt only when hasFloat is set, so a non-null mderFloat with hasFloat
        // false stays behind.
        if (metric.hasFloat) {
            MderFloat mderFloat = metric.mderFloat;
            this.mderFloat = new MderFloat(mderFloat.exponent, mderFloat.significand, mderFloat.type);
        }
        this.isNumeric = metric.isNumeric;
        if (metric.isNumeric) {
            this.numericEntry = new NumericEntry(metric.numericEntry);
        }
        this.isCompound = metric.isCompound;
        if (metric.isCompound) {
            // Each compound entry is copied one at a time and added after any entries already in
            // this list.
            for (CompoundEntry ce : metric.compoundEntries) {
                this.compoundEntries.add(new CompoundEntry(ce));
            }
        }
        this.isEnum = metric.isEnum;
        if (metric.isEnum) {
            this.enumEntry = new EnumEntry(metric.enumEntry);
        }
        this.isRtsa = metric.isRtsa;
        if (metric.isRtsa) {
            this.rtsaEntry = new RtsaEntry(metric.rtsaEntry);
        }
        this.index = metric.index;
        this.maxCount = metric.maxCount;
        this.hasFacets = metric.hasFacets;
        if (metric.hasFacets) {
            this.facets = new Facets(metric.facets);
        }
        this.optionFlag = metric.optionFlag;
        this.count = metric.count;
        if (!metric.intCodes.isEmpty()) {
            this.intCodes.addAll(metric.intCodes);
        }
        if (!metric.longCodes.isEmpty()) {
            this.longCodes.addAll(metric.longCodes);
        }
        this.trailerFlag = metric.trailerFlag;

        return this;
    }

    /**
     * The code must lie in 0x10000..0xFFFFFFFF inclusive, so 0xFFFF and 0x100000000 throw while
     * 0x10000 passes. receptionTime is stored by reference, not copied, and every other field
     * keeps its default.
     */
    static public MetricIntermediary create(final long nomenclatureCode, final TimeStruct receptionTime) {
        if (nomenclatureCode < 0x10000L || nomenclatureCode > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Invalid 32-bit nomenclature code or measurement reception time is null");
        }
        MetricIntermediary metric = new MetricIntermediary();
        metric.nomenclatureCode = nomenclatureCode;
        metric.receptionTime = receptionTime;
        return metric;
    }

    /**
     * Switches timing to offset mode. A later withStartTime clears offsetMode again, but startTime
     * and timeOffset both keep their last values.
     */
    public MetricIntermediary withTimeOffset(final long timeOffset) {
        synchronized (lock) {
            this.absolute = false;
            this.relative = false;
            this.offsetMode = true;
            this.timeOffset = timeOffset;
            return this;
        }
    }

    /**
     * Marks this as a numeric metric. The other three kinds are unmarked, their entries set to
     * null and the compound list emptied.
     */
    public MetricIntermediary withNumericEntry(final NumericEntry numericEntry) {
        if (this.dateTimeAdjustment) {
            throw new IllegalArgumentException("Arguement shall not be null or this is DateTimeAdjustment metric");
        }
        synchronized (lock) {
            this.isNumeric = true;
            this.isEnum = false;
            this.isRtsa = false;
            this.isCompound = false;
            this.compoundEntries.clear();
            this.enumEntry = null;
            this.rtsaEntry = null;
            this.numericEntry = numericEntry;
            return this;
        }
    }

    /**
     * Follows the same pattern as withNumericEntry, but marks the enum kind instead.
     */
    public MetricIntermediary withEnumEntry(final EnumEntry enumEntry) {
        if (this.dateTimeAdjustment) {
            throw new IllegalArgumentException("Argument shall not be null or this is a DateTimeAdjustment metric");
        }
        synchronized (lock) {
            this.isNumeric = false;
            this.isEnum = true;
            this.isRtsa = false;
            this.isCompound = false;
            this.compoundEntries.clear();
            this.numericEntry = null;
            this.rtsaEntry = null;
            this.enumEntry = enumEntry;
            return this;
        }
    }

    /**
     * Unlike the other kind setters, this appends rather than replaces, so two calls leave two
     * entries. It still drops any numeric, enum or RTSA value set before.
     */
    public MetricIntermediary addCompoundEntry(final CompoundEntry compoundEntry) {
        if (this.dateTimeAdjustment) {
            throw new IllegalArgumentException("Argument shall not be null or this is a DateTimeAdjustment metric");
        }
        synchronized (lock) {
            this.isNumeric = false;
            this.isEnum = false;
            this.isRtsa = false;
            this.isCompound = true;
            this.compoundEntries.add(compoundEntry);
            this.numericEntry = null;
            this.rtsaEntry = null;
            this.enumEntry = null;
            return this;
        }
    }

    /**
     * Marks the RTSA kind and drops any numeric, enum or compound value, as the other kind setters
     * do.
     */
    public MetricIntermediary withRtsaEntry(final RtsaEntry rtsaEntry) {
        if (this.dateTimeAdjustment) {
            throw new IllegalArgumentException("Argument shall not be null or this is a DateTimeAdjustment metric");
        }
        synchronized (lock) {
            this.isNumeric = false;
            this.isEnum = false;
            this.isRtsa = true;
            this.isCompound = false;
            this.compoundEntries.clear();
            this.enumEntry = null;
            this.numericEntry = null;
            this.rtsaEntry = rtsaEntry;
            return this;
        }
    }

    /**
     * hasFloat is set together with the value because copyFrom copies mderFloat only when hasFloat
     * is true.
     */
    public MetricIntermediary withMderFloat(final MderFloat mderFloat) {
        synchronized (lock) {
            this.hasFloat = true;
            this.mderFloat = mderFloat;
            return this;
        }
    }

    /**
     * startTime.hasOffset chooses the mode: true gives relative and false gives absolute, and
     * offsetMode is cleared either way. The TimeStruct is kept by reference.
     */
    public MetricIntermediary withStartTime(final TimeStruct startTime) {
        synchronized (lock) {
            this.startTime = startTime;
            this.absolute = !startTime.hasOffset;
            this.relative = startTime.hasOffset;
            this.offsetMode = false;
            return this;
        }
    }

    /**
     * hasFacets is set together with the value because copyFrom copies facets only when hasFacets
     * is true.
     */
    public MetricIntermediary withFacets(final Facets facets) {
        synchronized (lock) {
            this.hasFacets = true;
            this.facets = facets;
            return this;
        }
    }

    /**
     * Keeps only the low 16 bits, so 0x12345 is stored as 0x2345 and -1 as 65535.
     */
    public MetricIntermediary addIntCode(final int code) {
        synchronized (lock) {
            this.intCodes.add(code & 0xFFFF);
            return this;
        }
    }

    /**
     * Codes below 0x10000, including negatives, are rejected before the lock is taken. The rest
     * keep their low 32 bits, so 0x100010002 is stored as 0x10002.
     */
    public MetricIntermediary addLongCode(final long code) {
        if (code < 0x10000L) {
            throw new IllegalArgumentException("Invalid nomenclature code " + code);
        }
        synchronized (lock) {
            this.longCodes.add(code & 0xFFFFFFFFL);
            return this;
        }
    }

    /**
     * Masks to 16 bits, so withIndex(-1) stores 65535 rather than the -1 default that means no
     * index.
     */
    public MetricIntermediary withIndex(final int index) {
        synchronized (lock) {
            this.index = index & 0xFFFF;
            return this;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. Each boolean is one byte, and any nonzero byte means true.
     */
    public MetricIntermediary(Parcel in) {
        absolute = in.readByte() != 0;
        relative = in.readByte() != 0;
        offsetMode = in.readByte() != 0;
        dateTimeAdjustment = in.readByte() != 0;
        auxFlag = in.readByte() != 0;
        extraFlag = in.readByte() != 0;
        startTime = in.readParcelable(TimeStruct.class.getClassLoader());
        timeOffset = in.readLong();
        receptionTime = in.readParcelable(TimeStruct.class.getClassLoader());
        secondaryTime = in.readLong();
        nomenclatureCode = in.readLong();
        hasFloat = in.readByte() != 0;
        mderFloat = in.readParcelable(MderFloat.class.getClassLoader());
        numericEntry = in.readParcelable(NumericEntry.class.getClassLoader());
        isNumeric = in.readByte() != 0;
        // Replaces the list made by the field initializer with the one read from the parcel.
        compoundEntries = in.createTypedArrayList(CompoundEntry.CREATOR);
        isCompound = in.readByte() != 0;
        enumEntry = in.readParcelable(EnumEntry.class.getClassLoader());
        isEnum = in.readByte() != 0;
        rtsaEntry = in.readParcelable(RtsaEntry.class.getClassLoader());
        isRtsa = in.readByte() != 0;
        index = in.readInt();
        maxCount = in.readInt();
        facets = in.readParcelable(Facets.class.getClassLoader());
        hasFacets = in.readByte() != 0;
        optionFlag = in.readByte() != 0;
        count = in.readInt();
        isStrict = in.readByte() != 0;
        // longCodes are read before intCodes, matching the writer. A null array leaves the final
        // list empty.
        long[] longCodes = in.createLongArray();
        if (longCodes != null) {
            for (long nc : longCodes) {
                this.longCodes.add(nc);
            }
        }
        int[] intCodes = in.createIntArray();
        if (intCodes != null) {
            for (int nc : intCodes) {
                this.intCodes.add(nc);
            }
        }
        // trailerFlag is the last item in the stream.
        trailerFlag = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (absolute ? 1 : 0));
        dest.writeByte((byte) (relative ? 1 : 0));
        dest.writeByte((byte) (offsetMode ? 1 : 0));
        dest.writeByte((byte) (dateTimeAdjustment ? 1 : 0));
        dest.writeByte((byte) (auxFlag ? 1 : 0));
        dest.writeByte((byte) (extraFlag ? 1 : 0));
        dest.writeParcelable(startTime, flags);
        dest.writeLong(timeOffset);
        dest.writeParcelable(receptionTime, flags);
        dest.writeLong(secondaryTime);
        dest.writeLong(nomenclatureCode);
        dest.writeByte((byte) (hasFloat ? 1 : 0));
        dest.writeParcelable(mderFloat, flags);
        dest.writeParcelable(numericEntry, flags);
        dest.writeByte((byte) (isNumeric ? 1 : 0));
        dest.writeTypedList(compoundEntries);
        dest.writeByte((byte) (isCompound ? 1 : 0));
        dest.writeParcelable(enumEntry, flags);
        dest.writeByte((byte) (isEnum ? 1 : 0));
        dest.writeParcelable(rtsaEntry, flags);
        dest.writeByte((byte) (isRtsa ? 1 : 0));
        dest.writeInt(index);
        dest.writeInt(maxCount);
        dest.writeParcelable(facets, flags);
        dest.writeByte((byte) (hasFacets ? 1 : 0));
        dest.writeByte((byte) (optionFlag ? 1 : 0));
        dest.writeInt(count);
        dest.writeByte((byte) (isStrict ? 1 : 0));
        // Converts the boxed list to a long array, the form Parcel can write. An empty list gives
        // a zero-length array.
        long[] longCodes = new long[this.longCodes.size()];
        for (int i = 0; i < this.longCodes.size(); ++i) {
            longCodes[i] = this.longCodes.get(i);
        }
        dest.writeLongArray(longCodes);
        // intCodes is written after longCodes, the order the Parcel constructor expects.
        int[] intCodes = new int[this.intCodes.size()];
        for (int i = 0; i < this.intCodes.size(); ++i) {
            intCodes[i] = this.intCodes.get(i);
        }
        dest.writeIntArray(intCodes);
        dest.writeByte((byte) (this.trailerFlag ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
