/*
 * Writes keyed blocks through a ParcelStream and reads them back from the same Parcel with fresh
 * streams. No closeBlock is needed between blocks, only one after the last. A reader finds a block
 * by key with seekKey, or steps into one with openNested.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelStreamTest {

  @Test
  public void blocksAreReadBackByKey() {
    Parcel parcel = Parcel.obtain();
    ParcelStream out = new ParcelStream(parcel);
    out.beginBlock(1);
    out.writeInt(42);
    out.writeString("one");
    out.beginBlock(2);
    out.writeBoolean(true);
    out.writeByteArray(new byte[] {1, 2});
    out.writeByteArray(null);
    out.beginBlock(3);
    out.writeCharSequence("three");
    out.writeParcelable(ParcelUuid.fromString("0000F990-0000-1000-8000-00805F9B34FB"));
    out.closeBlock();

    // Rewinds before each read pass, since the writer left the position at the end.
    parcel.setDataPosition(0);
    ParcelStream in = new ParcelStream(parcel);
    // Seeking key 2 skips block 1 unread.
    assertTrue(in.seekKey(2));
    assertTrue(in.readBoolean());
    assertArrayEquals(new byte[] {1, 2}, in.readByteArray());
    // A null array round-trips as null rather than as an empty array.
    assertNull(in.readByteArray());
    assertTrue(in.seekKey(3));
    assertEquals("three", in.readCharSequence().toString());
    assertEquals(ParcelUuid.fromString("0000F990-0000-1000-8000-00805F9B34FB"), in.readParcelable());
    // Asking for a key past the last block returns false.
    assertFalse(in.seekKey(4));

    parcel.setDataPosition(0);
    ParcelStream again = new ParcelStream(parcel);
    assertTrue(again.seekKey(1));
    // openNested gives a stream over block 1's contents, read in the order they were written.
    ParcelStreamBase block = again.openNested();
    assertEquals(42, block.readInt());
    assertEquals("one", block.readString());
  }
}
