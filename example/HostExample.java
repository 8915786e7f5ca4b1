/*
 * Plays the host app against GhsDriverService inside Robolectric: the service is created and
 * bound, and each driver method is reached by a raw binder transaction whose request starts with
 * the HANDLER token and whose code is FIRST_CALL_TRANSACTION plus a method index. Callback objects
 * go to the driver as strong binders, and each prints what arrives and puts it on a blocking queue
 * that the test polls with a timeout. The test seeds GhsSensor with two stored records, queries
 * the driver and registers callbacks. It then connects and waits for the MDS, the stored metrics,
 * the switch to live sending, two live metrics and the final DISCONNECTED status.
 */
package host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.bluetooth.DeviceState;
import app.bluetooth.MessageLevel;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.ProprietaryDriverPhdInfo;
import com.valravik.proprietary.ghs.GhsDriverService;
import com.valravik.proprietary.handler.IConnectionCallback;
import com.valravik.proprietary.handler.IIntermediaryCallback;
import com.valravik.proprietary.handler.ILogCallback;
import com.valravik.proprietary.handler.IStatusEventCallback;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sensor.GhsSensor;

/**
 * The host app's part (the standard driver, which is not ours): binds the driver service, makes
 * the binder calls, and prints every reply and callback. Run it with `mvn test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  /**
   * Written first into every request by data(). The method indices passed to call() are counted
   * within this interface.
   */
  public static final String HANDLER = "com.valravik.proprietary.handler.IProprietaryDeviceHandler";

  /** The host's side of the binder: calls with the interface token, callbacks as remote binders. */
  public static class Host {
    public final IBinder driver;
    /**
     * There is one queue per kind of callback. They are unbounded, so add() from a binder callback
     * never blocks, and the test thread reads them with poll(timeout), which returns null when
     * nothing came in time.
     */
    public final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
    public final BlockingQueue<MdsIntermediary> mds = new LinkedBlockingQueue<>();
    public final BlockingQueue<List<MetricIntermediary>> metrics = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> logs = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> connections = new LinkedBlockingQueue<>();

    public Host() {
      // Granted before the service is built, so any Bluetooth call the driver makes while bound
      // runs with BLUETOOTH_CONNECT already held.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
      // create() runs the service's onCreate, and onBind with an empty Intent returns the binder
      // that every call below uses directly, with no ServiceConnection.
      driver = Robolectric.buildService(GhsDriverService.class).create().get().onBind(new Intent());
    }

    /**
     * Method index 0 becomes transaction code FIRST_CALL_TRANSACTION and index 8 becomes
     * FIRST_CALL_TRANSACTION + 8, the numbering generated binder stubs use. Flags 0 make the call
     * two-way, so the reply is filled when transact returns.
     */
    public Parcel call(int method, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();
      driver.transact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply, 0);
      // The reply is rewound before reading. readException then rethrows any exception the driver
      // wrote and otherwise leaves the position at the return value, which the callers read next.
      reply.setDataPosition(0);
      reply.readException();
      return reply;
    }

    public static Parcel data() {
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken(HANDLER);
      return data;
    }

    /**
     * Method indices used here: 0 name, 1 info list, 2 clear info, 3 to 5 callback registration, 6
     * connect, 7 settings, 8 version.
     */
    public String driverName() throws RemoteException {
      return call(0, data()).readString();
    }

    public List<ProprietaryDriverPhdInfo> driverInfo() throws RemoteException {
      return call(1, data()).createTypedArrayList(ProprietaryDriverPhdInfo.CREATOR);
    }

    public void clearDriverInfo() throws RemoteException {
      call(2, data());
    }

    public String version(String hostVersion) throws RemoteException {
      Parcel data = data();
      data.writeString(hostVersion);
      return call(8, data).readString();
    }

    public int setDriverSettings(boolean deleteStored) throws RemoteException {
      Parcel data = data();
      // The boolean travels as an int, 1 for true and 0 for false, as binder parcels carry
      // booleans.
      data.writeInt(deleteStored ? 1 : 0);
      return call(7, data).readInt();
    }

    /**
     * run() calls this before connect(), so the status, intermediary and log callbacks are in
     * place before the first event can arrive.
     */
    public void registerCallbacks() throws RemoteException {
      register(3, new StatusCallback());
      register(4, new IntermediaryCallback());
      register(5, new LogCallback());
    }

    public void register(int method, IBinder callback) throws RemoteException {
      Parcel data = data();
      data.writeStrongBinder(callback);
      call(method, data);
    }

    /**
     * Each Parcelable argument is written as the int 1, the non-null marker, followed by the
     * object, so the driver reads the BluetoothDevice and then the PhdInformation; the
     * ConnectionCallback binder is the third argument. The device is looked up on the default
     * adapter by address and returned, though run() ignores it.
     */
    public BluetoothDevice connect(String address, String name) throws RemoteException {
      BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
      PhdInformation info = new PhdInformation();
      info.address = address;
      info.name = name;
      Parcel data = data();
      data.writeInt(1);
      device.writeToParcel(data, 0);
      data.writeInt(1);
      info.writeToParcel(data, 0);
      data.writeStrongBinder(new ConnectionCallback());
      call(6, data);
      return device;
    }

    /**
     * Inner rather than static so the callbacks can add to this Host's queues. asBinder returns
     * the stub itself, which is also the object handed to the driver as the binder.
     */
    class ConnectionCallback extends IConnectionCallback.ConnectionCallbackStub {
      @Override
      public void onConnected() {
        System.out.println("connection: connected");
        connections.add("connected");
      }

      @Override
      public void onDisconnected() {
        System.out.println("connection: disconnected");
        connections.add("disconnected");
      }

      @Override
      public IBinder asBinder() {
        return this;
      }
    }

    class StatusCallback extends IStatusEventCallback.StatusEventCallbackStub {
      @Override
      public void onStatusEvent(int type, PhdInformation phdInfo, String message) {
        // type is used as an ordinal of DeviceState, so a value outside the enum's range throws
        // inside the callback. phdInfo may be null, and then only the state is printed; message is
        // not printed.
        String state = DeviceState.values()[type].name();
        System.out.println("status: " + state + (phdInfo != null ? " " + phdInfo.address : ""));
        statuses.add(state);
      }

      @Override
      public IBinder asBinder() {
        return this;
      }
    }

    class IntermediaryCallback extends IIntermediaryCallback.IntermediaryCallbackStub {
      @Override
      public void onMdsReceived(MdsIntermediary received) {
        System.out.println("MDS: system id " + received.systemId + ", manufacturer " + received.manufacturer
            + ", model " + received.model + ", serial " + received.serialNumber + ", software "
            + received.softwareVersion + ", address " + received.bluetoothAddress + ", name " + received.name);
        // Each specialization's index is printed under the label version.
        for (SpecializationStruct specialization : received.specializations) {
          System.out.println("MDS: specialization " + specialization.code + " version " + specialization.index);
        }
        mds.add(received);
      }

      @Override
      public void onMetricsUpdated(List<MetricIntermediary> list, String address) {
        for (MetricIntermediary metric : list) {
          // Numeric metrics print their value through value() and their rawValue under the label
          // unit. Other metrics print only their code, and a time is added only when startTime is
          // set.
          System.out.println("metric from " + address + ": code " + metric.nomenclatureCode + " value "
              + (metric.isNumeric ? value(metric).toPlainString() + " unit " + metric.numericEntry.rawValue : "(not numeric)")
              + (metric.startTime != null ? " at " + metric.startTime.text : ""));
        }
        metrics.add(list);
      }

      @Override
      public void onStatusMessage(String message) {
        System.out.println("status message: " + message);
        messages.add(message);
      }

      @Override
      public IBinder asBinder() {
        return this;
      }
    }

    class LogCallback extends ILogCallback.LogCallbackStub {
      @Override
      public void onLog(int type, String message) {
        // type is likewise an ordinal, here of MessageLevel; only the message text is queued.
        System.out.println("log " + MessageLevel.values()[type] + ": " + message);
        logs.add(message);
      }

      @Override
      public IBinder asBinder() {
        return this;
      }
    }
  }

  /**
   * BigDecimal.valueOf(unscaled, scale) means unscaled × 10^-scale, so passing the negated
   * exponent gives significand × 10^exponent. Significand 1201 with exponent -1 becomes scale 1
   * and prints as 120.1.
   */
  public static BigDecimal value(MetricIntermediary metric) {
    return BigDecimal.valueOf(metric.numericEntry.floatValue.significand, -metric.numericEntry.floatValue.exponent);
  }

  @Test
  public void run() throws Exception {
    // A fresh GhsSensor.Device holding two stored records whose values are given as text. The test
    // waits for two metric lists before the live part.
    GhsSensor.device = new GhsSensor.Device();
    GhsSensor.device.records.add(new GhsSensor.Record(150021, 266016, "120"));
    GhsSensor.device.records.add(new GhsSensor.Record(150022, 266016, "80.5"));

    Host host = new Host();
    System.out.println("driver name: " + host.driverName());
    System.out.println("driver version: " + host.version("1.0"));
    for (ProprietaryDriverPhdInfo info : host.driverInfo()) {
      System.out.println("driver info: service " + info.serviceUuid + ", codes " + info.codes + ", mode " + info.mode);
    }
    // Info is cleared only after it has been printed. setDriverSettings(true) sends 1, and the int
    // the driver returns is printed unchanged.
    host.clearDriverInfo();
    System.out.println("driver settings (delete stored records): " + host.setDriverSettings(true));
    host.registerCallbacks();

    host.connect("AA:BB:CC:DD:EE:01", "Blood pressure cuff");
    // Each poll waits up to 10 seconds. A null means nothing arrived, and the assertion then fails
    // with the given message.
    assertNotNull("no MDS", host.mds.poll(10, TimeUnit.SECONDS));
    for (int i = 0; i < 2; i++) {
      assertNotNull("stored measurement " + (i + 1) + " missing", host.metrics.poll(10, TimeUnit.SECONDS));
    }
    // Waits at most 100 × 50 ms = 5 seconds for lastCommand to become 17, then goes on whether or
    // not it did.
    for (int i = 0; i < 100 && GhsSensor.device.lastCommand != 17; i++) {
      Thread.sleep(50); // until the driver has started unsolicited sending
    }

    // Two more records are sent through GhsSensor.current after the stored ones, and the next two
    // metric lists are expected to follow them.
    GhsSensor.current.sendLive(new GhsSensor.Record(150021, 266016, "118"));
    GhsSensor.current.sendLive(new GhsSensor.Record(150022, 266016, "79"));
    for (int i = 0; i < 2; i++) {
      assertNotNull("live measurement " + (i + 1) + " missing", host.metrics.poll(10, TimeUnit.SECONDS));
    }
    GhsSensor.current.dropConnection();
    // status starts as an empty string so the loop runs at least once. The loop ends on
    // DISCONNECTED or when a 5-second poll returns null, so a missing disconnect does not fail the
    // test.
    for (String status = ""; status != null && !status.equals("DISCONNECTED"); ) {
      status = host.statuses.poll(5, TimeUnit.SECONDS); // printed as they come
    }
    // The count is printed only, not asserted.
    System.out.println("GATT clients left in the driver: " + GhsDriverService.gattClients.size());
  }
}
