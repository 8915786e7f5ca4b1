/*
 * Stand-in for a GHS sensor device (a Bluetooth LE health sensor offering the GHS service): a
 * Robolectric shadow of BluetoothGatt that answers the driver's control point commands from its
 * own state, encoded as the sensor would send them. Not part of the driver; it only lets the
 * driver's code run under Robolectric.
 */
package sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The callbacks this shadow raises itself (a refused connection, the MTU change, discovery without
 * the service, a failed descriptor write, and every notification or indication sent through
 * notify) run synchronously inside the call that causes them, so the driver receives them before
 * that call returns, whereas Android delivers GATT callbacks asynchronously on a binder thread.
 */
@Implements(BluetoothGatt.class)
public class GhsSensor extends ShadowBluetoothGatt {
  static final UUID SERVICE = UUID.fromString("0000F990-0000-1000-8000-00805F9B34FB");
  static final UUID CONTROL_POINT = UUID.fromString("0000F991-0000-1000-8000-00805F9B34FB");
  static final UUID HEADER_RESPONSE = UUID.fromString("0000F992-0000-1000-8000-00805F9B34FB");
  static final UUID MSMT_RESPONSE = UUID.fromString("0000F993-0000-1000-8000-00805F9B34FB");
  static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
  /** Times on the wire count milliseconds from this instant. */
  static final long EPOCH = 946702800000L;

  /** One stored or live measurement: a numeric value of a code in a unit. */
  public static class Record {
    public final long code;
    public final long unit;
    public final BigDecimal value;
    public final long time = System.currentTimeMillis();

    public Record(long code, long unit, String value) {
      this.code = code;
      this.unit = unit;
      this.value = new BigDecimal(value);
    }
  }

  /** What the sensor is and holds; tests and the example replace it before connecting. */
  public static class Device {
    public boolean headerCharacteristic = true;
    public boolean offersGhs = true;
    public boolean pairMe = false;
    /** How many connection attempts it drops before it accepts one. */
    public int refuseConnections = 0;
    /** Commands that it answers with this response code instead (0 = none). */
    public int failingCommand = 0, failureCode = 4;
    /** The GATT status that its client configuration descriptors answer writes with. */
    public int descriptorWriteStatus = BluetoothGatt.GATT_SUCCESS;
    /** A command it never answers (0 = none). */
    public int silentCommand = 0;
    public int maxMtu = 23;
    public byte[] systemId = {1, 2, 3, 4, 5, 6, 7, 8};
    public int[][] specializations = {{4103, 1}};
    public String softwareRevision = "1.0.3", manufacturer = "Sensor Works";
    public String model = "BP-7", serial = "SN-0042";
    public int clockType = 2;
    public boolean clockSettable = true;
    public long clockSkewMillis = 0;
    public int offset15 = 0;
    public int timeSync = 0x1F00;
    public final List<Record> records = new ArrayList<>();
    public int deleteCount = 0;
    public int lastCommand = 0;

    public long clock() {
      return System.currentTimeMillis() + clockSkewMillis;
    }
  }

  public static Device device = new Device();
  /** The gatt of the newest connection. */
  public static GhsSensor current;

  @RealObject BluetoothGatt gatt;
  BluetoothGattService service;
  int mtu = 23;
  int recordIndex = 0;

  @Override
  public void setGattCallback(BluetoothGattCallback callback) {
    super.setGattCallback(callback);
    current = this;
    service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    addCharacteristic(CONTROL_POINT,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    if (device.headerCharacteristic) {
      addCharacteristic(HEADER_RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }
    addCharacteristic(MSMT_RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    addDiscoverableService(service);
    if (device.refuseConnections > 0) {
      device.refuseConnections--;
      callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
    } else {
      connect();
    }
  }

  void addCharacteristic(UUID uuid, int properties) {
    BluetoothGattCharacteristic characteristic =
        new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
    characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    allowCharacteristicNotification(characteristic);
  }

  @Implementation
  @Override
  protected boolean requestMtu(int requested) {
    // The MTU here is simply the smaller of the request and device.maxMtu, and the exchange always
    // reports GATT_SUCCESS, whereas on Android the size comes from negotiation with the remote
    // device and the exchange can fail.
    mtu = Math.min(requested, device.maxMtu);
    getGattCallback().onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS);
    return true;
  }

  /** Without the GHS service, discovery completes and finds nothing. */
  @Implementation
  @Override
  protected boolean discoverServices() {
    if (device.offersGhs) {
      return super.discoverServices();
    }
    getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
    return true;
  }

  @Implementation
  @Override
  protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
    if (device.descriptorWriteStatus == BluetoothGatt.GATT_SUCCESS) {
      return super.writeDescriptor(descriptor);
    }
    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    getGattCallback().onDescriptorWrite(gatt, descriptor, device.descriptorWriteStatus);
    return true;
  }

  @Implementation
  @Override
  protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    boolean written = super.writeCharacteristic(characteristic);
    if (written && characteristic.getUuid().equals(CONTROL_POINT)) {
      answer(characteristic.getValue());
    }
    return written;
  }

  /** Sends one live measurement, as after "start unsolicited". */
  public void sendLive(Record record) {
    sendRecord(17, record);
    indicate(17, 1);
  }

  /** The sensor drops the connection. */
  public void dropConnection() {
    notifyDisconnection(gatt.getDevice().getAddress());
  }

  void answer(byte[] command) {
    int opcode = command[0] & 0xFF;
    device.lastCommand = opcode;
    if (opcode == device.silentCommand) {
      return;
    }
    if (opcode == device.failingCommand) {
      indicate(opcode, device.failureCode);
      return;
    }
    switch (opcode) {
      case 9:
        indicate(9, 0, device.pairMe ? 1 : 0);
        break;
      case 10:
        sendPdu(responseCharacteristic(), 10, systemInfoFlags(), systemInfo());
        indicate(10, 0);
        break;
      case 11:
        sendPdu(responseCharacteristic(), 11, 0, configInfo());
        indicate(11, 0);
        break;
      case 12:
        sendPdu(responseCharacteristic(), 12, device.clockType | (device.clockSettable ? 8 : 0), currentTime());
        indicate(12, 0);
        break;
      case 13:
        long millis = 0;
        for (int i = 7; i >= 2; i--) {
          millis = (millis << 8) | (command[i] & 0xFF);
        }
        device.clockSkewMillis = millis + EPOCH - System.currentTimeMillis();
        device.offset15 = command[9];
        indicate(13, 0);
        break;
      case 14:
        indicate(14, 0, device.records.size());
        break;
      case 15:
        for (Record record : device.records) {
          sendRecord(15, record);
          indicate(15, 1);
        }
        indicate(15, 0);
        break;
      case 16:
        device.records.clear();
        device.deleteCount++;
        indicate(16, 0);
        break;
      case 17:
        indicate(17, 0);
        break;
      default:
        indicate(opcode, 3);
    }
  }

  BluetoothGattCharacteristic responseCharacteristic() {
    BluetoothGattCharacteristic header = service.getCharacteristic(HEADER_RESPONSE);
    return header != null ? header : service.getCharacteristic(MSMT_RESPONSE);
  }

  int systemInfoFlags() {
    return (device.model.isEmpty() ? 0 : 2) | (device.serial.isEmpty() ? 0 : 0x10);
  }

  byte[] systemInfo() {
    ByteBuffer body = buffer();
    for (int i = device.systemId.length - 1; i >= 0; i--) {
      body.put(device.systemId[i]);
    }
    body.put((byte) device.specializations.length);
    for (int[] specialization : device.specializations) {
      body.putShort((short) specialization[0]).putShort((short) specialization[1]);
    }
    putText(body, device.softwareRevision);
    putText(body, device.manufacturer);
    if (!device.model.isEmpty()) {
      putText(body, device.model);
    }
    if (!device.serial.isEmpty()) {
      putText(body, device.serial);
    }
    return bytes(body);
  }

  byte[] configInfo() {
    ByteBuffer body = buffer();
    body.put((byte) device.specializations.length);
    for (int[] specialization : device.specializations) {
      body.putInt(0x80000 + specialization[0]);
    }
    return bytes(body);
  }

  byte[] currentTime() {
    ByteBuffer body = buffer();
    putTime(body, device.clock());
    return bytes(body);
  }

  /** A measurement group (with the header characteristic) or a single measurement (without). */
  void sendRecord(int opcode, Record record) {
    int mid = recordIndex++;
    if (device.headerCharacteristic) {
      ByteBuffer group = buffer();
      putTime(group, record.time);
      group.put((byte) 1).put((byte) 1);
      group.putInt((int) record.code).putShort((short) 10).putShort((short) 0).putShort((short) mid);
      group.putShort((short) record.unit).putInt(mderFloat(record.value));
      sendPdu(service.getCharacteristic(HEADER_RESPONSE), opcode, 1, bytes(group));
    } else {
      ByteBuffer single = buffer();
      single.putShort((short) opcode).putInt((int) record.code);
      single.putShort((short) 0).putShort((short) 0).putShort((short) mid);
      single.putShort((short) record.unit).putInt(mderFloat(record.value));
      byte[] pdu = bytes(single);
      ByteBuffer.wrap(pdu).order(ByteOrder.LITTLE_ENDIAN).putShort(6, (short) (pdu.length - 6));
      notifySplit(service.getCharacteristic(MSMT_RESPONSE), pdu);
    }
  }

  /** 32-bit MDER FLOAT: exponent in the top byte, 24-bit significand below. */
  static int mderFloat(BigDecimal value) {
    BigDecimal v = value.stripTrailingZeros();
    while (v.unscaledValue().abs().longValue() > 8388605L) {
      v = v.setScale(v.scale() - 1, RoundingMode.HALF_UP);
    }
    return (-v.scale() << 24) | (v.unscaledValue().intValue() & 0xFFFFFF);
  }

  void sendPdu(BluetoothGattCharacteristic characteristic, int opcode, int flags, byte[] body) {
    ByteBuffer pdu = ByteBuffer.allocate(6 + body.length).order(ByteOrder.LITTLE_ENDIAN);
    pdu.putShort((short) opcode).putShort((short) flags).putShort((short) body.length).put(body);
    notifySplit(characteristic, pdu.array());
  }

  /** A PDU longer than a notification goes out in MTU-sized pieces. */
  void notifySplit(BluetoothGattCharacteristic characteristic, byte[] pdu) {
    for (int at = 0; at < pdu.length; at += mtu - 3) {
      notify(characteristic, Arrays.copyOfRange(pdu, at, Math.min(pdu.length, at + mtu - 3)));
    }
  }

  void indicate(int opcode, int code, int... extra) {
    ByteBuffer indication = buffer();
    indication.putShort((short) opcode).putShort((short) code);
    for (int value : extra) {
      indication.putShort((short) value);
    }
    notify(service.getCharacteristic(CONTROL_POINT), bytes(indication));
  }

  /** Sent only while the driver has the characteristic's client configuration enabled. */
  void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
    byte[] config = characteristic.getDescriptor(CLIENT_CONFIG).getValue();
    if (config == null || config[0] == 0 || !isConnected()) {
      return;
    }
    characteristic.setValue(value);
    getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
  }

  static ByteBuffer buffer() {
    return ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
  }

  static byte[] bytes(ByteBuffer buffer) {
    return Arrays.copyOf(buffer.array(), buffer.position());
  }

  /** Time(6) on the sensor's clock, resolution, offset in 15 minutes and time-sync code. */
  static void putTime(ByteBuffer buffer, long millis) {
    long time = device.clockType == 1 ? millis / 1000 : millis - EPOCH;
    for (int i = 0; i < 6; i++) {
      buffer.put((byte) (time >> (8 * i)));
    }
    buffer.put((byte) 0).put((byte) device.offset15).putShort((short) device.timeSync);
  }

  static void putText(ByteBuffer buffer, String text) {
    byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
    buffer.put((byte) utf8.length).put(utf8);
  }
}
