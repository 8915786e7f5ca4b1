/*
 * Checks how PhdInfoParser fills a TimeSyncConfig's PhdInformation from a system-information PDU
 * built byte by byte. systemInfo lays out an eight-byte system id, two specializations and two
 * mandatory strings, then adds optional length-prefixed strings according to the flag bits. parse
 * runs the parser on those bytes and returns the filled config. The tests check which fields
 * follow which flag bits, and that truncated input keeps the fields read before the cut.
 */
package app.ghs.control;

import static org.junit.Assert.assertEquals;

import app.bluetooth.TimeSyncConfig;

import com.valravik.manager.PhdInformation;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhdInfoParserTest {

  /**
   * The parser is run only for its effect on config, which gets a fresh PhdInformation for the
   * parser to fill.
   */
  static TimeSyncConfig parse(byte[] data) {
    TimeSyncConfig config = new TimeSyncConfig();
    config.phdInformation = new PhdInformation();
    new PhdInfoParser(data, config);
    return config;
  }

  static byte[] systemInfo(int flags, String... optional) {
    // System id bytes 8 down to 1 read back as "0102030405060708". Each u16 pair is a
    // specialization code and its index. The two length-prefixed strings are the software revision
    // and the manufacturer name.
    PhdGattHandlerTest.Le body = new PhdGattHandlerTest.Le().u8(8, 7, 6, 5, 4, 3, 2, 1)
        .u8(2).u16(4103, 1, 4104, 2).u8(3).u8('1', '.', '0').u8(2).u8('S', 'W');
    // Flag bit 0 adds a two-byte field ahead of the optional strings, so the strings after it only
    // line up when it is present.
    if ((flags & 1) != 0) {
      body.u16(0);
    }
    // Optional strings go in in the caller's order, so callers pass them in flag-bit order.
    for (String text : optional) {
      body.u8(text.length()).u8(PhdGattHandlerTest.Le.toInts(text.getBytes()));
    }
    return body.pdu(10, flags);
  }

  @Test
  public void optionalFieldsFollowTheirFlags() {
    PhdInformation all = parse(systemInfo(0x1F, "M1", "F2", "H3", "S4")).phdInformation;
    assertEquals("0102030405060708", all.systemId);
    // Specialization codes come back as 0x80000 plus the u16 on the wire, e.g. 4103 gives 528391.
    assertEquals(List.of(0x80000L + 4103, 0x80000L + 4104),
        all.specializations.stream().map(s -> s.code).toList());
    assertEquals(2, all.specializations.get(1).index);
    assertEquals(List.of("1.0", "SW", "M1", "F2", "H3", "S4"), List.of(all.softwareRevision,
        all.manufacturerName, all.modelNumber, all.firmwareRevision, all.hardwareRevision, all.serialNumber));

    // 0x0A sets only bits 1 and 3, so "M1" lands in modelNumber and "H3" in hardwareRevision,
    // while the firmware and serial fields (bits 2 and 4) stay empty.
    PhdInformation some = parse(systemInfo(0x0A, "M1", "H3")).phdInformation;
    assertEquals(List.of("M1", "", "H3", ""),
        List.of(some.modelNumber, some.firmwareRevision, some.hardwareRevision, some.serialNumber));
  }

  @Test
  public void cutShortInputKeepsWhatWasRead() {
    byte[] data = systemInfo(0x12, "M1", "S4");
    // With the last three bytes gone the serial number is not read, while the model number read
    // before it is kept.
    PhdInformation cut = parse(Arrays.copyOf(data, data.length - 3)).phdInformation;
    assertEquals("M1", cut.modelNumber);
    assertEquals("", cut.serialNumber);

    // Twenty bytes hold only the first specialization, so parsing stops before the software
    // revision.
    PhdInformation fewSpecializations = parse(Arrays.copyOf(data, 20)).phdInformation;
    assertEquals(1, fewSpecializations.specializations.size());
    assertEquals("", fewSpecializations.softwareRevision);

    // At fourteen bytes the system id itself is incomplete and stays empty.
    assertEquals("", parse(Arrays.copyOf(data, 14)).phdInformation.systemId);
  }
}
