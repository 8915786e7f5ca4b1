/*
 * Reads and writes values in an Android Parcel, grouping written data into keyed blocks that each
 * start with a size int and a key int. beginBlock and closeBlock write those headers and patch in
 * the size. seekKey walks the headers to find a key, and openNested makes a child stream bounded
 * by the block just found, sharing the parent's method and class maps.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class ParcelStream extends ParcelStreamBase {
  public final Parcel parcel;
  public final int start, end;
  public final SparseIntArray positions = new SparseIntArray();
  public final String indent;
  /**
   * openIndex is the block still waiting for its size, or -1 if none. readPosition is where the
   * next header is read, and lastKey is the key from the last header read.
   */
  public int openIndex = -1, readPosition = 0, lastKey = -1;

  public ParcelStream(Parcel source) {
    this(
        source,
        source.dataPosition(),
        source.dataSize(),
        "",
        new ArrayMap<String, Method>(),
        new ArrayMap<String, Method>(),
        new ArrayMap<String, Class>());
  }

  public ParcelStream(
      Parcel p,
      int startPosition,
      int endPosition,
      String subIndent,
      ArrayMap<String, Method> rm,
      ArrayMap<String, Method> wm,
      ArrayMap<String, Class> c) {
    super(rm, wm, c);
    parcel = p;
    start = startPosition;
    end = endPosition;
    readPosition = startPosition;
    indent = subIndent;
  }

  @Override
  public void beginBlock(int id) {
    // Closes any open block first, so blocks never nest within one stream; the zero written next
    // is a size slot that closeBlock fills in later.
    closeBlock();
    positions.put(openIndex = id, parcel.dataPosition());
    parcel.writeInt(0);
    parcel.writeInt(id);
  }

  @Override
  public void closeBlock() {
    if (openIndex >= 0) {
      int start = positions.get(openIndex);
      int end = parcel.dataPosition();
      parcel.setDataPosition(start);
      // The size counts from the size int itself, so it includes the 8 header bytes, and adding it
      // to a header's start reaches the next header.
      parcel.writeInt(end - start);
      parcel.setDataPosition(end);
    }
  }

  @Override
  public boolean seekKey(int key) {
    for (;;)
      if (readPosition < end) {
        // On a match the parcel sits just after that block's header, ready to read its payload.
        if (lastKey == key) return true;
        // Keys are compared as decimal strings, so blocks must be written in that order. Seeking 9
        // passes key 10 because "10" sorts before "9", but seeking 100 stops at key 20.
        if (String.valueOf(lastKey).compareTo(String.valueOf(key)) > 0) return false;
        parcel.setDataPosition(readPosition);
        int sz = parcel.readInt();
        lastKey = parcel.readInt();
        readPosition += sz;
      } else return lastKey == key;
  }

  @Override
  public ParcelStreamBase openNested() {
    return new ParcelStream(
        parcel,
        parcel.dataPosition(),
        readPosition == start ? end : readPosition,
        indent + "  ",
        readMethods,
        writeMethods,
        classes);
  }

  @Override
  public boolean readBoolean() {
    return parcel.readInt() != 0;
  }

  @Override
  public int readInt() {
    return parcel.readInt();
  }

  @Override
  public String readString() {
    return parcel.readString();
  }

  @Override
  public <T extends Parcelable> T readParcelable() {
    return parcel.readParcelable(ParcelStream.class.getClassLoader());
  }

  @Override
  public void writeBoolean(boolean x) {
    parcel.writeInt(x ? 1 : 0);
  }

  @Override
  public void writeInt(int x) {
    parcel.writeInt(x);
  }

  @Override
  public void writeString(String x) {
    parcel.writeString(x);
  }

  @Override
  public void writeParcelable(Parcelable x) {
    parcel.writeParcelable(x, 0);
  }

  @Override
  public byte[] readByteArray() {
    int l = parcel.readInt();
    // A -1 length, written by writeByteArray for null, reads back as null.
    if (l < 0) return null;
    byte ret[] = new byte[l];
    parcel.readByteArray(ret);
    return ret;
  }

  @Override
  public CharSequence readCharSequence() {
    return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
  }

  @Override
  public void writeByteArray(byte[] a) {
    if (a != null) {
      parcel.writeInt(a.length);
      parcel.writeByteArray(a);
    } else parcel.writeInt(-1);
  }

  @Override
  public void writeCharSequence(CharSequence str) {
    TextUtils.writeToParcel(str, parcel, 0);
  }
}
