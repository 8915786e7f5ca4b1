package com.valravik.proprietary.ghs;

import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothDevice;

import com.valravik.intermediary.MdsIntermediary;

import host.HostExample;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sensor.GhsSensor;

/** A host bound to the driver, and the sensor stand-in it connects to. */
@RunWith(RobolectricTestRunner.class)
public abstract class SensorTestBase {
  static final String ADDRESS = "AA:BB:CC:DD:EE:01";

  HostExample.Host host;
  BluetoothDevice device;

  /**
   * Stores a new Device in GhsSensor's static field and returns it, so the caller can adjust it
   * before connecting.
   */
  GhsSensor.Device sensor() {
    GhsSensor.device = new GhsSensor.Device();
    return GhsSensor.device;
  }

  void connect() throws Exception {
    // A new host each time, with callbacks registered before connecting so no status is missed.
    host = new HostExample.Host();
    host.registerCallbacks();
    device = host.connect(ADDRESS, "Cuff");
  }

  /** Connects and waits until the driver's setup thread has finished. */
  MdsIntermediary connectAndSetUp() throws Exception {
    connect();
    MdsIntermediary mds = host.mds.poll(10, TimeUnit.SECONDS);
    assertNotNull("no MDS", mds);
    // The join gives up after 10 s without failing the test.
    GhsDriverService.gattClients.get(device).session.gattThread.join(10000);
    return mds;
  }

  void awaitStatus(String status) throws InterruptedException {
    // Statuses other than the one awaited are consumed and dropped; a 10 s gap with none fails the
    // test.
    for (String next = ""; !status.equals(next); ) {
      next = host.statuses.poll(10, TimeUnit.SECONDS);
      assertNotNull("no " + status, next);
    }
  }

  @After
  public void dropTheSensor() throws InterruptedException {
    // Only a connected sensor is dropped, and its DISCONNECTED status is awaited so the driver has
    // reacted before the next step.
    if (GhsSensor.current != null && GhsSensor.current.isConnected()) {
      GhsSensor.current.dropConnection();
      awaitStatus("DISCONNECTED");
    }
    // Clears the current sensor so later checks on GhsSensor.current see none.
    GhsSensor.current = null;
  }
}
