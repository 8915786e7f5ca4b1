package com.valravik.proprietary.ghs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import app.bluetooth.DeviceState;
import app.bluetooth.MessageLevel;
import app.ghs.control.CallbackDispatcher;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.manager.PhdInformation;
import com.valravik.proprietary.handler.IIntermediaryCallback;
import com.valravik.proprietary.handler.ILogCallback;
import com.valravik.proprietary.handler.IStatusEventCallback;

import host.HostExample;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import sensor.GhsSensor;

public class DriverJobsTest extends SensorTestBase {

  @Test
  public void callbacksMayBeLocalOrRemote() throws Exception {
    // Registering through the host hands the dispatcher binder proxies, so each callback crosses a
    // transaction into the host's queues.
    host = new HostExample.Host();
    host.registerCallbacks();
    assertTrue(CallbackDispatcher.statusCallback instanceof IStatusEventCallback.StatusEventCallbackStub.StatusEventCallbackProxy);
    assertTrue(CallbackDispatcher.intermediaryCallback instanceof IIntermediaryCallback.IntermediaryCallbackStub.IntermediaryCallbackProxy);
    assertTrue(CallbackDispatcher.logCallback instanceof ILogCallback.LogCallbackStub.LogCallbackProxy);
    CallbackDispatcher.sendStatusEvent(DeviceState.PAIRED, new PhdInformation(), "");
    CallbackDispatcher.sendLog(MessageLevel.ERROR, "remote");
    CallbackDispatcher.notifyDisconnect("AA:BB:CC:DD:EE:02");
    // Each kind of callback lands in its own queue: status names, log text and the disconnected
    // address.
    assertEquals("PAIRED", host.statuses.poll());
    assertEquals("remote", host.logs.poll());
    assertEquals("AA:BB:CC:DD:EE:02", host.messages.poll());

    List<String> local = new ArrayList<>();
    ILogCallback log = new ILogCallback() {
      @Override
      public void onLog(int type, String message) {
        local.add(type + " " + message);
      }

      @Override
      public IBinder asBinder() {
        return null;
      }
    };
    // A Binder with an attached local interface makes the dispatcher keep the object itself rather
    // than a proxy, as assertSame shows.
    Binder binder = new Binder();
    binder.attachInterface(log, "com.valravik.proprietary.handler.ILogCallback");
    // Code 5 is the registration that replaces the log callback.
    host.register(5, binder);
    assertSame(log, CallbackDispatcher.logCallback);
    CallbackDispatcher.sendLog(MessageLevel.INFO, "local");
    // INFO reaches the callback as type 2.
    assertEquals(List.of("2 local"), local);
  }

  @Test
  public void connectSetsTheSensorUpAndSendsTheMds() throws Exception {
    GhsSensor.Device sensor = sensor();
    // The sensor clock starts one hour behind.
    sensor.clockSkewMillis = -3600_000;
    MdsIntermediary mds = connectAndSetUp();

    // Statuses arrive in setup order, ending with MDS_DONE.
    assertEquals(List.of("CONNECTED", "SERVICE_DISCOVERY_DONE", "MDS_DONE"), new ArrayList<>(host.statuses));
    assertEquals(List.of("connected"), new ArrayList<>(host.connections));
    assertEquals("0102030405060708", mds.systemId);
    assertEquals("Sensor Works", mds.manufacturer);
    assertEquals("BP-7", mds.model);
    assertEquals("SN-0042", mds.serialNumber);
    assertEquals("1.0.3", mds.softwareVersion);
    assertEquals(ADDRESS, mds.bluetoothAddress);
    assertEquals("Cuff", mds.name);
    // 0x80000 plus 0x1F00, that is 0x81F00.
    assertEquals(0x80000 + 0x1F00, mds.flags);
    assertEquals(1, mds.specializations.size());
    SpecializationStruct specialization = mds.specializations.get(0);
    // Specialization 4103 from the sensor comes back offset by 0x80000.
    assertEquals(0x80000 + 4103, specialization.code);
    assertEquals(1, specialization.index);
    // the clock was an hour behind and settable: the driver set it
    assertTrue(Math.abs(sensor.clockSkewMillis) < 2000);
    // The end time is read after the clock was set, so it lies within 5 s of now.
    assertTrue(Math.abs(mds.endTime.getEpochMillis() - System.currentTimeMillis()) < 5000);
    // 17 is the last command the driver sends during setup.
    assertEquals(17, sensor.lastCommand);
  }

  @Test
  public void storedRecordsArriveAsMeasurementGroups() throws Exception {
    GhsSensor.Device sensor = sensor();
    sensor.records.add(new GhsSensor.Record(150021, 266016, "120"));
    sensor.records.add(new GhsSensor.Record(150022, 266016, "80.5"));
    connectAndSetUp();

    // Each record arrives as its own single-metric list, in stored order, stamped with its record
    // time.
    assertNumeric(host.metrics.poll(), 150021, 266016, "120", sensor.records.get(0).time);
    assertNumeric(host.metrics.poll(), 150022, 266016, "80.5", sensor.records.get(1).time);
    // A null poll means nothing further was sent.
    assertNull(host.metrics.poll());
  }

  @Test
  public void storedRecordsArriveAsSingleMeasurements() throws Exception {
    GhsSensor.Device sensor = sensor();
    // Without the header characteristic the record still arrives, but its time is not checked,
    // hence -1.
    sensor.headerCharacteristic = false;
    sensor.records.add(new GhsSensor.Record(150364, 268192, "36.75"));
    connectAndSetUp();

    assertNumeric(host.metrics.poll(), 150364, 268192, "36.75", -1);
    assertNull(host.metrics.poll());
  }

  @Test
  public void storedRecordsAreDeletedOnlyWhenTheSettingSaysSo() throws Exception {
    GhsSensor.Device sensor = sensor();
    sensor.records.add(new GhsSensor.Record(150021, 266016, "120"));
    connectAndSetUp();
    // setDriverSettings answers 1; with deletion off, the record survives a reconnect and no
    // delete is sent.
    assertEquals(1, host.setDriverSettings(false));
    dropTheSensor();
    connectAndSetUp();
    assertEquals(0, sensor.deleteCount);

    // With deletion on, the next connection deletes once and leaves the sensor with no records.
    assertEquals(1, host.setDriverSettings(true));
    dropTheSensor();
    connectAndSetUp();
    assertEquals(1, sensor.deleteCount);
    assertTrue(sensor.records.isEmpty());
    // Restores deletion off.
    host.setDriverSettings(false);
  }

  @Test
  public void liveMeasurementsReachTheHostOneAfterAnother() throws Exception {
    sensor();
    connectAndSetUp();
    // Live records are sent after setup, and each reaches the host as its own list.
    GhsSensor.current.sendLive(new GhsSensor.Record(150021, 266016, "118"));
    GhsSensor.current.sendLive(new GhsSensor.Record(150022, 266016, "79"));

    // The polls wait because live delivery is asynchronous, and the order matches the send order.
    assertNumeric(host.metrics.poll(10, TimeUnit.SECONDS), 150021, 266016, "118", -1);
    assertNumeric(host.metrics.poll(10, TimeUnit.SECONDS), 150022, 266016, "79", -1);
  }

  @Test
  public void aDisconnectReachesTheHostAndEndsTheClient() throws Exception {
    sensor();
    connectAndSetUp();
    GhsSensor gatt = GhsSensor.current;
    gatt.sendLive(new GhsSensor.Record(150021, 266016, "118"));
    // Waiting for the live metric makes sure the connection is fully up before it is dropped.
    assertNotNull(host.metrics.poll(10, TimeUnit.SECONDS));
    gatt.dropConnection();
    awaitStatus("DISCONNECTED");

    assertEquals(ADDRESS, host.messages.poll());
    assertTrue(GhsDriverService.gattClients.isEmpty());
    assertTrue(gatt.isClosed());
  }

  @Test
  public void aPrematureDisconnectIsRetriedOnceAfterTwoSeconds() throws Exception {
    // The first connection is refused once.
    sensor().refuseConnections = 1;
    connect();
    assertEquals("Premature disconnect, Gatt not set up", host.logs.poll(10, TimeUnit.SECONDS));
    // After 1.9 s of main-looper time the retry has not happened yet.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
    assertFalse(GhsSensor.current.isConnected());
    // At the 2 s mark the retry connects, and setup delivers the MDS.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertNotNull(host.mds.poll(10, TimeUnit.SECONDS));

    dropTheSensor();
    // Refusing twice exhausts the single retry: a second log, no client left, the GATT closed and
    // the host told only "disconnected".
    sensor().refuseConnections = 2;
    connect();
    assertEquals("Premature disconnect, Gatt not set up", host.logs.poll(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("Premature disconnect, Gatt not set up", host.logs.poll(10, TimeUnit.SECONDS));
    assertTrue(GhsDriverService.gattClients.isEmpty());
    assertTrue(GhsSensor.current.isClosed());
    assertEquals(List.of("disconnected"), new ArrayList<>(host.connections));
  }

  @Test
  public void belowMTheReflectiveConnectIsTheOnlyOne() throws Exception {
    sensor();
    int sdk = Build.VERSION.SDK_INT;
    // Pretends API level 22, below M; the finally block restores the real level so later tests see
    // it.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
    try {
      connectAndSetUp();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // Only one BluetoothGatt exists on the shadow device, so no second connect was tried.
    assertEquals(1, shadowOf(((GhsDriverService.GhsDeviceHandler) host.driver).device).getBluetoothGatts().size());
  }

  @Test
  public void withoutTheGhsServiceTheDriverLogsAndDisconnects() throws Exception {
    // A sensor without the GHS service.
    sensor().offersGhs = false;
    connect();
    assertEquals("No services!! Cannot continue", host.logs.poll(10, TimeUnit.SECONDS));
    awaitSetupDisconnect();
  }

  @Test
  public void aFailedSubscriptionIsLoggedAndEndsInADisconnect() throws Exception {
    // Status 5 is reported as GATT_INSUFFICIENT_AUTHENTICATION, and then the failed control-point
    // subscription is logged.
    sensor().descriptorWriteStatus = 5;
    connect();
    assertEquals("Descriptor write returned error GATT_INSUFFICIENT_AUTHENTICATION", host.logs.poll(10, TimeUnit.SECONDS));
    assertEquals("Writing descriptor for GHS control point characteristic failed with reason WRITE_DESCRIPTOR_FAILURE",
        host.logs.poll(10, TimeUnit.SECONDS));
    awaitSetupDisconnect();
    // MDS_DONE is absent because setup stopped before it.
    assertFalse(host.statuses.contains("MDS_DONE"));
  }

  @Test
  public void anInterruptedCommandEndsInADisconnect() throws Exception {
    GhsSensor.Device sensor = sensor();
    // silentCommand leaves command 14 without an answer.
    sensor.silentCommand = 14;
    connect();
    // Waits up to 100 × 50 ms, that is 5 s, for command 14 to be sent before interrupting.
    for (int i = 0; i < 100 && sensor.lastCommand != 14; i++) {
      Thread.sleep(50);
    }
    // Interrupting the setup thread while it waits on the unanswered command must end in a
    // disconnect.
    GhsDriverService.gattClients.get(device).session.gattThread.interrupt();
    awaitSetupDisconnect();
    // Nothing was sent after 14.
    assertEquals(14, sensor.lastCommand);
  }

  @Test
  public void aCommandTheSensorNeverAnswersTimesOutAndDisconnects() throws Exception {
    // Command 12 goes unanswered and the wait times out, so no MDS reaches the host.
    sensor().silentCommand = 12;
    connect();
    awaitSetupDisconnect();
    assertTrue(host.mds.isEmpty());
  }

  /** One DISCONNECTED from the setup thread, one from the handler once it has removed the client. */
  void awaitSetupDisconnect() throws InterruptedException {
    awaitStatus("DISCONNECTED");
    awaitStatus("DISCONNECTED");
    assertTrue(GhsDriverService.gattClients.isEmpty());
  }

  /**
   * Checks a metric list that holds one numeric metric with the given code and unit.
   */
  static void assertNumeric(List<MetricIntermediary> metrics, long code, long unit, String value, long time) {
    assertNotNull(metrics);
    assertEquals(1, metrics.size());
    MetricIntermediary metric = metrics.get(0);
    assertEquals(code, metric.nomenclatureCode);
    assertTrue(metric.isNumeric);
    assertEquals(unit, metric.numericEntry.rawValue);
    // compareTo ignores scale, so "120" matches 120.0 or 120.00.
    assertEquals(0, HostExample.value(metric).compareTo(new BigDecimal(value)));
    // A negative time skips the start-time check.
    if (time >= 0) {
      assertEquals(time, metric.startTime.getEpochMillis());
    }
  }
}
