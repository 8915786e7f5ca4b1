/*
 * Feeds MessageDecoder's static decoders hand-made little-endian byte arrays. Each decoder takes
 * the bytes and a start offset, fills one entry of a MetricIntermediary, and returns the offset
 * just past what it read. When the bytes run short, the metric's type flag stays false, and the
 * tests pin the offset returned in that case.
 */
package app.ghs.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.RtsaEntry;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDecoderTest {

  /**
   * Takes ints so values such as 0xF0 can be written without casts; the cast keeps only the low 8
   * bits.
   */
  static byte[] bytes(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      out[i] = (byte) values[i];
    }
    return out;
  }

  static MetricIntermediary metric() {
    return MetricIntermediary.create(0x10001, null);
  }

  @Test
  public void readsUnsignedLittleEndian() {
    // Four bytes are read from offset 1, low byte first: 01 00 00 80 gives 0x80000001 as a
    // positive long. With fewer than four bytes left, the result is 0.
    assertEquals(0x80000001L, MessageDecoder.readUint32(bytes(9, 1, 0, 0, 0x80), 1));
    assertEquals(0, MessageDecoder.readUint32(bytes(1, 0, 0), 0));
  }

  @Test
  public void numericInShortAndLongForm() {
    MetricIntermediary metric = metric();
    // Short form: the unit bytes 20 0F come back as 0x40F20. The float bytes 64 F0 form 0xF064, a
    // 4-bit exponent of -1 over a 12-bit mantissa of 100. The returned 5 is offset 1 plus 4 bytes.
    assertEquals(5, MessageDecoder.decodeNumeric(bytes(0, 0x20, 0x0F, 0x64, 0xF0), 1, metric, true));
    assertEquals(0x40F20, metric.numericEntry.rawValue);
    assertEquals(new MderFloat(-1, 100, 3), metric.numericEntry.floatValue);

    // Long form reads 4 float bytes. 0xFE000E5B has exponent byte -2 and mantissa 3675, and the
    // result is offset 0 plus 6. Five bytes are one short, so the decoder returns 0 and leaves
    // isNumeric false.
    assertEquals(6, MessageDecoder.decodeNumeric(bytes(0x20, 0x0F, 0x5B, 0x0E, 0, 0xFE), 0, metric, false));
    assertEquals(new MderFloat(-2, 3675, 2), metric.numericEntry.floatValue);

    MetricIntermediary untouched = metric();
    assertEquals(0, MessageDecoder.decodeNumeric(bytes(0x20, 0x0F, 0x5B, 0x0E, 0), 0, untouched, false));
    assertFalse(untouched.isNumeric);
  }

  @Test
  public void compoundEntriesUntilTheDataEnds() {
    MetricIntermediary metric = metric();
    // The header announces three entries, but the third is cut after two bytes. So two entries are
    // kept and 15, where the third begins, is returned. Codes and values come back with a
    // partition above them: 0x4A06 as 0x24A06 and 0x4A05 as 0x44A05.
    byte[] data = bytes(0x05, 0x4A, 3, 0x06, 0x4A, 2, 0, 0x78, 0, 0x07, 0x4A, 2, 0, 0x50, 0, 0x08, 0x4A);
    assertEquals(15, MessageDecoder.decodeCompound(data, 0, metric, 16, true));
    List<CompoundEntry> entries = metric.compoundEntries;
    assertEquals(2, entries.size());
    assertEquals(0x24A06, entries.get(0).code);
    assertEquals(0x44A05, entries.get(0).value);
    assertEquals(new MderFloat(0, 120, 3), entries.get(0).floatValue);
    assertEquals(new MderFloat(0, 80, 3), entries.get(1).floatValue);

    MetricIntermediary longForm = metric();
    // Long form with 4-byte floats: 2A 00 00 FF is exponent -1 and mantissa 42, and all 11 bytes
    // are consumed. Two bytes alone give 0.
    assertEquals(11, MessageDecoder.decodeCompound(bytes(1, 0, 1, 0, 0, 2, 0, 0x2A, 0, 0, 0xFF), 0, longForm, 12, false));
    assertEquals(new MderFloat(-1, 42, 2), longForm.compoundEntries.get(0).floatValue);
    assertEquals(0, MessageDecoder.decodeCompound(bytes(1, 0), 0, metric(), 2, true));
  }

  @Test
  public void enumsInTheirThreeForms() {
    MetricIntermediary metric = metric();
    // The single enum's four bytes read as the 32-bit value 0x00020001. The 16-bit and 32-bit
    // forms both yield type 1, level 2 and index 3, with enabled false for the 16-bit form and
    // true for the 32-bit form.
    assertEquals(4, MessageDecoder.decodeSingleEnum(bytes(1, 0, 2, 0), 0, metric));
    assertTrue(metric.enumEntry.codeSet);
    assertEquals(0x20001, metric.enumEntry.code);

    assertEquals(6, MessageDecoder.decodeEnum16(bytes(1, 0, 2, 0, 3, 0), 0, metric));
    EnumEntry bits = metric.enumEntry;
    assertEquals(List.of(1, 2, 3, false), List.of(bits.type, bits.level, bits.index, bits.enabled));

    assertEquals(12, MessageDecoder.decodeEnum32(bytes(1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0), 0, metric));
    bits = metric.enumEntry;
    assertEquals(List.of(1, 2, 3, true), List.of(bits.type, bits.level, bits.index, bits.enabled));

    MetricIntermediary untouched = metric();
    // A single enum started at offset 1 with only three bytes left returns 1. The 16-bit form with
    // five bytes returns 0. In both cases isEnum stays false.
    assertEquals(1, MessageDecoder.decodeSingleEnum(bytes(0, 1, 0, 2), 1, untouched));
    assertEquals(0, MessageDecoder.decodeEnum16(bytes(1, 0, 2, 0, 3), 0, untouched));
    assertFalse(untouched.isEnum);
  }

  static byte[] rtsa(int sampleSize, int... samples) {
    // A 17-byte header: unit 20 0F, four more value bytes, eight further bytes, then the sample
    // size at byte 14, the count (samples.length / sampleSize) at byte 15, and a 0. The samples
    // follow.
    byte[] head = bytes(0x20, 0x0F, 5, 0, 0, 0xFD, 1, 0, 0, 0, 0, 0, 0, 0, sampleSize, samples.length / sampleSize, 0);
    byte[] out = new byte[head.length + samples.length];
    System.arraycopy(head, 0, out, 0, head.length);
    System.arraycopy(bytes(samples), 0, out, head.length, samples.length);
    return out;
  }

  @Test
  public void rtsaSamplesOfEachSize() {
    MetricIntermediary metric = metric();
    // The returned offsets are 17 plus the sample bytes: 19, 21 and 25. One-byte samples read
    // unsigned, so 0xFF is 255, while two-byte samples read signed, so FE FF is -2 and 01 01 is
    // 257.
    assertEquals(19, MessageDecoder.decodeRtsa(rtsa(1, 7, 0xFF), 0, metric));
    RtsaEntry entry = metric.rtsaEntry;
    assertEquals(List.of(7, 255), entry.indices);
    assertEquals(0x40F20, entry.unitCode);
    assertEquals(5000, entry.samplePeriod);

    assertEquals(21, MessageDecoder.decodeRtsa(rtsa(2, 1, 1, 0xFE, 0xFF), 0, metric));
    assertEquals(List.of(257, -2), metric.rtsaEntry.indices);

    assertEquals(25, MessageDecoder.decodeRtsa(rtsa(4, 1, 0, 0, 0, 2, 0, 0, 0), 0, metric));
    assertEquals(List.of(1, 2), metric.rtsaEntry.indices);

    MetricIntermediary untouched = metric();
    byte[] cut = rtsa(2, 1, 1, 0xFE, 0xFF);
    // Cut to 20 bytes, the second sample is incomplete, so 17, the end of the header, is returned
    // and isRtsa stays false. Started at offset 5, only 16 bytes remain, less than the header, so
    // 5 comes back.
    assertEquals(17, MessageDecoder.decodeRtsa(Arrays.copyOf(cut, 20), 0, untouched));
    assertEquals(5, MessageDecoder.decodeRtsa(cut, 5, untouched));
    assertFalse(untouched.isRtsa);
  }
}
