/*
 * Receives Bluetooth GATT callbacks as Messages on a private HandlerThread, tracks the connection
 * and turns the sensor's responses into device, time and measurement data for CallbackDispatcher.
 * Notifications on the two GHS response characteristics are reassembled into pduBuffer: the first
 * fragment sets pduState, pduLength and pduOffset, and later fragments append until a control
 * point response decodes or snapshots the buffer and resets that state. Each step is reported to a
 * GhsControlThread through postEvent's SynchronousQueue, and an IdleWatchdog disconnects after a
 * quiet period; message 0 (connect) must come first, since it creates both threads. In streaming
 * mode a fully decoded measurement group is kept in staticGroups by group id, so later compact
 * records can be rebuilt from it.
 */
package app.ghs.control;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.bluetooth.BluetoothUtils;
import app.bluetooth.DeviceState;
import app.bluetooth.MessageLevel;
import app.bluetooth.TimeSyncConfig;
import app.bluetooth.TimeSyncConfig.TimeCapability;
import app.gatt.GattStatus;
import app.ghs.control.GattUuids.BleEvent;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.Facets;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.RtsaEntry;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.PhdInformation;
import com.valravik.proprietary.ghs.GhsDriverService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the Handler.Callback for its own looper thread, so every GATT message is handled
 * serially on that one thread; the what codes 0, 1, 2, 4 and 6 select the callback kind and all
 * other codes are ignored.
 */
public class PhdGattHandler implements Handler.Callback {
    public static final String logTag = PhdGattHandler.class.getName();
    /**
     * Static, so it is shared by every instance; the watchdog waits on it for at most one second
     * per loop, which makes the wait a bounded sleep between idle checks.
     */
    public static final Object idleLock = new Object();
    public final Handler handler;
    /**
     * Carries the PhdInformation given to the constructor, plus the clock capabilities, start/end
     * times and resolution that the current-time response fills in and that measurement decoding
     * reads.
     */
    public TimeSyncConfig state = new TimeSyncConfig();
    /**
     * Cleared on every connect and disconnect; the measurement paths read mds.bluetoothAddress
     * when sending metrics, so it must be non-null by the time any measurement is decoded.
     */
    public MdsIntermediary mds = null;
    /**
     * Reset to zero on each connect and set from bytes 4-5 of a successful opcode 14 control point
     * response.
     */
    public int groupCount = 0;
    /**
     * Set only from a successful opcode 9 response, true when its 16-bit flag equals 1.
     */
    public boolean pairingRequested = false;
    public IdleWatchdog idleThread = null;
    public GhsControlThread gattThread = null;
    public BluetoothGatt gatt = null;
    public CountDownGate mtuLatch = null;
    /**
     * Reassembly buffer for the response in progress, allocated on the first fragment with length
     * field plus 6 bytes, so the 6 header bytes of the first fragment are part of the stored PDU.
     */
    public byte[] pduBuffer;
    /**
     * systemBuffer, configBuffer and timeBuffer are copies of pduBuffer taken when the control
     * point reports success for opcodes 10, 11 and 12, so they outlive the reset of pduBuffer.
     */
    public byte[] systemBuffer;
    public byte[] configBuffer;
    public byte[] timeBuffer;
    /**
     * Copy of the assembled measurement PDU, taken just before it is decoded.
     */
    public byte[] measurementBuffer;
    /**
     * 0 idle, 1 collecting a single response (opcodes 10-12), 2 collecting measurements (15 or 17,
     * one PARTIAL_UPDATE per fragment), 3 unusable first fragment whose later fragments are
     * ignored; only a control point response or a completed streaming record puts it back to 0.
     */
    public int pduState;
    /**
     * 1 when the options word of the latest measurement header has any bit of 0x0380 set; it picks
     * both the overflow handling and the compact-record path in handleMeasurementGroup.
     */
    public int streamMode;
    /**
     * Expected total PDU size in bytes; pduOffset is the count already copied into pduBuffer and
     * never exceeds pduLength.
     */
    public int pduLength;
    public int pduOffset;
    public final boolean autoClose;
    public volatile int lastOpcode;  // the last command for which a response is received

    /**
     * Volatile because the watchdog thread reads it to decide whether to disconnect.
     */
    public volatile boolean connected = false;
    /**
     * A SynchronousQueue holds no elements, so an offer only succeeds while the control thread is
     * waiting to take an event.
     */
    public volatile SynchronousQueue<BleEvent> eventQueue = new SynchronousQueue<>();

    /**
     * Maps a one-byte group id to the metrics of the last full group decoded in streaming mode;
     * compact records copy these and overwrite only their changing fields.
     */
    public HashMap<Integer, List<MetricIntermediary>> staticGroups = new HashMap<>();

    /**
     * Initializes a new handler running on its own callback thread.
     * @param info The PhdInformation record corresponding to the device.
     * @param autoClose If true, the BluetoothGatt is closed when the device disconnects.
     */
    public PhdGattHandler(PhdInformation info, boolean autoClose) {
        // The GATT connection is left null here and is first taken from a connection-state
        // message.
        this.state.phdInformation = info;
        this.gatt = null;
        this.autoClose = autoClose;
        HandlerThread callbackThread = new HandlerThread("BtleThread");
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        callbackThread.start();
        this.handler = new Handler(callbackThread.getLooper(), this);
    }

    /**
     * Handles the callbacks provided by the operating system Bluetooth layer.
     * Each of the callbacks provides the GATT handler (or connection) associated with
     * a given call back.
     * @param msg The Message received from the system Bluetooth layer.
     * @return Always false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // arg1 carries the GATT status for every message kind; arg2 is used only by the
        // connection-state case.
        int status = msg.arg1;
        // Default event posted at the end of the switch; the disconnect path and a service
        // discovery or descriptor write that arrives while not connected all leave it unchanged,
        // so those post SENSOR_DISCONNECTED.
        BleEvent event = BleEvent.SENSOR_DISCONNECTED;

        switch(msg.what) {
            case 0: // onConnectionStateChange
                int connectionState = msg.arg2;
                // The connection object from each state message replaces the stored one, so the
                // later cases use whichever connection reported last.
                gatt = (BluetoothGatt) msg.obj;
                Log.i(logTag, "Connection State change indication received from BTLE device " + gatt.getDevice().getName() +
                        " with address " + gatt.getDevice().getAddress() +
                        " with state " + GattStatus.stateName(connectionState));

                // An error with any state other than disconnected only requests a disconnect and
                // posts nothing; the cleanup below runs only when a STATE_DISCONNECTED message
                // arrives, and an error status that already reports disconnected falls straight
                // through to it.
                if (status != BluetoothGatt.GATT_SUCCESS && connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    CallbackDispatcher.sendLog(MessageLevel.ERROR, "Connection State change indicates error " +
                            GattStatus.errorName(status) + " Connection state " + GattStatus.stateName(connectionState));
                    gatt.disconnect();
                    return false;
                }

                // Sensor has successfully connected, we can proceed with service detection
                if(connectionState == BluetoothProfile.STATE_CONNECTED) {
                    // Cleared even when the duplicate check below rejects the indication.
                    groupCount = 0;
                    // A repeated connected indication returns here, so a second control thread and
                    // watchdog are never started for one link.
                    if(connected) {
                        Log.e(logTag, "A second connection indication? This event should NOT happen.");
                        return false;
                    }

                    connected = true;
                    mds = null;
                    CallbackDispatcher.sendStatusEvent(DeviceState.CONNECTED, this.state.phdInformation, "");
                    // The control thread is started after connected is set, since postEvent only
                    // delivers while this thread is alive.
                    gattThread = new GhsControlThread(gatt, this);
                    gattThread.start();

                    // touch() before start() matters: with lastActivity still 0 the idle loop
                    // condition would be false at once and the watchdog would disconnect
                    // immediately; the timeout becomes 60 * 1000 + 1000 = 61000 ms.
                    IdleWatchdog watchdog = new IdleWatchdog().touch();
                    watchdog.timeoutMillis = 1000 * 60 + 1000;
                    idleThread = watchdog;
                    watchdog.start();
                    return false;
                }

                // Intermediate states such as connecting or disconnecting are ignored without
                // posting an event.
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    return false;
                }

                // we are disconnected. Stop the thread.
                this.connected = false;
                if(idleThread != null) {
                    idleThread.interrupt();
                }
                Log.i(logTag, "BTLE device has disconnected. Cancelling any remaining countdowns.");

                // Remove this device from the driver service's list.
                synchronized (GhsDriverService.lock) {
                    GhsDriverService.gattClients.remove(gatt.getDevice());
                }

                // With autoClose the connection is closed and dropped; a null gatt also stops the
                // watchdog from calling disconnect on it.
                if (autoClose) {
                    gatt.close();
                    this.gatt = null;
                }

                // Only a connection whose mds was set reports a device-specific disconnect before
                // the general DISCONNECTED status.
                if (mds != null) {
                    // Report the disconnect of the known device.
                    CallbackDispatcher.notifyDisconnect(mds.bluetoothAddress);
                    mds = null;
                }
                CallbackDispatcher.sendStatusEvent(DeviceState.DISCONNECTED, this.state.phdInformation, "");
                // Falls through to postEvent with the default SENSOR_DISCONNECTED event, so the
                // control thread learns of the loss if it is still alive.
                break;

            case 1: // onServiceDiscoveryComplete
                // idleThread is created by the connect case, so this and the other touch calls
                // assume a connect message came first.
                idleThread.touch();
                if(connected) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(logTag, "Service discovery completed successfully.");
                        CallbackDispatcher.sendStatusEvent(DeviceState.SERVICE_DISCOVERY_DONE, this.state.phdInformation, "");
                        event = BleEvent.SERVICE_DISCOVERY_DONE;
                    } else {
                        CallbackDispatcher.sendLog(MessageLevel.ERROR, "Service discovery returned error " +
                                GattStatus.errorName(status));
                        event = BleEvent.SERVICE_DISCOVERY_FAILURE;
                    }
                }
                break;

            case 2:	// onCharacteristicChanged
                // The GattEvent carries the characteristic UUID, the notified bytes and the
                // connection the notification came from.
                GattEvent gattEvent = (GattEvent) msg.obj;
                UUID characteristicId = gattEvent.uuid;
                byte[] value = gattEvent.value;

                idleThread.touch();
                Log.i(logTag, "onCharacteristicChanged signaled\n" +
                        "Characteristic is " +
                        GattUuids.describeUuid(characteristicId) +
                        " with value " +
                        BluetoothUtils.toHexString(value, " "));

                // A notification on genericAttribute restarts the setup: SHUTDOWN is offered to
                // the current control thread (blocking until it takes it or ends) and a fresh
                // control thread is started on the same connection.
                if (characteristicId.equals(GattUuids.genericAttribute)) {
                    Log.i(logTag, "!! Service Changed signaled !! Reset and restart.");
                    postEvent(BleEvent.SHUTDOWN);
                    gattThread = new GhsControlThread(gatt, this);
                    gattThread.start();
                    return false;
                }

                // Both response characteristics feed the same reassembly state; isHeader only
                // changes where the first fragment keeps its length and options fields.
                if (characteristicId.equals(GattUuids.ghsHeaderResponse) || characteristicId.equals(GattUuids.ghsMsmtResponse)) {
                    boolean isHeader = characteristicId.equals(GattUuids.ghsHeaderResponse);
                    byte [] data = value;
                    int orderedLength;
                    int offset;

                    Log.d(logTag, "In GHS response char handler: " + BluetoothUtils.toHexString(data, " "));

                    // Only the first fragment of a response is parsed for its opcode and size;
                    // fragments arriving in states 1-3 skip this block.
                    if(pduState == 0) { // idle
                        if(data.length < 2) {
                            Log.e(logTag, "GHS response had only " + data.length + " bytes");
                            return false;
                        }
                        // Little-endian 16-bit read; bytes 0x0F 0x00 give opcode 15.
                        lastOpcode = (data[0] & 0xff) + ((data[1] & 0xff) << 8);
                        pduOffset = 0;
                        // Any path that does not recognise the fragment below leaves state 3, so
                        // the rest of that response is dropped until the control point resets the
                        // state.
                        pduState = 3; // Treat it as broken until proven otherwise.
                        // Measurement opcodes on the measurement characteristic carry their fields
                        // further in and need 10 bytes; every other first fragment needs 6.
                        int headerLength = (lastOpcode == 15 || lastOpcode == 17) ? (isHeader ? 6 : 10) : 6;

                        if(data.length < headerLength) {
                            Log.e(logTag, "GHS response for command " + lastOpcode + " had only " + data.length + " bytes");
                            pduBuffer = null;
                        } else if(lastOpcode == 10) {
                            pduState = 1;
                            // Bytes 4-5 give the payload length and 6 is added for the header;
                            // bytes 0x20 0x00 allocate a 38-byte buffer.
                            pduLength = (data[4] & 0xff) + ((data[5] & 0xff) << 8) + 6;
                            Log.d(logTag, "Creating pduBuf system info");
                            pduBuffer = new byte[pduLength];
                        } else if(lastOpcode == 11) {
                            pduState = 1;
                            pduLength = (data[4] & 0xff) + ((data[5] & 0xff) << 8) + 6;
                            Log.d(logTag, "Creating pduBuf config info");
                            pduBuffer = new byte[pduLength];
                        } else if(lastOpcode == 12) {
                            // The local time is taken when the current-time response starts
                            // arriving, so it can later be compared with the sensor's time.
                            state.startTime = TimeStruct.now();
                            pduState = 1;
                            pduLength = (data[4] & 0xff) + ((data[5] & 0xff) << 8) + 6;
                            Log.d(logTag, "Creating pduBuf get current time");
                            pduBuffer = new byte[pduLength];
                        } else if(lastOpcode == 15 || lastOpcode == 17) {
                            pduState = 2;
                            // On the header characteristic the length sits at bytes 4-5 and the
                            // options at 2-3; on the measurement characteristic they sit at 6-7
                            // and 8-9.
                            int lpos = isHeader ? 4 : 6;
                            int spos = isHeader ? 2 : 8;
                            pduLength = (data[lpos] & 0xff) + ((data[lpos + 1] & 0xff) << 8) + 6;
                            Log.d(logTag, "Creating pduBuf msmts");

                            // Options 0x0100 masked by 0x0380 give 0x0100, so that response is
                            // handled in streaming mode; options 0x0040 give 0 and normal mode.
                            if((((data[spos] & 0xff) + ((data[spos + 1] & 0xff) << 8)) & 0x0380) != 0x0000) {
                                Log.d(logTag, "Handle in streaming mode");
                                streamMode = 1;  // stream mode
                            } else {
                                Log.d(logTag, "Handle in normal mode");
                                streamMode = 0;
                            }
                            pduBuffer = new byte[pduLength];
                        } else {
                            Log.e(logTag, "PHD responded with unknown command " + lastOpcode);
                            pduBuffer = null;
                        }
                    }

                    // The first fragment also reaches this block after the parse above, so its
                    // header bytes are copied in as well.
                    if(pduState == 1 || pduState == 2) {
                        orderedLength = data.length;
                        offset = 0;
                        Log.d(logTag, "Adding " + data.length + " bytes to pduBuf");
                        // A fragment that would run past pduLength is either the start of a new
                        // streaming record or excess bytes to be trimmed.
                        if(pduOffset + orderedLength > pduLength) {	// check for special case
                            // In stream mode an overflowing fragment whose message id is 17 and
                            // whose options have bit 0x0200 set marks the buffered record as
                            // complete; that fragment itself is not appended.
                            if(streamMode == 1 && data.length >= 4) { // streaming mode
                                boolean completed = false;
                                int recOptions = (data[2] & 0xff) + ((data[3] & 0xff) << 8);
                                int messageID = (data[0] & 0xff) + ((data[1] & 0xff) << 8);
                                // The opcode is updated from any overflowing stream-mode fragment
                                // of at least 4 bytes, even when it does not complete the record.
                                lastOpcode = messageID;
                                if((recOptions & 0x0200) == 0x0200 && messageID == 17) {
                                    completed = true;
                                    Log.d(logTag, "Record complete in streaming mode via notification");

                                    if (pduBuffer != null && pduLength > 0) {
                                        measurementBuffer = new byte[pduLength];
                                        System.arraycopy(pduBuffer, 0, measurementBuffer, 0, pduLength);

                                        try {
                                            handleMeasurementGroup(measurementBuffer);
                                        } catch (IllegalArgumentException iae) {
                                            Log.e(logTag, "Error in creating the intermediaries. Skipping. Message: " + iae.getMessage());
                                        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
                                            Log.e(logTag, "Measurement group is incomplete or malformed. Skipping. Message: " + e.getMessage());
                                        }

                                        // The reset lets the next fragment be parsed as the first
                                        // of a new response.
                                        if (pduState != 0) {
                                            pduState = 0;
                                            pduLength = 0;
                                            pduBuffer = null;
                                        }

                                        postEvent(BleEvent.COMMAND_RECORD_DONE);
                                    }
                                }

                                if(completed) {
                                    return false;
                                }
                            }

                            Log.e(logTag, "Received more bytes than original PDU indicated. Skipping");
                            // Only the room left is copied: with pduLength 38, pduOffset 30 and a
                            // 20-byte fragment, 8 bytes are kept; when the buffer is already full
                            // nothing is copied.
                            orderedLength = pduLength - pduOffset;

                            if(orderedLength == 0) {
                                return false;
                            }
                        }
                        // The source offset is always 0, so each fragment is copied from its own
                        // start.
                        System.arraycopy(data, offset, pduBuffer, pduOffset, orderedLength);

                        // After a disconnect the bytes are copied but pduOffset is not advanced,
                        // so the next fragment overwrites them.
                        if(!connected) {
                            postEvent(BleEvent.SENSOR_DISCONNECTED);
                        } else {
                            pduOffset += orderedLength;
                            // Single responses (state 1) post nothing per fragment and wait for
                            // the control point; measurement responses report each fragment.
                            if(pduState == 2) {
                                postEvent(BleEvent.PARTIAL_UPDATE);
                            }
                        }
                    }
                    return false;
                }

                if (characteristicId.equals(GattUuids.ghsControlPoint)) {
                    // A control point response needs at least an opcode in bytes 0-1 and a
                    // response code in bytes 2-3.
                    if(value.length < 4) {
                        Log.e(logTag, "CP response had only " + value.length + " bytes");
                        return false;
                    }
                    Log.d(logTag, BluetoothUtils.toHexString(value, " "));

                    int opCode = (value[0] & 0xff) + ((value[1] & 0xff) << 8);
                    int responseCode = (value[2] & 0xff) + ((value[3] & 0xff) << 8);
                    lastOpcode = opCode;
                    // Response code 1 keeps COMMAND_RECORD_DONE; every other code switches the
                    // event to COMMAND_DONE below.
                    event = BleEvent.COMMAND_RECORD_DONE;

                    if(responseCode == 1) {
                        // The label lets any decoding failure leave the block early while the
                        // state reset and the postEvent at the end still run.
                        singleMeasurement:
                        if(pduBuffer != null && pduLength > 0) {
                            measurementBuffer = new byte[pduLength];
                            System.arraycopy(pduBuffer, 0, measurementBuffer, 0, pduLength);

                            // The presence of a header response characteristic selects the group
                            // decoder; without it the buffer is decoded below as one measurement.
                            BluetoothGattService service = gattEvent.gatt.getService(GattUuids.ghsService);
                            BluetoothGattCharacteristic responseCharacteristic = service.getCharacteristic(GattUuids.ghsHeaderResponse);
                            if(responseCharacteristic != null){ // Stream mode for sensor
                                try {
                                    handleMeasurementGroup(measurementBuffer);
                                } catch (IllegalArgumentException iae) {
                                    Log.e(logTag, "Error in creating the intermediaries. Skipping. Message: " + iae.getMessage());
                                } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
                                    Log.e(logTag, "Measurement group is incomplete or malformed. Skipping. Message: " + e.getMessage());
                                }
                            } else if(measurementBuffer != null) {	// no stream mode
                                byte[] buffer = measurementBuffer;
                                Log.d(logTag, "Msmt:" + BluetoothUtils.toHexString(buffer, " "));

                                List<MetricIntermediary> metrics = new ArrayList<>();
                                TimeStruct startTime = TimeStruct.now();

                                // 12 bytes cover the opcode (0-1), a 32-bit value (2-5), length
                                // (6-7), flags (8-9) and measurement id (10-11).
                                if(12 > buffer.length) {
                                    Log.e(logTag, "There is an encoding error in the received measurement group. Not enough bytes.");
                                } else {
                                    long instant = MessageDecoder.readUint32(buffer, 2);
                                    int length = (buffer[6] & 0xff) + ((buffer[7] & 0xff) << 8);
                                    int flags = (buffer[8] & 0xff) + ((buffer[9] & 0xff) << 8);
                                    int mid = (buffer[10] & 0xff) + ((buffer[11] & 0xff) << 8);
                                    // Flag bits used below: 0x0400 time adjusted, 0x0008 absolute
                                    // time present, 0x0100 32-bit compound values.
                                    boolean timeAdjusted = ((flags & 0x0400) == 0x0400);
                                    boolean absoluteTime = ((flags & 0x0008) == 0x0008);
                                    boolean compound32 = ((flags & 0x0100) == 0x0100);
                                    MetricIntermediary metric;

                                    try {
                                        if (timeAdjusted) {
                                            // When the time is adjusted the local timestamp is cut
                                            // at milliseconds before it is attached to the metric.
                                            startTime.truncate(Calendar.MILLISECOND);
                                        }
                                        metric = MetricIntermediary.create(instant, startTime);
                                    } catch (IllegalArgumentException iae) {
                                        Log.e(logTag, "Unable to create the MetricIntermediary. Message: " + iae.getMessage() + " Skippimg measurement");
                                        break singleMeasurement;
                                    }

                                    metric.withIndex(mid);

                                    metric.timeAdjusted = timeAdjusted;

                                    int offset = 12;
                                    // Each decoder starts at byte 12 and returns the offset just
                                    // past the value it read, which the optional fields below
                                    // continue from.
                                    switch (flags & 0x7) { // bit 3 is the time flag
                                        case 0:
                                            offset = MessageDecoder.decodeNumeric(buffer, offset, metric, compound32);
                                            break;

                                        case 1:
                                            offset = MessageDecoder.decodeCompound(buffer, offset, metric, length, compound32);
                                            break;

                                        case 2:
                                            offset = MessageDecoder.decodeSingleEnum(buffer, offset, metric);
                                            break;

                                        case 3:
                                            offset = MessageDecoder.decodeEnum16(buffer, offset, metric);
                                            break;

                                        case 4:
                                            offset = MessageDecoder.decodeEnum32(buffer, offset, metric);
                                            break;

                                        case 5:
                                            offset = MessageDecoder.decodeRtsa(buffer, offset, metric);
                                            break;

                                        default:
                                            Log.i(logTag, "Unknown measurement value type, skipping");
                                            break singleMeasurement;
                                    }

                                    // The 8-byte time field is read one of three ways, chosen by
                                    // the clock capability found in the earlier current-time
                                    // response.
                                    if (absoluteTime) {
                                        if (!hasBytes(buffer, offset, 8)) {
                                            Log.e(logTag, "There is an encoding error in the received measurement. Not enough bytes.");
                                            break singleMeasurement;
                                        }
                                        byte[] data = new byte[8];

                                        System.arraycopy(buffer, offset, data, 0, 8);

                                        if(this.state.capabilities.contains(TimeCapability.ABS_CLOCK)) {
                                            StringBuilder time = new StringBuilder();

                                            // The year is the first byte times 100 plus the
                                            // second, padded to four digits: bytes 7 and 3 give
                                            // 0703. The remaining six bytes follow as two-digit
                                            // fields in the form YYYY-MM-DDTHH:MM:SS.FF, each
                                            // separator chosen by its index.
                                            int year = (data[0] & 0xff) * 100 + (data[1] & 0xff);
                                            time.append(String.format(Locale.US, "%04d", year));

                                            for (int idx = 2; idx < 8; idx++) {
                                                if (idx < 4) {
                                                    time.append("-");
                                                } else if (idx == 4) {
                                                    time.append("T");
                                                } else if (idx < 7) {
                                                    time.append(":");
                                                } else if (idx == 7) {
                                                    time.append(".");
                                                }

                                                time.append(String.format(Locale.US, "%02d", data[idx] & 0xff));
                                            }

                                            TimeStruct msmtTime = TimeStruct.parse(time.toString());

                                            metric.withStartTime(msmtTime);
                                        } else if(this.state.capabilities.contains(TimeCapability.BO_CLOCK)) {
                                            // Bytes 5 down to 0 form a 48-bit little-endian
                                            // millisecond value, and bytes 6-7 give the offset
                                            // passed to fromMillis.
                                            long absTime = 0;
                                            for (int idx = 5; idx >= 0; idx--) {
                                                absTime = (absTime << 8) + (data[idx] & 0xff);
                                            }
                                            TimeStruct msmtTime = TimeStruct.fromMillis(absTime, (data[6] & 0xff) + ((data[7] & 0xff) << 8));
                                            metric.withStartTime(msmtTime);
                                        } else if(this.state.capabilities.contains(TimeCapability.RELATIVE_TIME_CLOCK)) {
                                            // Reads buffer[offset + 7] first, so the eight bytes
                                            // form a little-endian 64-bit offset; bytes 01 00 00
                                            // 00 00 00 00 00 give 1.
                                            long absTime = 0;
                                            for (int idx = 0; idx < 8; idx++) {
                                                absTime = (absTime << 8) + (buffer[offset - 1 + 8 - idx] & 0xff);
                                            }
                                            metric.withTimeOffset(absTime);
                                            Log.d(logTag, "Relative time " + absTime);
                                        }

                                        // Skipped by 8 bytes whichever capability matched,
                                        // including when none did and the field was ignored.
                                        offset += 8;
                                    }

                                    // Bit 0x0010: a count byte followed by that many 32-bit codes;
                                    // the count is a signed byte, so values from 0x80 up make the
                                    // loop run zero times.
                                    if ((flags & 0x0010) == 0x0010) {
                                        long code;
                                        if (!hasBytes(buffer, offset, 1)) {
                                            Log.e(logTag, "There is an encoding error in the received measurement. Not enough bytes.");
                                            break singleMeasurement;
                                        }
                                        int numberCodes = buffer[offset++];
                                        for (int i = 0; i < numberCodes; i++) {
                                            if (!hasBytes(buffer, offset, 4)) {
                                                Log.e(logTag, "There is an encoding error in the received measurement. Not enough bytes.");
                                                break singleMeasurement;
                                            }
                                            code = MessageDecoder.readUint32(buffer, offset);
                                            offset += 4;
                                            metric.addLongCode(code);
                                        }
                                    }

                                    // Bit 0x0020: one 16-bit code.
                                    if ((flags & 0x0020) == 0x0020) {
                                        if (!hasBytes(buffer, offset, 2)) {
                                            Log.e(logTag, "There is an encoding error in the received measurement. Not enough bytes.");
                                            break singleMeasurement;
                                        }
                                        int code = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8);
                                        offset += 2;
                                        metric.addIntCode(code);
                                    }

                                    // Bit 0x0040: a 32-bit value wrapped as an MderFloat of type
                                    // 2.
                                    if ((flags & 0x0040) == 0x0040) {
                                        if (!hasBytes(buffer, offset, 4)) {
                                            Log.e(logTag, "There is an encoding error in the received measurement. Not enough bytes.");
                                            break singleMeasurement;
                                        }
                                        long absTime = MessageDecoder.readUint32(buffer, offset);

                                        offset += 4;
                                        metric.withMderFloat(new MderFloat(absTime, 2));
                                    }

                                    // Bit 0x0080: a count byte, then attribute chunks whose
                                    // payload length sits at bytes 4-5 of each chunk.
                                    if ((flags & 0x0080) == 0x0080) {
                                        if (!hasBytes(buffer, offset, 1)) {
                                            Log.e(logTag, "There is an encoding error in the received measurement. Not enough bytes.");
                                            break singleMeasurement;
                                        }
                                        int numberAttribs = buffer[offset++];
                                        int chunkSize;

                                        if(!metric.hasFacets) {
                                            metric.withFacets(new Facets());
                                        }

                                        for (int i = 0; i < numberAttribs; i++) {
                                            if (!hasBytes(buffer, offset, 6)) {
                                                Log.e(logTag, "There is an encoding error in the received measurement. Not enough bytes.");
                                                break singleMeasurement;
                                            }
                                            // Each chunk is 6 header bytes plus its payload: bytes
                                            // 0x03 0x00 at positions 4-5 make a 9-byte chunk.
                                            chunkSize = (buffer[offset + 4] & 0xff) + ((buffer[offset + 5] & 0xff) << 8) + 6;
                                            if (!hasBytes(buffer, offset, chunkSize)) {
                                                Log.e(logTag, "There is an encoding error in the received measurement. Not enough bytes.");
                                                break singleMeasurement;
                                            }
                                            byte[] data = new byte[chunkSize];

                                            System.arraycopy(buffer, offset, data, 0, chunkSize);
                                            offset += chunkSize;
                                            metric.facets.chunks.add(data);
                                        }
                                        Log.d(logTag, "Number of msmt AVAs " + numberAttribs);
                                    }

                                    metrics.add(metric);
                                    Log.i(logTag, "Sending metrics with size " + metrics.size());
                                    // A single measurement is sent as a one-element list.
                                    CallbackDispatcher.sendMetrics(metrics, mds.bluetoothAddress);
                                }
                            }
                        }
                    } else {
                        // Response code 0 copies or interprets the assembled PDU according to the
                        // opcode that was answered.
                        if(responseCode == 0) {
                            // The pairing flag is read only when the response has the two extra
                            // bytes 4-5.
                            if(opCode == 9 && value.length >= 6) {
                                int flag = (value[4] & 0xff) + ((value[5] & 0xff) << 8);
                                this.pairingRequested = (flag == 1);
                            } else if(pduBuffer != null && opCode == 10) {
                                systemBuffer = new byte[pduLength];
                                System.arraycopy(pduBuffer, 0, systemBuffer, 0, pduLength);
                                // The parser is given the system info copy together with the
                                // shared state object; the instance itself is not kept.
                                new PhdInfoParser(systemBuffer, this.state);
                            } else if(pduBuffer != null && opCode == 11) {
                                configBuffer = new byte[pduLength];
                                System.arraycopy(pduBuffer, 0, configBuffer, 0, pduLength);
                            } else if(pduBuffer != null && opCode == 12) {
                                timeBuffer = new byte[pduLength];
                                System.arraycopy(pduBuffer, 0, timeBuffer, 0, pduLength);

                                TimeSyncConfig config = this.state;
                                // Bytes 2-3 of the time response are flags: the low three bits
                                // give the clock type and bit 3 the ability to set the time.
                                int timeFlags = (timeBuffer[2] & 0xff) + ((timeBuffer[3] & 0xff) << 8);
                                int clockType = timeFlags & 7;
                                // A clock needs 16 bytes: the 6-byte header plus 10 bytes of time
                                // data taken from byte 6 onward.
                                if (clockType > 0 && timeBuffer.length < 16) {
                                    Log.e(GattUuids.TAG, "Current time response had only " + timeBuffer.length + " bytes");
                                } else if (clockType > 0) {
                                    byte[] timeData = new byte[10];
                                    System.arraycopy(timeBuffer, 6, timeData, 0, 10);
                                    long time = GattUuids.readUint48(timeData);
                                    // Bit 0 of time byte 6 picks the resolution: clear gives 1000,
                                    // set gives 1000000.
                                    long resolution = ((timeData[6] & 1) == 0) ? 1000L : 1000000L;
                                    if (resolution > 0L) {
                                        config.timeResolution = resolution;
                                    }
                                    // The 16-bit code in time bytes 8-9 is added to a fixed
                                    // constant to form the nomenclature code.
                                    config.nomenclatureCode = (timeData[8] & 0xff) + ((timeData[9] & 0xff) << 8) + 524288L;

                                    if (clockType == 2) {
                                        // The same constant is added here and in
                                        // handleMeasurementGroup before building a TimeStruct from
                                        // the value.
                                        long millis = time + 946702800000L;
                                        try {
                                            TimeStruct phdTime = TimeStruct.fromMillisWithOffset(millis,
                                                    TimeZone.getDefault().getOffset(millis) / 60000, true);
                                            if (resolution == 1000000L) {
                                                phdTime.truncate(Calendar.MILLISECOND);
                                            }
                                            config.endTime = phdTime;
                                            Log.i(GattUuids.TAG, "Current PHD time: " + config.endTime.text);
                                            Log.i(GattUuids.TAG, "Current PHG time: " + config.startTime.text);
                                            config.addCapability(TimeCapability.ABS_CLOCK);
                                        } catch (IllegalArgumentException iae) {
                                            Log.e(GattUuids.TAG, "Values of the received current time as absolute were illegal");
                                        }
                                    } else if (clockType == 3 || clockType == 4) {
                                        long millis = time + 946702800000L;
                                        try {
                                            // Time byte 7 is a signed count of 15-minute steps: 4
                                            // gives 60 and -2 gives -30 minutes.
                                            TimeStruct phdTime = TimeStruct.fromMillis(millis, timeData[7] * 15);
                                            if (resolution == 1000000L) {
                                                phdTime.truncate(Calendar.MILLISECOND);
                                            }
                                            config.endTime = phdTime;
                                            Log.i(GattUuids.TAG, "Current PHD time: " + config.endTime.text);
                                            Log.i(GattUuids.TAG, "Current PHG time: " + config.startTime.text);
                                            config.addCapability(TimeCapability.BO_CLOCK);
                                        } catch (IllegalArgumentException iae) {
                                            Log.e(GattUuids.TAG, "Values of the received current time as base offset illegal");
                                        }
                                    } else if (clockType == 1) {
                                        // A relative clock value is scaled by 1000; a negative
                                        // product is not stored, but the capability is still
                                        // added.
                                        long millis = time * 1000L;
                                        if (millis >= 0L) {
                                            config.relativeTimeSupported = true;
                                            config.relativeTime = millis;
                                        }
                                        config.addCapability(TimeCapability.RELATIVE_TIME_CLOCK);
                                    }

                                    if ((timeFlags & 8) == 8) {
                                        config.addCapability(TimeCapability.SET_TIME);
                                    }
                                } else {
                                    // Clock type 0 stores no clock data and only sets
                                    // timeSynchronized by comparing the current nomenclature code
                                    // with a fixed value.
                                    config.timeSynchronized = config.nomenclatureCode != 532224L;
                                }
                            } else if(opCode == 13) {
                                // A successful opcode 13 copies the local start time into endTime
                                // and sets a fixed nomenclature code.
                                this.state.endTime = this.state.startTime;
                                this.state.nomenclatureCode = 532237L;
                            } else if(opCode == 14 && value.length >= 6) {
                                // Opcode 14 reports a 16-bit count in bytes 4-5, read only when
                                // those bytes are present.
                                groupCount = (value[4] & 0xff) + ((value[5] & 0xff) << 8);
                            }
                        }
                        event = BleEvent.COMMAND_DONE;
                    }

                    // Codes 2, 3 and 4 are only logged; they still post COMMAND_DONE below.
                    if(responseCode == 2) {
                        Log.i(logTag, "Command " + opCode + " unsupported");
                    } else if(responseCode == 3) {
                        Log.i(logTag, "Command " + opCode + " unknown");
                    } else if(responseCode == 4) {
                        Log.e(logTag, "Command " + opCode + " response reported error");
                    }

                    // Every control point response ends the current PDU, including one left in
                    // state 3, so the next notification is parsed as a new first fragment.
                    if(pduState != 0) {
                        pduState = 0;
                        pduLength = 0;
                        pduBuffer = null;
                    }
                    postEvent(event);
                }
                return false;

            case 4:	// onCharacteristicWrite
                idleThread.touch();
                Log.i(logTag, "onCharacteristicWrite signaled.");
                // A write result posts no event; failures are only reported as log messages.
                String errorMessage = "";
                if(!connected) {
                    errorMessage = "Sensor disconnected unexpectedly";
                } else if(status != BluetoothGatt.GATT_SUCCESS && status != 128)  {
                    errorMessage =
                            "Characteristic write returned error " +
                                    GattStatus.errorName(status);
                } else if (status == 128) {
                    errorMessage = "onCharacteristicWrite signaled error 0x80; Insufficient Resources.";
                }
                if(!errorMessage.isEmpty()) {
                    CallbackDispatcher.sendLog(MessageLevel.ERROR, errorMessage);
                }
                return false;

            case 6:	// onDescriptorWrite
                idleThread.touch();
                Log.i(logTag, "onDescriptorWrite signaled with status " + status);
                errorMessage = "";
                if(!connected) {
                    errorMessage = "Sensor disconnected unexpectedly";
                } else if(status != BluetoothGatt.GATT_SUCCESS ) {
                    errorMessage = "Descriptor write returned error " + GattStatus.errorName(status);
                    // Only the descriptor-write case reports success or failure to the control
                    // thread as an event.
                    event = BleEvent.WRITE_DESCRIPTOR_FAILURE;
                } else {
                    event = BleEvent.WRITE_DESCRIPTOR_DONE;
                }
                if(!errorMessage.isEmpty()) {
                    CallbackDispatcher.sendLog(MessageLevel.ERROR, errorMessage);
                }
                break;
            default:
                // Message kinds 3 and 5, and any other code, are ignored without posting.
                return false;
        }

        postEvent(event);

        return false;
    }

    public final void postEvent(BleEvent event) {
        // Offers in 100 ms slices while the control thread is alive, blocking this handler thread
        // (and every later callback) until the event is taken; with no live control thread the
        // event is dropped at once.
        try {
            // Handed to the setup thread while it lives; once it has ended nothing takes events.
            while (gattThread != null && gattThread.isAlive()
                    && !eventQueue.offer(event, 100, TimeUnit.MILLISECONDS)) {
            }
        } catch (InterruptedException e) {
            // An interrupt ends the retry loop and the event is dropped.
            e.printStackTrace();
        }
    }

    private static boolean hasBytes(byte[] buffer, int offset, int count) {
        // Comparing with buffer.length - count avoids the overflow that offset + count could
        // cause; length 12, offset 10, count 4 gives 10 <= 8, false.
        return offset >= 0 && count >= 0 && offset <= buffer.length - count;
    }

    /**
     * This thread acts as a countdown for terminating an idle BTLE connection.
     * Activity is measured as milliseconds since epoch.
     */
    public class IdleWatchdog extends Thread {
        /**
         * Volatile because touch() runs on the handler thread while run() reads it on the watchdog
         * thread.
         */
        public volatile long lastActivity = 0;
        /**
         * Default idle limit; the connect path raises it to 61000 ms before starting the thread.
         */
        public long timeoutMillis = 1000 * 60;

        @Override
        public void run() {
            // Checked about once a second; the loop ends when the quiet time reaches timeoutMillis
            // or when the thread is interrupted.
            while(System.currentTimeMillis() - lastActivity < timeoutMillis) {
                try {
                    synchronized(idleLock) {
                        idleLock.wait(1000);
                    }
                } catch (InterruptedException ie) {
                    // the countdown was interrupted, exit the loop
                    Log.i(logTag, "Timeout interrupted");
                    break;
                }
            }
            // Runs after a timeout and after an interrupt alike, but disconnects only if the link
            // is still marked connected and the connection was not dropped.
            if((gatt != null) && connected) {
                Log.i(logTag, "Auto-disconnecting since idle period was exceeded or timeout was terminated.");
                gatt.disconnect();
            }
        }

        public IdleWatchdog touch() {
            // Returning this allows new IdleWatchdog().touch() to create and prime a watchdog in
            // one expression.
            lastActivity = System.currentTimeMillis();
            return this;
        }
    }

    public void handleMeasurementGroup(byte[] buffer) {
        // A null buffer is ignored; no metrics are sent.
        if(buffer == null) {
            return;
        }
        Log.d(logTag, "Msmt Group: " + BluetoothUtils.toHexString(buffer, " "));

        // Group header: opcode in bytes 0-1, flags in 2-3, payload length in 4-5.
        int flags = (buffer[2] & 0xff) + ((buffer[3] & 0xff) << 8);
        int opLength = (buffer[4] & 0xff) + ((buffer[5] & 0xff) << 8);
        int length = buffer.length;

        // A short buffer is only logged; decoding still continues with the bytes present.
        if(length < opLength + 6) {
            Log.e(logTag, "Insufficient bytes to decode measurement. Have " + buffer.length +
                    " Need " + (opLength + 6));
        }

        // rsub is the read position after the 6-byte header; ssub is used only by the compact
        // streaming path.
        int rsub = 6, ssub;
        boolean hasTime = ((flags & 0x0001) == 0x0001);
        TimeStruct startTime = null;
        boolean hasRel = false;
        long relativeTime = 0;

        // Flag bit 0x0001: a 10-byte time block follows the header, shared by every measurement in
        // the group.
        if (hasTime) {
            byte[] tdata = new byte[10];
            System.arraycopy(buffer, rsub, tdata, 0, 10);

            long time = GattUuids.readUint48(tdata);
            // The same capability order as for single measurements picks absolute, base-offset or
            // relative interpretation; with none the time is read but unused.
            if (this.state.capabilities.contains(TimeCapability.ABS_CLOCK)) {
                time += 946702800000L;
                startTime = TimeStruct.fromMillisWithOffset(time, TimeZone.getDefault().getOffset(time) / 60000, true);
            } else if (this.state.capabilities.contains(TimeCapability.BO_CLOCK)) {
                startTime = TimeStruct.fromMillis(time + 946702800000L, 15 * tdata[7]);
            } else if (this.state.capabilities.contains(TimeCapability.RELATIVE_TIME_CLOCK)) {
                hasRel = true;
                relativeTime = time;
                Log.d(logTag, "Relative time " + relativeTime);
            }
            rsub += 10;
        }

        // A stream-mode group with flag 0x0100 is a compact record: one group id byte, then for
        // each stored metric a 16-bit index followed by only its changing values, in the same
        // order as the saved group.
        if(this.streamMode == 1 && ((flags & 0x0100) == 0x0100)) {
            ssub = rsub;
            List<MetricIntermediary> list;
            int gid = buffer[ssub++] & 0xff;
            List<MetricIntermediary> metrics = new ArrayList<>();
            list = this.staticGroups.get(gid);

            // Without an earlier full group for this id, no metrics are sent and the record is
            // dropped.
            if(list == null) {
                Log.e(logTag, "There is no static group for the  group id " + gid + "  Cannot handle this measurement");
            } else {
                Log.i(logTag, "The Group id is " + gid + " and it has " + list.size() + " base 'static' measurements");
                MderFloat nextMetric;
                MetricIntermediary minEntry;
                // One reception time is shared by every metric rebuilt from this record.
                TimeStruct time = TimeStruct.now();
                for (MetricIntermediary mi : list) {	// copy the static base measurement here and set the changed fields
                    // The stored metric is copied, so staticGroups keeps its base values for the
                    // next record.
                    minEntry = new MetricIntermediary(mi);

                    minEntry.receptionTime = time;
                    if (startTime != null || hasRel) {
                        if (hasRel) {
                            minEntry.withTimeOffset(relativeTime);
                        } else {
                            minEntry.withStartTime(startTime);
                        }
                    }
                    minEntry.withIndex((buffer[ssub] & 0xff) + ((buffer[ssub + 1] & 0xff) << 8));
                    ssub += 2;

                    if(mi.isNumeric) {
                        // A stored float of type 2 is read as 4 bytes, otherwise as 2 bytes of
                        // type 3; a type 2 entry moves ssub by 4, a type 3 entry by 2.
                        boolean float32 = mi.numericEntry.floatValue.type == 2;
                        nextMetric = float32 ? new MderFloat(MessageDecoder.readUint32(buffer, ssub), 2) :
                                new MderFloat((buffer[ssub] & 0xff) + ((buffer[ssub + 1] & 0xff) << 8), 3);
                        ssub += float32 ? 4 : 2;

                        minEntry.withNumericEntry(new NumericEntry(nextMetric, mi.numericEntry.rawValue));
                    } else if(mi.isCompound) {
                        // The copied compound list is emptied under the library's shared lock
                        // before the new values are added.
                        synchronized (MetricIntermediary.lock) {
                            minEntry.compoundEntries.clear();
                        }
                        for(CompoundEntry compoundEntry : Collections.unmodifiableList(mi.compoundEntries)) {
                            boolean float32 = compoundEntry.floatValue.type == 2;
                            nextMetric = float32 ? new MderFloat(MessageDecoder.readUint32(buffer, ssub), 2) :
                                    new MderFloat((buffer[ssub] & 0xff) + ((buffer[ssub + 1] & 0xff) << 8), 3);
                            ssub += float32 ? 4 : 2;

                            minEntry.addCompoundEntry(new CompoundEntry(nextMetric, compoundEntry.code, compoundEntry.value));
                        }
                    } else if(mi.isEnum) {
                        // The stored enum variant picks the width: a set code reads 4 bytes, a
                        // disabled entry 2 bytes, an enabled entry 4 bytes.
                        if(mi.enumEntry.codeSet) {
                            minEntry.withEnumEntry(new EnumEntry(MessageDecoder.readUint32(buffer, ssub)));
                            ssub += 4;
                        } else if(mi.enumEntry.disabled) {
                            int enumValue = (buffer[ssub] & 0xff) + ((buffer[ssub + 1] & 0xff) << 8);
                            ssub += 2;
                            minEntry.withEnumEntry(new EnumEntry(enumValue, false, mi.enumEntry.level, mi.enumEntry.index));
                        } else if(mi.enumEntry.enabled) {
                            minEntry.withEnumEntry(new EnumEntry((int) MessageDecoder.readUint32(buffer, ssub), true, mi.enumEntry.level, mi.enumEntry.index));
                            ssub += 4;
                        }
                    } else if(mi.isRtsa) {
                        // The number of indices of the stored RTSA entry picks the sample width of
                        // 8, 16 or 32 bits; any other count reads no samples after the 2-byte
                        // sample count.
                        int bitRes = mi.rtsaEntry.indices.size();
                        int sampleSize = (buffer[ssub] & 0xff) + ((buffer[ssub + 1] & 0xff) << 8);
                        ArrayList<Integer> samples = new ArrayList<>();
                        RtsaEntry entry;
                        ssub += 2;

                        if(bitRes == 8 ) {
                            for (int i = 0; i < sampleSize; i++) {
                                int sample = buffer[ssub++] & 0xff;
                                samples.add(sample);
                            }
                        }
                        if(bitRes == 16 ) {
                            for(int i = 0; i < sampleSize; i++) {
                                int sample = (buffer[ssub] & 0xff) + (buffer[ssub + 1] << 8);
                                ssub += 2;
                                samples.add(sample);
                            }
                        }
                        if(bitRes == 32) {
                            for(int i = 0; i < sampleSize; i++) {
                                int sample = (int) MessageDecoder.readUint32(buffer, ssub);
                                ssub += 4;
                                samples.add(sample);
                            }
                        }
                        // A rejected RTSA entry is logged and the metric is still sent with the
                        // copied base entry.
                        try {
                            entry = new RtsaEntry(mi.rtsaEntry.startFloat, mi.rtsaEntry.endFloat, mi.rtsaEntry.samplePeriod, samples, mi.rtsaEntry.unitCode);
                            minEntry.withRtsaEntry(entry);
                        } catch(IllegalArgumentException iae) {
                            Log.e(logTag, "IllegalArgumentException creating RTSA entry. Message: " + iae.getMessage());
                        }
                    }
                    metrics.add(minEntry);
                }

                Log.i(logTag, "Sending streamed metrics with size " + metrics.size());
                CallbackDispatcher.sendMetrics(metrics, mds.bluetoothAddress);
            }
            // The compact path always returns here, so staticGroups is never changed by a compact
            // record.
            return;
        }

        // Flag bit 0x0020 marks the group as time adjusted for every measurement in it.
        boolean timeAdjusted = ((flags & 0x0020) == 0x0020);
        int numberCodes;
        List<MetricIntermediary> metrics;
        MetricIntermediary metric;
        ArrayList<Long> longCodes = null;
        ArrayList<Integer> intCodes = null;
        long longCode, mderFloatLong, timestamp = 0;
        int offset = rsub;
        // Optional header fields follow in a fixed order when their flags are set: long codes
        // (0x0002), int codes (0x0004), timestamp (0x0008), max count (0x0010), attribute chunks
        // (0x0040); the group id and count come after them.
        boolean hasLong = ((flags & 0x0002) == 0x0002);
        boolean hasInt = ((flags & 0x0004) == 0x0004);
        boolean hasTimestamp = ((flags & 0x0008) == 0x0008);
        boolean hasMc = ((flags & 0x0010) == 0x0010);
        boolean hasAva = ((flags & 0x0040) == 0x0040);
        // Without a max count field the default is Character.MAX_VALUE, 65535.
        int maxCount = Character.MAX_VALUE;
        int ava = 0;
        List<byte[]> avaEntries = null;

        if(hasLong) {
            // The count byte is signed, so values from 0x80 up read no codes.
            numberCodes = buffer[offset++];
            longCodes = new ArrayList<>();
            for(int i = 0; i < numberCodes; i++) {
                longCode = MessageDecoder.readUint32(buffer, offset);
                offset += 4;
                longCodes.add(longCode);
            }
        }

        if(hasInt) {
            numberCodes = buffer[offset++];
            intCodes = new ArrayList<>();
            for(int i = 0; i < numberCodes; i++) {
                int code = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8);
                offset += 2;
                intCodes.add(code);
            }
        }

        if(hasTimestamp) {
            mderFloatLong = MessageDecoder.readUint32(buffer, offset);
            offset += 4;
            timestamp = mderFloatLong;
        }

        if(hasMc) {
            maxCount = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8);
            offset += 2;
        }

        if (hasAva) {
            ava = buffer[offset++] & 0xff;
            avaEntries = new ArrayList<>();
            for (int i = 0; i < ava; i++) {
                // Each header chunk is 6 bytes plus the 16-bit length at its bytes 4-5.
                int chunkSize = (buffer[offset + 4] & 0xff) + ((buffer[offset + 5] & 0xff) << 8) + 6;
                byte[] chunk = new byte[chunkSize];
                System.arraycopy(buffer, offset, chunk, 0, chunkSize);
                offset += chunkSize;

                avaEntries.add(chunk);
            }
            Log.d(logTag, "Number of header AVAs " + ava);
        }

        // A one-byte group id and a one-byte measurement count end the group header; the count
        // allows at most 255 measurements.
        int groupId = buffer[offset] & 0xff;
        int msmtCount = buffer[offset + 1] & 0xff;
        Log.d(logTag, "Number of measurements " + msmtCount);

        metrics = new ArrayList<>();
        TimeStruct creationTime = TimeStruct.now();
        offset += 2;

        for(int i = 0; i < msmtCount; i++) {
            // At least 5 bytes must remain; with a 20-byte buffer and offset 16, 16 + 4 >= 20
            // stops the loop.
            if (offset + 4 >= buffer.length) {
                Log.e(logTag, "There is an encoding error in the received measurement group at msmt " + i + ". Not enough bytes. Expected: " + buffer.length + " current: " + (offset + 4));
                break;
            }

            // Each measurement starts with a 32-bit value passed to MetricIntermediary.create
            // together with the shared creation time.
            long instant = MessageDecoder.readUint32(buffer, offset);
            offset += 4;

            try {
                if (timeAdjusted) {
                    creationTime.truncate(Calendar.MILLISECOND);
                }
                metric = MetricIntermediary.create(instant, creationTime);
            } catch (IllegalArgumentException iae) {
                // On a rejected value the 16-bit measurement length at the current offset plus its
                // own 2 bytes is skipped; a length of 10 moves the offset by 12.
                int skip = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8) + 2;
                offset += skip;
                Log.e(logTag, "Unable to create the MetricIntermediary. Message: " + iae.getMessage() + " Skippimg measurement by advancing " + skip + " bytes. Message length " + buffer.length);

                // Returning here sends nothing, including metrics already decoded for this group.
                if(offset >= buffer.length) {
                    return;
                } else {
                    continue; // next measurement
                }
            }

            // Measurement header: length (0-1), flags (2-3) and id (4-5), 6 bytes in all.
            int msmtLength = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8);
            int flags2 = (buffer[offset + 2] & 0xff) + ((buffer[offset + 3] & 0xff) << 8);
            int mid = (buffer[offset + 4] & 0xff) + ((buffer[offset + 5] & 0xff) << 8);
            offset += 6;
            metric.withIndex(mid);

            if (hasTime) {
                if (startTime != null) {
                    metric.withStartTime(startTime);
                } else if (hasRel) {
                    metric.withTimeOffset(relativeTime);
                }
            }

            if(hasMc) {
                synchronized (MetricIntermediary.lock) {
                    // Set under the library's shared lock; the mask keeps the value within 16
                    // bits.
                    metric.maxCount = maxCount & 0xFFFF;
                }
            }

            metric.timeAdjusted = timeAdjusted;
            boolean compound32 = ((flags2 & 0x0100) == 0x0100);

            // Header chunks are attached before the value is decoded, so every measurement in the
            // group carries them.
            if(ava > 0 && avaEntries != null) {
                Facets facets = new Facets();
                facets.chunks.addAll(avaEntries);
                metric.withFacets(facets);
            }

            // The low four bits select the value type; the single-measurement decoder masks only
            // three.
            int mtype = flags2 & 0xf;
            switch(mtype) {
                case 0:
                    offset = MessageDecoder.decodeNumeric(buffer, offset, metric, compound32);
                    break;

                case 1:
                    offset = MessageDecoder.decodeCompound(buffer, offset, metric, msmtLength, compound32);
                    break;

                case 2:
                    offset = MessageDecoder.decodeSingleEnum(buffer, offset, metric);
                    break;

                case 3:
                    offset = MessageDecoder.decodeEnum16(buffer, offset, metric);
                    break;

                case 4:
                    offset = MessageDecoder.decodeEnum32(buffer, offset, metric);
                    break;

                case 5:
                    offset = MessageDecoder.decodeRtsa(buffer, offset, metric);
                    break;

                case 8:
                    // compound entries carrying their own code and unit
                    int floatType = compound32 ? 3 : 2;
                    int entryCount = buffer[offset] & 0xff;
                    offset++;
                    // Per entry: a 4-byte code, a 2- or 4-byte value and a 2-byte unit; a 3-entry
                    // 32-bit group needs 3 * 8 + 5 = 29 bytes. A shortfall is only logged.
                    int needed = (compound32 ? 8 : 10) * entryCount + 5;
                    if (needed > msmtLength) {
                        Log.e(MessageDecoder.TAG, "Incorrect message formatting; measurement length to small. Measurement length is " + msmtLength + " needed is " + needed);
                    }
                    for (int j = 0; j < entryCount; j++) {
                        long code = MessageDecoder.readUint32(buffer, offset);
                        offset += 4;
                        long entryValue;
                        if (compound32) {
                            entryValue = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8);
                            offset += 2;
                        } else {
                            entryValue = MessageDecoder.readUint32(buffer, offset);
                            offset += 4;
                        }
                        // The 16-bit unit is added to a fixed constant before being stored with
                        // the entry.
                        long unit = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8) + 262144;
                        offset += 2;
                        try {
                            MderFloat entryFloat = new MderFloat(entryValue, floatType);
                            // A rejected entry is logged and skipped; the remaining entries are
                            // still read.
                            metric.addCompoundEntry(new CompoundEntry(entryFloat, code, unit));
                        } catch (IllegalArgumentException iae) {
                            Log.e(MessageDecoder.TAG, "Bad data. Message: " + iae.getMessage());
                        }
                    }
                    break;

                default:
                    Log.i(logTag, "Unknown measurement value type, skipping");
                    // Unknown types move past msmtLength - 4 bytes and are not added to the list.
                    offset = offset + msmtLength - 4;
                    continue;
            }

            // Codes from the group header are added to each metric before its own 0x0010 codes.
            if(hasLong && (longCodes != null)) {
                for(int j = 0; j < longCodes.size(); j++) {
                    metric.addLongCode(longCodes.get(j));
                }
            }

            // Per-measurement long codes: a signed count byte, then 32-bit codes.
            if ((flags2 & 0x0010) == 0x0010) {
                numberCodes = buffer[offset++];
                for (int j = 0; j < numberCodes; j++) {
                    longCode = MessageDecoder.readUint32(buffer, offset);
                    offset += 4;
                    metric.addLongCode(longCode);
                }
            }

            if(hasInt && (intCodes != null)) {
                for(int j = 0; j < intCodes.size(); j++) {
                    metric.addIntCode(intCodes.get(j));
                }
            }
            // Per-measurement int codes: a signed count byte, then 16-bit codes.
            if ((flags2 & 0x0020) == 0x0020) {
                numberCodes = buffer[offset++];
                for (int j = 0; j < numberCodes; j++) {
                    int code = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8);
                    offset += 2;
                    metric.addIntCode(code);
                }
            }
            // The header timestamp is applied first, then a measurement's own 0x0040 value is
            // applied after it.
            if(hasTimestamp) {
                metric.withMderFloat(new MderFloat(timestamp, 2));
            }
            if ((flags2 & 0x0040) == 0x0040) {
                mderFloatLong = MessageDecoder.readUint32(buffer, offset);
                offset += 4;
                metric.withMderFloat(new MderFloat(mderFloatLong, 2));
            }

            // With header chunks present the facets are replaced by a new set holding them, after
            // which 0x0080 chunks are appended.
            if(hasAva) {
                metric.withFacets(new Facets());
                metric.facets.chunks.addAll(avaEntries);
                Log.d(logTag, "Number of header AVAs added: " + avaEntries.size());
            }

            if ((flags2 & 0x0080) == 0x0080) {
                // The signed count byte means values from 0x80 up read no chunks; each chunk is 6
                // bytes plus its stated payload.
                int attributeCount = buffer[offset++];

                if (!metric.hasFacets) {
                    metric.withFacets(new Facets());
                }

                for(int j = 0; j < attributeCount; j++) {
                    int chunkSize = (buffer[offset + 4] & 0xff) + ((buffer[offset + 5] & 0xff) << 8) + 6;
                    byte[] data = new byte[chunkSize];
                    System.arraycopy(buffer, offset, data, 0, chunkSize);
                    offset += chunkSize;
                    metric.facets.chunks.add(data);
                }

                Log.d(logTag, "Number of msmt AVAs " + attributeCount);
            }

            metrics.add(metric);
        }

        // In streaming mode the full group is stored under its id, replacing any earlier group
        // with the same id, so compact records can be rebuilt from it.
        if(1 == streamMode) {	// Streaming mode, need to save the measurement group for later use
            Log.i(logTag, "Saving the measurements for group id " + groupId + " to populate the static fields of future measurements");
            this.staticGroups.put(groupId, metrics);
        }

        Log.i(logTag, "Sending metrics with size " + metrics.size());
        // Every decoded metric of the group is sent in one list tagged with the device address
        // from mds.
        CallbackDispatcher.sendMetrics(metrics, mds.bluetoothAddress);
    }
}
