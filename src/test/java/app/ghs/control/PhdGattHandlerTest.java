/*
 * Exercises PhdGattHandler with no Bluetooth link. setUp sets a connected flag, an idle watchdog
 * and an MDS with an address by hand, and installs a static intermediary callback that checks that
 * address and collects every metric in sent. Le builds the little-endian payloads, and pdu() wraps
 * them behind an opcode, flags and length header. Measurement groups go straight to
 * handleMeasurementGroup. Single measurements and current-time replies go through handleMessage as
 * GattEvents, followed by a control-point event with the same opcode, and the assertions then read
 * sent or session.state.
 */
package app.ghs.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.IBinder;
import android.os.Message;

import app.bluetooth.TimeSyncConfig.TimeCapability;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.PhdInformation;
import com.valravik.proprietary.handler.IIntermediaryCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sensor.GhsSensor;

/** The measurement, record and current time replies as PhdGattHandler decodes them. */
@RunWith(RobolectricTestRunner.class)
public class PhdGattHandlerTest {
  /**
   * The base that startTime millis are counted from in these assertions: a clock value T comes
   * back as EPOCH + T.
   */
  static final long EPOCH = 946702800000L;
  static final long T = 851_234_567_890L; // ms since EPOCH, in 2026

  /**
   * Grows across a test, so later assertions index past earlier results. Capabilities on
   * session.state accumulate too, which is why tests clear them before switching clock type.
   */
  final List<MetricIntermediary> sent = new ArrayList<>();
  PhdGattHandler session;

  /** Little-endian bytes. */
  static class Le {
    /**
     * The fixed 512-byte buffer throws BufferOverflowException if a payload outgrows it. u16 and
     * u32 keep only the low 16 or 32 bits, so u16(-2) writes FE FF and u32(0xFF0004B1L) writes B1
     * 04 00 FF.
     */
    final ByteBuffer buffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);

    Le u8(int... values) {
      for (int value : values) {
        buffer.put((byte) value);
      }
      return this;
    }

    Le u16(int... values) {
      for (int value : values) {
        buffer.putShort((short) value);
      }
      return this;
    }

    Le u32(long value) {
      buffer.putInt((int) value);
      return this;
    }

    /**
     * Writes the low 6 bytes of value, low byte first, then a 0 byte, the offset byte and the word
     * 0x1F00. As the assertions show, offset 8 comes back as 120 minutes and -4 as -60, that is 15
     * minutes per step.
     */
    Le time(long value, int offset15) {
      for (int i = 0; i < 6; i++) {
        buffer.put((byte) (value >> (8 * i)));
      }
      return u8(0, offset15).u16(0x1F00);
    }

    /**
     * Puts what was written so far behind three 16-bit fields: opcode, flags and body length.
     * toInts exists only because u8 takes ints, and sign-extended negatives are cut back to the
     * same byte.
     */
    byte[] pdu(int opcode, int flags) {
      byte[] body = Arrays.copyOf(buffer.array(), buffer.position());
      return new Le().u16(opcode, flags, body.length).u8(toInts(body)).bytes();
    }

    byte[] bytes() {
      return Arrays.copyOf(buffer.array(), buffer.position());
    }

    static int[] toInts(byte[] bytes) {
      int[] out = new int[bytes.length];
      for (int i = 0; i < bytes.length; i++) {
        out[i] = bytes[i];
      }
      return out;
    }
  }

  @Before
  public void setUp() {
    session = new PhdGattHandler(new PhdInformation(), true);
    // These fields are set by hand in place of a real connection. The MDS address is the one the
    // callback below insists on.
    session.connected = true;
    session.idleThread = session.new IdleWatchdog();
    session.mds = new MdsIntermediary(TimeStruct.now(), null).setBluetoothAddress("AA:BB:CC:DD:EE:01");
    // A static field, so it replaces the dispatcher's callback for every handler in the process.
    // Any metric reported under another address fails the test from inside onMetricsUpdated.
    CallbackDispatcher.intermediaryCallback = new IIntermediaryCallback() {
      @Override
      public void onMetricsUpdated(List<MetricIntermediary> list, String address) {
        assertEquals("AA:BB:CC:DD:EE:01", address);
        sent.addAll(list);
      }

      @Override
      public void onMdsReceived(MdsIntermediary mds) {}

      @Override
      public void onStatusMessage(String message) {}

      @Override
      public IBinder asBinder() {
        return null;
      }
    };
  }

  void feed(BluetoothGatt gatt, UUID characteristic, byte[] value) {
    // Sends Message what 2 carrying a GattEvent on GattUuids.ghsService; gatt may be null, as the
    // time replies pass.
    session.handleMessage(Message.obtain(null, 2, new GattEvent(gatt, characteristic, GattUuids.ghsService, value)));
  }

  /** A group of one numeric measurement, its time in the group header. */
  byte[] timedGroup(int offset15) {
    // Each measurement in these tests is a 32-bit code, a 16-bit length of what follows, flags,
    // index, then the value. Here length 10 covers flags 0, index 0, unit 0x0F20 and the 4-byte
    // value 120. The group time comes first, and the PDU is opcode 15 with flags 1.
    return new Le().time(T, offset15).u8(1, 1).u32(150021).u16(10, 0, 0, 0x0F20).u32(120).pdu(15, 1);
  }

  @Test
  public void groupTimePerClockType() {
    // With ABS_CLOCK the group time gives startTime EPOCH + T with absolute set. With BO_CLOCK the
    // same instant gets 120 minutes of offset from offset byte 8. With RELATIVE_TIME_CLOCK, T is
    // kept raw as timeOffset with offsetMode set and no startTime.
    session.state.addCapability(TimeCapability.ABS_CLOCK);
    session.handleMeasurementGroup(timedGroup(0));
    assertEquals(EPOCH + T, sent.get(0).startTime.getEpochMillis());
    assertTrue(sent.get(0).absolute);

    session.state.capabilities.clear();
    session.state.addCapability(TimeCapability.BO_CLOCK);
    session.handleMeasurementGroup(timedGroup(8));
    assertEquals(EPOCH + T, sent.get(1).startTime.getEpochMillis());
    assertEquals(120, sent.get(1).startTime.getOffsetMinutes());

    session.state.capabilities.clear();
    session.state.addCapability(TimeCapability.RELATIVE_TIME_CLOCK);
    session.handleMeasurementGroup(timedGroup(0));
    assertTrue(sent.get(2).offsetMode);
    assertEquals(T, sent.get(2).timeOffset);
    assertNull(sent.get(2).startTime);
  }

  @Test
  public void eachValueTypeInOneGroup() {
    // Seven measurements, whose flags words 0, 0x101, 2, 3, 4, 5 and 0x108 go in order with a
    // numeric, a compound, a single enum, a 16-bit enum, a 32-bit enum, an RTSA and a coded
    // compound. Each length counts the bytes after it: 19 for the compound covers flags, index,
    // unit, count 2 and two code and value pairs. Indices 1 to 7 come back in order.
    byte[] group = new Le().u8(7, 7)
        .u32(150021).u16(10, 0, 1, 0x0F20).u32(0xFF0004B1L)
        .u32(150020).u16(19, 0x101, 2).u16(0x4A04).u8(2).u32(150021).u16(120).u32(150022).u16(80)
        .u32(0x10001).u16(8, 2, 3).u32(0x20002)
        .u32(0x10002).u16(10, 3, 4).u16(1, 2, 3)
        .u32(0x10003).u16(16, 4, 5).u32(4).u32(5).u32(6)
        .u32(0x10004).u16(25, 5, 6).u16(0x0F20).u32(8).u32(1).u32(0).u8(2, 2, 0).u16(300, -2)
        .u32(150019).u16(21, 0x108, 7).u8(2).u32(150021).u16(0x0064).u16(0x0F20).u32(150022).u16(0x0050).u16(0x0F20)
        .pdu(15, 0);
    session.handleMeasurementGroup(group);

    assertEquals(7, sent.size());
    // 0xFF0004B1 is exponent -1 and mantissa 1201, that is 120.1. In the coded compound, 0x0064 is
    // the 16-bit float 100.
    assertEquals(new MderFloat(-1, 1201, 2), sent.get(0).numericEntry.floatValue);
    assertEquals(0x40F20, sent.get(0).numericEntry.rawValue);
    assertEquals(2, sent.get(1).compoundEntries.size());
    assertEquals(new MderFloat(0, 80, 3), sent.get(1).compoundEntries.get(1).floatValue);
    assertEquals(0x20002, sent.get(2).enumEntry.code);
    assertEquals(List.of(1, 2, 3), List.of(sent.get(3).enumEntry.type, sent.get(3).enumEntry.level, sent.get(3).enumEntry.index));
    assertTrue(sent.get(4).enumEntry.enabled);
    assertEquals(List.of(300, -2), sent.get(5).rtsaEntry.indices);
    // the coded compound after a 16-bit RTSA is read from where the samples end
    List<CompoundEntry> coded = sent.get(6).compoundEntries;
    assertEquals(150021, coded.get(0).code);
    assertEquals(new MderFloat(0, 100, 3), coded.get(0).floatValue);
    assertEquals(0x40F20, coded.get(1).value);
    assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), sent.stream().map(m -> m.index).toList());
  }

  @Test
  public void groupCodesMaxCountAndAttributeChunks() {
    // Attribute lists sit both before the measurement (long code 0x20001, int code 9, 0x02000005,
    // count 3 and a 130-byte chunk) and after its value (0x30003, 11, 0x01000007 and a 129-byte
    // chunk). Codes from both are kept in order, and mderFloat comes from the later 0x01000007,
    // exponent 1 and mantissa 7. Each chunk keeps its 6-byte code and length head: 130 + 6 = 136
    // and 129 + 6 = 135, with the 9 at index 6.
    byte[] group = new Le().u8(1).u32(0x20001).u8(1).u16(9).u32(0x02000005).u16(3)
        .u8(1).u32(0x0A56).u16(130).u8(new int[130])
        .u8(4, 1).u32(150021).u16(152, 0xF0, 1, 0x0F20).u32(120)
        .u8(1).u32(0x30003).u8(1).u16(11).u32(0x01000007).u8(1).u32(0x0A57).u16(129).u8(9).u8(new int[128])
        .pdu(15, 0x5E);
    session.handleMeasurementGroup(group);

    MetricIntermediary metric = sent.get(0);
    assertEquals(List.of(0x20001L, 0x30003L), metric.longCodes);
    assertEquals(List.of(9, 11), metric.intCodes);
    assertEquals(new MderFloat(1, 7, 2), metric.mderFloat);
    assertEquals(3, metric.maxCount);
    assertEquals(2, metric.facets.chunks.size());
    assertEquals(136, metric.facets.chunks.get(0).length);
    assertEquals(135, metric.facets.chunks.get(1).length);
    assertEquals(9, metric.facets.chunks.get(1)[6]);
  }

  @Test
  public void streamingGroupsFillTheStaticFields() {
    session.streamMode = 1;
    // The first group (flags 0x80) gives codes, units and value forms. The next (flags 0x180)
    // carries only index and value pairs, which are matched to those measurements in order: 150021
    // gets index 5 and 0xFF0004B0, that is 120.0, and 150022 gets index 6 and 0x0051, that is 81.
    // rawValue 0x40F20 carries over.
    session.handleMeasurementGroup(new Le().u8(3, 2)
        .u32(150021).u16(10, 0, 1, 0x0F20).u32(120)
        .u32(150022).u16(8, 0x100, 2, 0x0F20).u16(80).pdu(17, 0x80));
    session.handleMeasurementGroup(new Le().u8(3).u16(5).u32(0xFF0004B0L).u16(6, 0x0051).pdu(17, 0x180));
    // This group starts with 4 instead of 3 and adds no metric, so sent still holds four.
    session.handleMeasurementGroup(new Le().u8(4).u16(7).u32(1).u16(8, 2).pdu(17, 0x180));

    assertEquals(4, sent.size());
    MetricIntermediary first = sent.get(2), second = sent.get(3);
    assertEquals(List.of(150021L, 5, new MderFloat(-1, 1200, 2), 0x40F20L),
        List.of(first.nomenclatureCode, first.index, first.numericEntry.floatValue, first.numericEntry.rawValue));
    assertEquals(List.of(150022L, 6, new MderFloat(0, 81, 3)),
        List.of(second.nomenclatureCode, second.index, second.numericEntry.floatValue));

    // a group time on a relative clock: the values follow the time, and carry its offset
    session.state.addCapability(TimeCapability.RELATIVE_TIME_CLOCK);
    session.handleMeasurementGroup(new Le().time(T, 0).u8(3).u16(9).u32(0xFF0004B1L).u16(10, 0x0052).pdu(17, 0x181));
    assertEquals(6, sent.size());
    assertEquals(List.of(9, T, true), List.of(sent.get(4).index, sent.get(4).timeOffset, sent.get(4).offsetMode));
  }

  @Test
  public void callbacksStillGoThroughOnceTheIdleWatchdogHasEnded() throws InterruptedException {
    session.idleThread.start(); // never touched, so it ends at once
    session.idleThread.join(5000);
    // Sends what 4 with no payload. The test passes if handling it throws nothing after the
    // watchdog thread has stopped, which join waits up to 5 seconds for.
    session.handleMessage(Message.obtain(null, 4, 0, 0, null));
  }

  BluetoothGatt gattWithoutHeader() {
    GhsSensor.device = new GhsSensor.Device();
    // A new GhsSensor device without its header characteristic. connectGatt and discoverServices
    // run against it, and the resulting gatt is what the single-measurement test gives the
    // session.
    GhsSensor.device.headerCharacteristic = false;
    BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")
        .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
    gatt.discoverServices();
    return gatt;
  }

  void single(BluetoothGatt gatt, byte[] pdu) {
    // Callers leave a 0 in the 16-bit field at byte 6, and it is overwritten with the byte count
    // from byte 6 to the end. The PDU then arrives in 20-byte pieces, the default notification
    // payload size, followed by a control-point event with 15 and 1.
    ByteBuffer.wrap(pdu).order(ByteOrder.LITTLE_ENDIAN).putShort(6, (short) (pdu.length - 6));
    for (int at = 0; at < pdu.length; at += 20) {
      feed(gatt, GattUuids.ghsMsmtResponse, Arrays.copyOfRange(pdu, at, Math.min(pdu.length, at + 20)));
    }
    feed(gatt, GattUuids.ghsControlPoint, new Le().u16(15, 1).bytes());
  }

  @Test
  public void singleMeasurementWithTimeCodesAndChunks() {
    BluetoothGatt gatt = session.gatt = gattWithoutHeader();
    session.state.addCapability(TimeCapability.ABS_CLOCK);
    single(gatt, new Le().u16(15).u32(150021).u16(0, 0xF8, 3, 0x0F20).u32(120)
        .u8(20, 26, 3, 14, 9, 30, 15, 25)
        .u8(1).u32(0x20001).u16(7).u32(0x01000002)
        .u8(1).u32(0x0A56).u16(128).u8(new int[128]).bytes());
    // The eight time bytes 20 26 3 14 9 30 15 25 come back as 2026-03-14 09:30:15 with hundredths
    // 25, that is .250. The chunk is 128 + 6 = 134 bytes, 0x01000002 is exponent 1 and mantissa 2,
    // and index 3 comes from the header.
    MetricIntermediary metric = sent.get(0);
    assertEquals("2026-03-14T09:30:15.250", metric.startTime.getLocalText());
    assertEquals(List.of(0x20001L), metric.longCodes);
    assertEquals(List.of(7), metric.intCodes);
    assertEquals(new MderFloat(1, 2, 2), metric.mderFloat);
    assertEquals(1, metric.facets.chunks.size());
    assertEquals(134, metric.facets.chunks.get(0).length);
    assertEquals(3, metric.index);

    session.state.capabilities.clear();
    session.state.addCapability(TimeCapability.RELATIVE_TIME_CLOCK);
    // On a relative clock, the 64-bit offset follows the value as two 32-bit halves, low half
    // first. Flags 0x408 also set timeAdjusted.
    single(gatt, new Le().u16(15).u32(150021).u16(0, 0x408, 4, 0x0F20).u32(120).u32(T).u32(T >>> 32).bytes());
    assertEquals(T, sent.get(1).timeOffset);
    assertTrue(sent.get(1).timeAdjusted);

    // Flags 0x10 announce two codes but carry one, and the last single stops right after its
    // length field, where the length is 8 - 6 = 2. Neither reaches sent, which stays at two.
    single(gatt, new Le().u16(15).u32(150021).u16(0, 0x10, 5, 0x0F20).u32(120).u8(2).u32(0x20001).bytes());
    single(gatt, new Le().u16(15).u32(150021).u16(0).bytes());
    assertEquals(2, sent.size());
  }

  void timeReply(int flags, Le body) {
    // Opcode 12 on the header response, then the matching control-point event; gatt is null here.
    feed(null, GattUuids.ghsHeaderResponse, body.pdu(12, flags));
    feed(null, GattUuids.ghsControlPoint, new Le().u16(12, 0).bytes());
  }

  @Test
  public void currentTimePerClockType() {
    // Flags 2|8 give ABS_CLOCK and SET_TIME and a resolution of 1000. The clock's code is 0x81F00,
    // partition 8 above the 0x1F00 word that time() writes.
    timeReply(2 | 8, new Le().time(T, 0));
    assertEquals(EPOCH + T, session.state.endTime.getEpochMillis());
    assertEquals(List.of(TimeCapability.ABS_CLOCK, TimeCapability.SET_TIME), session.state.capabilities);
    assertEquals(1000, session.state.timeResolution);
    assertEquals(0x81F00, session.state.nomenclatureCode);

    session.state.capabilities.clear();
    // Flags 3 give BO_CLOCK. Offset byte -4 becomes -60 minutes, and the empty u8() writes
    // nothing.
    timeReply(3, new Le().time(T, -4).u8());
    assertEquals(EPOCH + T, session.state.endTime.getEpochMillis());
    assertEquals(-60, session.state.endTime.getOffsetMinutes());
    assertEquals(List.of(TimeCapability.BO_CLOCK), session.state.capabilities);

    session.state.capabilities.clear();
    // Flags 1 give a relative clock, and a count of 3600 is stored as 3_600_000.
    timeReply(1, new Le().time(3600, 0));
    assertTrue(session.state.relativeTimeSupported);
    assertEquals(3_600_000, session.state.relativeTime);
    assertEquals(List.of(TimeCapability.RELATIVE_TIME_CLOCK), session.state.capabilities);

    session.state.capabilities.clear();
    // Raw bytes replace time() here: with 0x1F01 as the last word, the resolution is 1_000_000 and
    // the millisecond part is 0.
    timeReply(2, new Le().u8(0x2A, 0, 0, 0, 0, 0, 1, 0).u16(0x1F01));
    assertEquals(1_000_000, session.state.timeResolution);
    assertEquals(0, session.state.endTime.getMillisecond());

    // The four earlier replies left timeSynchronized false; only the empty reply with flags 0 sets
    // it.
    assertFalse(session.state.timeSynchronized);
    timeReply(0, new Le());
    assertTrue(session.state.timeSynchronized);
  }
}
