package app.parcel;

import android.os.Parcelable;
import android.util.ArrayMap;

import java.lang.reflect.Method;

/**
 * A stream of keyed blocks: a writer opens a block per key, a reader seeks a key and reads the
 * values of its block. The maps are shared with the nested streams.
 */
public abstract class ParcelStreamBase {
  public final ArrayMap<String, Method> readMethods;
  public final ArrayMap<String, Method> writeMethods;
  public final ArrayMap<String, Class> classes;

  /**
   * The maps are kept by reference, so a nested stream built from them sees every entry added
   * through any other stream.
   */
  public ParcelStreamBase(
      ArrayMap<String, Method> readMethods,
      ArrayMap<String, Method> writeMethods,
      ArrayMap<String, Class> classes) {
    this.readMethods = readMethods;
    this.writeMethods = writeMethods;
    this.classes = classes;
  }

  public abstract void beginBlock(int id);

  public abstract void closeBlock();

  /**
   * Returns whether the key was found; a reader must check this before reading the block's values.
   */
  public abstract boolean seekKey(int key);

  public abstract ParcelStreamBase openNested();

  public abstract boolean readBoolean();

  public abstract int readInt();

  public abstract String readString();

  public abstract <T extends Parcelable> T readParcelable();

  public abstract void writeBoolean(boolean x);

  public abstract void writeInt(int x);

  public abstract void writeString(String x);

  public abstract void writeParcelable(Parcelable x);

  public abstract byte[] readByteArray();

  public abstract CharSequence readCharSequence();

  public abstract void writeByteArray(byte[] a);

  public abstract void writeCharSequence(CharSequence str);
}
