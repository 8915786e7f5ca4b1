/*
 * Builds each intermediary Parcelable, sends it through cross and compares what comes back field
 * by field. It covers metrics with numeric, compound, enumerated and RTSA values, an MDS with
 * specializations, a production spec and a metric, and a PhdInformation with a service and a
 * BluetoothDevice. cross goes through a byte array rather than reusing the written Parcel, so
 * reading depends only on the marshalled bytes.
 */
package com.valravik.intermediary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.valravik.manager.PhdInformation;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Parcelable types, marshalled to bytes and read back as on the other side of the binder. */
@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {

  /**
   * Marshals to bytes and unmarshals into a second Parcel, so nothing but the bytes carries over.
   */
  static <T extends Parcelable> T cross(T value, Parcelable.Creator<T> creator) {
    Parcel out = Parcel.obtain();
    value.writeToParcel(out, 0);
    byte[] bytes = out.marshall();
    Parcel in = Parcel.obtain();
    in.unmarshall(bytes, 0, bytes.length);
    // Rewinds so the creator reads from the first byte.
    in.setDataPosition(0);
    return creator.createFromParcel(in);
  }

  @Test
  public void metricsWithEachKindOfValue() {
    TimeStruct time = TimeStruct.parse("2026-01-02T03:04:05.006+01:00");
    // One metric carries every optional part: numeric entry, start time, index, one long and one
    // int code, an extra MderFloat and, below, facets.
    MetricIntermediary numeric = MetricIntermediary.create(150021, time)
        .withNumericEntry(new NumericEntry(new MderFloat(-1, 1205, 2), 0x40F20))
        .withStartTime(time).withIndex(3).addLongCode(0x20001).addIntCode(7).withMderFloat(new MderFloat(0, 5, 3));
    Facets facets = new Facets();
    facets.chunks.add(new byte[] {1, 2, 3});
    numeric.withFacets(facets);
    MetricIntermediary compound = MetricIntermediary.create(150020, time)
        .addCompoundEntry(new CompoundEntry(new MderFloat(0, 120, 3), 150021, 0x40F20));
    MetricIntermediary enumerated = MetricIntermediary.create(0x10001, time).withEnumEntry(new EnumEntry(1, true, 2, 3));
    // MderFloat(-3, 5, 2) is 5 × 10^-3 as the sample period, and it is expected back as 5000, the
    // value scaled by 10^6.
    MetricIntermediary rtsa = MetricIntermediary.create(0x10002, time).withTimeOffset(99)
        .withRtsaEntry(new RtsaEntry(new MderFloat(0, 1, 2), new MderFloat(0, 0, 2), new MderFloat(-3, 5, 2), List.of(4, -5), 0x40F20));

    MetricIntermediary n = cross(numeric, MetricIntermediary.CREATOR);
    // The time given to create comes back as receptionTime next to the start time, and
    // numericEntry.rawValue carries the unit code 0x40F20.
    assertEquals(List.of(150021L, 3, 0x40F20L, new MderFloat(-1, 1205, 2), time, time),
        List.of(n.nomenclatureCode, n.index, n.numericEntry.rawValue, n.numericEntry.floatValue, n.startTime, n.receptionTime));
    assertEquals(List.of(0x20001L), n.longCodes);
    assertEquals(List.of(7), n.intCodes);
    assertEquals(new MderFloat(0, 5, 3), n.mderFloat);
    assertArrayEquals(new byte[] {1, 2, 3}, n.facets.chunks.get(0));
    // None of these three flags is set directly above; they are expected true after the builder
    // calls and the crossing.
    assertTrue(n.relative && n.isNumeric && n.hasFacets);

    CompoundEntry entry = cross(compound, MetricIntermediary.CREATOR).compoundEntries.get(0);
    assertEquals(List.of(150021L, 0x40F20L, new MderFloat(0, 120, 3)), List.of(entry.code, entry.value, entry.floatValue));
    EnumEntry bits = cross(enumerated, MetricIntermediary.CREATOR).enumEntry;
    assertEquals(List.of(1, true, 2, 3), List.of(bits.type, bits.enabled, bits.level, bits.index));
    MetricIntermediary r = cross(rtsa, MetricIntermediary.CREATOR);
    // withTimeOffset is expected to turn offsetMode on as well as keep the offset 99.
    assertEquals(List.of(true, 99L, List.of(4, -5), 5000L, 0x40F20L),
        List.of(r.offsetMode, r.timeOffset, r.rtsaEntry.indices, r.rtsaEntry.samplePeriod, r.rtsaEntry.unitCode));
    // An entry copied from null has no indices; once crossed it keeps the unit code and reads as
    // not valid.
    RtsaEntry empty = new RtsaEntry((RtsaEntry) null);
    empty.unitCode = 0x40F20;
    RtsaEntry e = cross(empty, RtsaEntry.CREATOR);
    assertEquals(Arrays.asList(null, 0x40F20L, false), Arrays.asList(e.indices, e.unitCode, e.isValid));
  }

  @Test
  public void theMdsAndThePhdInformation() {
    // The MDS is built with a null second argument; only its creation time is given.
    MdsIntermediary mds = new MdsIntermediary(TimeStruct.parse("2026-01-02T03:04:05.006+01:00"), null)
        .setSystemId("0102030405060708").setBluetoothAddress("AA:BB:CC:DD:EE:01");
    mds.manufacturer = "Sensor Works";
    mds.model = "BP-7";
    mds.endTime = TimeStruct.parse("2026-01-02T03:04:06.000+01:00");
    mds.synced = true;
    mds.specializations.add(new SpecializationStruct(528391, 1));
    ProductionSpecOid spec = new ProductionSpecOid();
    spec.specCode = 2;
    spec.specIndex = 8;
    mds.productSpecOids.add(spec);
    mds.metrics.add(MetricIntermediary.create(150021, null));

    MdsIntermediary m = cross(mds, MdsIntermediary.CREATOR);
    // flags is not set here, yet the crossed MDS is expected to report 0x81F00.
    assertEquals(List.of("0102030405060708", "AA:BB:CC:DD:EE:01", "Sensor Works", "BP-7", mds.createdTime, mds.endTime, 0x81F00L, true),
        List.of(m.systemId, m.bluetoothAddress, m.manufacturer, m.model, m.createdTime, m.endTime, m.flags, m.synced));
    // A specialization made from a code and an index comes back marked as set; 528391 is 0x80000
    // plus 4103.
    assertEquals(List.of(528391L, 1, true), List.of(m.specializations.get(0).code, m.specializations.get(0).index, m.specializations.get(0).isSet));
    assertEquals(List.of(2, 8), List.of(m.productSpecOids.get(0).specCode, m.productSpecOids.get(0).specIndex));
    // A metric created with a null reception time still crosses.
    assertEquals(150021, m.metrics.get(0).nomenclatureCode);

    PhdInformation info = new PhdInformation().setSystemId("0102030405060708");
    info.address = "AA:BB:CC:DD:EE:01";
    info.name = "Cuff";
    info.pairable = PhdInformation.Pairable.PAIRABLE_EXPLICIT;
    info.transport = PhdInformation.Transport.BLUETOOTH;
    info.bonded = true;
    info.specializations.add(new SpecializationStruct(528391, 1));
    info.services.add(ParcelUuid.fromString("0000F990-0000-1000-8000-00805F9B34FB"));
    // Robolectric's default adapter supplies the BluetoothDevice, which crosses nested inside the
    // PhdInformation and compares equal.
    info.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
    PhdInformation i = cross(info, PhdInformation.CREATOR);
    assertEquals(List.of("AA:BB:CC:DD:EE:01", "Cuff", "0102030405060708", PhdInformation.Pairable.PAIRABLE_EXPLICIT,
            PhdInformation.Transport.BLUETOOTH, true, info.services, info.device),
        List.of(i.address, i.name, i.systemId, i.pairable, i.transport, i.bonded, i.services, i.device));
    // Only the specialization's code is rechecked here.
    assertEquals(528391, i.specializations.get(0).code);
  }
}
