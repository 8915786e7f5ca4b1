package com.valravik.proprietary.ghs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import sensor.GhsSensor;

public class SetupRulesTest extends SensorTestBase {

  @Test
  public void theClockIsSetOnlyWhenSettableAndOffByMoreThanTenSeconds() throws Exception {
    GhsSensor.Device sensor = sensor();
    // 5 s of skew is within the ten-second limit, so the clock is left alone.
    sensor.clockSkewMillis = 5000;
    connectAndSetUp();
    assertEquals(5000, sensor.clockSkewMillis);
    dropTheSensor();

    sensor = sensor();
    sensor.clockSettable = false;
    sensor.clockSkewMillis = -3600_000;
    MdsIntermediary mds = connectAndSetUp();
    // A clock that cannot be set keeps its hour lag, and the MDS end time reports the sensor's
    // clock, an hour behind now.
    assertEquals(-3600_000, sensor.clockSkewMillis);
    assertTrue(Math.abs(System.currentTimeMillis() - 3600_000 - mds.endTime.getEpochMillis()) < 5000);
  }

  @Test
  public void aBaseOffsetClockIsSetToTheHostsTimeAndOffset() throws Exception {
    GhsSensor.Device sensor = sensor();
    // offset15 holds the offset in 15-minute steps, and the driver is expected to write the host's
    // offset there, e.g. 120 minutes gives 8.
    sensor.clockType = 3;
    sensor.offset15 = 4;
    sensor.clockSkewMillis = -3600_000;
    GhsSensor.Record record = new GhsSensor.Record(150021, 266016, "120");
    sensor.records.add(record);
    MdsIntermediary mds = connectAndSetUp();

    // Host offset in minutes at the current instant, from the default time zone.
    int hostOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    assertEquals(hostOffset / 15, sensor.offset15);
    // the host's time when the driver took it: never ahead of the sensor's reading after it
    assertTrue(sensor.clockSkewMillis <= 0 && sensor.clockSkewMillis > -2000);
    // The MDS end time carries the host offset.
    assertEquals(hostOffset, mds.endTime.getOffsetMinutes());
    MetricIntermediary stored = host.metrics.poll(10, TimeUnit.SECONDS).get(0);
    // Setting the clock leaves the stored record's time unchanged.
    assertEquals(record.time, stored.startTime.getEpochMillis());
  }

  @Test
  public void aCommandAnsweredWithAnErrorIsPassedOver() throws Exception {
    GhsSensor.Device sensor = sensor();
    sensor.records.add(new GhsSensor.Record(150021, 266016, "120"));
    // Command 14 is answered with an error.
    sensor.failingCommand = 14;
    connectAndSetUp();
    // Setup goes on to command 17, but no metrics arrive.
    assertEquals(17, sensor.lastCommand);
    assertTrue(host.metrics.isEmpty());
  }
}
