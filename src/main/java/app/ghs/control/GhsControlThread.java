/*
 * Runs the setup and command sequence for one health sensor connection on its own thread. It
 * requests a larger MTU, discovers services if needed, waits for encryption when the device is
 * bonded, and enables indications or notifications on the GHS characteristics. It then writes
 * control point commands one at a time: pairable query, current time (set if needed), system info,
 * config info, record count, stored records, delete and start unsolicited. Each write blocks on
 * session.eventQueue until an event arrives, and the PhdGattHandler fields read between writes
 * decide what is sent next. An MdsIntermediary is built from the collected device data and handed
 * to CallbackDispatcher, and any failure ends in disconnect.
 */
package app.ghs.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.RemoteException;
import android.util.Log;

import app.bluetooth.BluetoothUtils;
import app.bluetooth.DeviceState;
import app.bluetooth.MessageLevel;
import app.bluetooth.TimeSyncConfig;
import app.ids.AttributeCodes;
import app.ids.SessionState;
import app.text.StringUtils;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.PhdInformation;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Thread subclass holding one gatt and one session. run is the entry point; the final helpers
 * return booleans and check session.connected, so they refuse work once the link is down.
 */
public class GhsControlThread extends Thread {
    public static final String TAG = GhsControlThread.class.getName();

    /**
     * Every GATT request goes through gatt. session supplies the connected flag, the event queue,
     * lastOpcode, groupCount, pairingRequested and the state that this thread reads and updates.
     */
    public final BluetoothGatt gatt;
    public final PhdGattHandler session;

    /**
     * gatt must be non-null or an IllegalArgumentException is thrown. session is stored as given
     * and is used by run and by every helper method.
     */
    public GhsControlThread(BluetoothGatt gatt, PhdGattHandler session) {
        if (gatt == null) {
            throw new IllegalArgumentException("One or more of the parameters were null");
        }
        this.gatt = gatt;
        this.session = session;
    }

    @Override
    public void run() {
        // 512 bytes is requested; the size actually granted is not read back here, and a refused
        // request falls back to the default MTU.
        int mtuSize = 512;
        Log.i(TAG, "Requesting mtu size of " + mtuSize + " bytes.");
        // The gate is put on the session before requestMtu is called, so a completion that arrives
        // quickly still finds a gate to count down.
        session.mtuLatch = new CountDownGate(1);
        boolean success = gatt.requestMtu(mtuSize);
        if (!success) {
            Log.w(TAG, "Requesting mtu size failed. Continuing with default Mtu size.");
        } else {
            try {
                // Waits at most 6 seconds. The boolean result of await is ignored, so a timeout
                // and a completed MTU exchange both continue the same way.
                session.mtuLatch.await(6, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Log.w(TAG, StringUtils.newBuilder("Countdown latch requesting mtu size was interrupted. Message: ").append(ie.getMessage()).toString());
                ie.printStackTrace();
            }
        }
        // Only the discovery branch below can clear success; the MTU result does not affect it.
        success = true;
        if (gatt.getServices().isEmpty()) {
            Log.d(TAG, "Service discovery needed");
            // Discovery is started only on a live link, and its completion is awaited as an event
            // from the shared queue.
            if (session.connected) {
                if (!gatt.discoverServices()) {
                    Log.e(TAG, "Android method to discover services failed. Disconnecting");
                    success = false;
                } else {
                    try {
                        // Waits up to 10 seconds. A null result means the poll timed out, which is
                        // logged as "unknown"; any other event than SERVICE_DISCOVERY_DONE also
                        // counts as failure.
                        GattUuids.BleEvent reason = session.eventQueue.poll(10, TimeUnit.SECONDS);
                        if (reason != GattUuids.BleEvent.SERVICE_DISCOVERY_DONE) {
                            Log.e(TAG, new StringBuilder().append("Service discovery failed for reason ").append(reason != null ? reason.name() : "unknown").toString());
                            success = false;
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        success = false;
                    }
                }
            } else {
                Log.i(TAG, "Services already discovered; no need to redo");
            }
        } else {
            Log.i(TAG, "Services already discovered; no need to redo");
        }

        // A failure is acted on here only while still connected. Otherwise execution goes on, and
        // the empty service check below stops the run.
        if (!success && session.connected) {
            disconnect();
            return;
        }

        // Dumps every service, characteristic and descriptor UUID to the log for diagnosis;
        // nothing is changed here.
        for (BluetoothGattService service : gatt.getServices()) {
            Log.i(TAG, StringUtils.newBuilder("Service UUIDs ").append(service.getUuid().toString()).toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.i(TAG, StringUtils.newBuilder("    Characteristic UUIDs ").append(characteristic.getUuid().toString()).toString());
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.i(TAG, StringUtils.newBuilder("      Descriptor UUIDs ").append(descriptor.getUuid().toString()).toString());
                }
            }
        }

        // Reached with no services either because discovery yielded none or because the link was
        // already down, and in both cases there is nothing to configure.
        if (gatt.getServices().isEmpty()) {
            CallbackDispatcher.sendLog(MessageLevel.ERROR, "No services!! Cannot continue");
            disconnect();
            return;
        }

        // For a bonded device the GHS characteristics are configured only after the link is
        // encrypted. waitForEncryption has already disconnected when it returns false on a live
        // link, so this simply returns.
        if (session.state.phdInformation.bonded) {
            if (!waitForEncryption()) {
                return;
            }
        }

        success = true;
        // Without the GHS service success stays false, and the shared end of run disconnects.
        BluetoothGattService service = gatt.getService(GattUuids.ghsService);
        if (service != null) {
            BluetoothGattCharacteristic ghsControlPointCharacteristic = service.getCharacteristic(GattUuids.ghsControlPoint);
            // The control point must accept indications; a null characteristic also fails here,
            // because enableNotifications returns false for null.
            if (!enableNotifications(ghsControlPointCharacteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                Log.e(TAG, "Trying to enable the GHS Control Point descriptor failed. Disconnecting.");
                success = false;
            } else {
                BluetoothGattCharacteristic responseCharacteristic = service.getCharacteristic(GattUuids.ghsHeaderResponse);
                // The header response characteristic is optional: when absent it is skipped, and
                // only a failed enable on a present one stops the setup.
                if (responseCharacteristic != null && !enableNotifications(responseCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    Log.e(TAG, "Trying to enable the GHS Header Notification Response descriptor failed. Disconnecting.");
                    success = false;
                } else {
                    BluetoothGattCharacteristic msmtResponseCharacteristic = service.getCharacteristic(GattUuids.ghsMsmtResponse);
                    // The measurement response characteristic is optional in the same way, so a
                    // null characteristic passes straight into the command sequence.
                    if (msmtResponseCharacteristic == null || enableNotifications(msmtResponseCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        // Labelled block: every "break commands" jumps past the remaining commands
                        // to the common success check at the end of run, with success false.
                        commands:
                        {
                            // The pairable query is sent only when pairable is PAIRABLE. The reply
                            // handler sets pairingRequested when the device asks to be paired.
                            if (session.state.phdInformation.pairable == PhdInformation.Pairable.PAIRABLE) {
                                // Cleared before the query so a value left from an earlier
                                // exchange cannot trigger pairing. It is read only after
                                // writeCommand has taken the command's completion event from the
                                // queue.
                                session.pairingRequested = false;
                                success = writeCommand(ghsControlPointCharacteristic, CommandCodes.pairableQuery, 6, "Writing command to see if the GHS device is pairable");
                                if (!success) {
                                    break commands;
                                }
                                if (session.pairingRequested) {
                                    if (session.state.phdInformation.bonded) {
                                        // An already bonded device is moved to PAIRABLE_EXPLICIT, so the
                                        // later "PAIRABLE_EXPLICIT && !bonded" block applies if
                                        // bonding is lost below.
                                        session.state.phdInformation.pairable = PhdInformation.Pairable.PAIRABLE_EXPLICIT;
                                    }
                                    Log.i(TAG, "Pair the GHS device.");
                                    PhdInformation phdInformation = session.state.phdInformation;
                                    boolean isBonded = false;
                                    // getDevice may return null, in which case isBonded stays
                                    // false and bonded is cleared below.
                                    BluetoothDevice bluetoothDevice = gatt.getDevice();
                                    if (bluetoothDevice != null) {
                                        // Bonding is started only from BOND_NONE. A device already
                                        // in BOND_BONDING skips the wait loop and is judged by a
                                        // single check after it.
                                        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                                            bluetoothDevice.createBond();
                                            int delay = 200;
                                            // With a 200 ms step this gives 6 * 1000 / 200 = 30
                                            // polls, roughly 6 seconds, before giving up on
                                            // BOND_BONDED.
                                            int attempts = 6 * 1000 / delay;
                                            while (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED && attempts > 0) {
                                                try {
                                                    // The latch is never counted down, so await always
                                                    // runs the full 200 ms and acts as an interruptible
                                                    // sleep. An interrupt ends the polling early.
                                                    CountDownLatch countDownLatch = new CountDownLatch(1);
                                                    countDownLatch.await(delay, TimeUnit.MILLISECONDS);
                                                    attempts--;
                                                } catch (InterruptedException ie) {
                                                    ie.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }
                                        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                                            isBonded = true;
                                        }
                                    }
                                    // bonded is overwritten with the outcome, so a failed pairing
                                    // clears a previously true bonded flag.
                                    phdInformation.bonded = isBonded;

                                    Log.i(TAG, StringUtils.newBuilder("Pairing ").append(session.state.phdInformation.bonded ? "succeeded" : "failed").toString());
                                }
                            }

                            if (session.state.phdInformation.pairable == PhdInformation.Pairable.PAIRABLE_EXPLICIT && !session.state.phdInformation.bonded) {
                                Log.i(TAG, "Try to pair the GHS device.");
                                session.state.phdInformation.pairable = PhdInformation.Pairable.PAIRABLE_EXPLICIT;
                                Log.i(TAG, StringUtils.newBuilder("Pairing ").append(session.state.phdInformation.bonded ? "succeeded" : "failed").toString());
                            }

                            // Sent on every run and required to succeed. The capability and time
                            // checks that follow read session.state only after this command's
                            // completion event.
                            success = writeCommand(ghsControlPointCharacteristic, CommandCodes.getCurrentTime, 6, "Writing command to get the current time and properties");
                            if (!success) {
                                break commands;
                            }
                            // The time is only written when the device reports SET_TIME together
                            // with at least one clock type, ABS_CLOCK or BO_CLOCK.
                            if (this.session.state.capabilities.contains(TimeSyncConfig.TimeCapability.SET_TIME) && (this.session.state.capabilities.contains(TimeSyncConfig.TimeCapability.ABS_CLOCK) || this.session.state.capabilities.contains(TimeSyncConfig.TimeCapability.BO_CLOCK))) {
                                Log.i(TAG, "Time is settable.");
                                // A difference of more than 10 seconds either way triggers a set.
                                // For example, 12000 or -12000 ms sets the time, while 9000 ms
                                // leaves it alone.
                                long diffMilli = this.session.state.startTime.getEpochMillis() - this.session.state.endTime.getEpochMillis();
                                if (diffMilli > 10000 || diffMilli < -10000) {
                                    Log.i(TAG, "Setting time; difference is " + diffMilli + " milliseconds");
                                    // Command layout: two opcode bytes, six time bytes at 2..7,
                                    // then bytes 8 to 11 as filled below, for 12 bytes in all.
                                    byte[] command = new byte[12];
                                    command[0] = CommandCodes.setCurrentTime[0];
                                    command[1] = CommandCodes.setCurrentTime[1];

                                    TimeStruct now = TimeStruct.now();
                                    // startTime is replaced by the time being written, so the MDS
                                    // built later uses the value sent to the device.
                                    this.session.state.startTime = now;
                                    // 48-bit little-endian time value
                                    long milliseconds = now.getEpochMillis() - 946702800000L;
                                    // Low byte first: for example milliseconds 0x0102 gives
                                    // command[2] = 0x02, command[3] = 0x01 and zeros in 4..7. Bits
                                    // above 48 are dropped.
                                    for (int i = 0; i < 6; i += 1) {
                                        command[2 + i] = (byte) (milliseconds & 0xFF);
                                        milliseconds >>= 8;
                                    }
                                    command[8] = 1;
                                    // The offset is sent in 15 minute units as one byte. For
                                    // example +60 minutes gives 4, and -60 minutes gives -4,
                                    // stored as 0xFC.
                                    command[9] = (byte) ((now.getOffsetMinutes() / 15) & 0xFF);
                                    command[10] = 0x0D;
                                    command[11] = 0x1F;

                                    success = writeCommand(ghsControlPointCharacteristic, command, 6, "Writing command to set the current time");
                                    if (!success) {
                                        // A failed set is not fatal. success is reassigned by a
                                        // later write, at the latest by getConfigInfo, so this
                                        // failure alone does not cause a disconnect.
                                        Log.e(TAG, "Unable to set the current time. Moving forward without setting the time");
                                    } else {
                                        // Reads the time back after a successful set so
                                        // session.state reflects the device after the change. A
                                        // failure here does end the sequence.
                                        success = writeCommand(ghsControlPointCharacteristic, CommandCodes.getCurrentTime, 6, "Writing command to get the current time and properties once again");
                                        if (!success) {
                                            break commands;
                                        }
                                    }
                                }
                            }

                            // System info is fetched only while the software revision is still
                            // empty, so a session that already has it skips this command.
                            if (this.session.state.phdInformation.softwareRevision.isEmpty()) {
                                success = writeCommand(ghsControlPointCharacteristic, CommandCodes.getSystemInfo, 6, "Writing command to Get System Info");
                                if (!success) {
                                    break commands;
                                }
                            }

                            // Config info is always fetched and must succeed before the MDS is
                            // built from the session state.
                            success = writeCommand(ghsControlPointCharacteristic, CommandCodes.getConfigInfo, 6, "Writing command to get config info");
                            if (!success) {
                                break commands;
                            }

                            // The MDS is built once per session. disconnect clears session.mds, so
                            // a later connection builds a fresh one.
                            if (session.mds == null) {
                                Log.i(PhdGattHandler.logTag, "Creating MdsIntermediary");
                                if (session.mds == null) {
                                    try {
                                        // Without a start time from the device, the current time
                                        // becomes the MDS start time and is also kept in
                                        // session.state.
                                        if (session.state.startTime == null) {
                                            session.state.startTime = TimeStruct.now();
                                        }
                                        session.mds = new MdsIntermediary(session.state.startTime, new SessionState(0L));
                                        Iterator<TimeSyncConfig.TimeCapability> iterator = session.state.capabilities.iterator();
                                        // Bits are OR-ed, so duplicates are harmless. For example
                                        // ABS_CLOCK plus SET_TIME gives 0x8000 | 0x4000 = 0xC000
                                        // (49152).
                                        int timeCapabilities = 0;
                                        while (iterator.hasNext()) {
                                            // Each clock capability sets its bit of the MDS time capabilities
                                            switch (iterator.next()) {
                                                case ABS_CLOCK:
                                                    timeCapabilities |= 0x8000;
                                                    break;
                                                case BO_CLOCK:
                                                    timeCapabilities |= 0x100;
                                                    break;
                                                case RELATIVE_TIME_CLOCK:
                                                    timeCapabilities |= 0x1000;
                                                    break;
                                                case SET_TIME:
                                                    timeCapabilities |= 0x4000;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Checked inside the loop, so the flag and value are
                                            // refreshed after each capability. A set with no
                                            // recognised capability leaves hasTimeCapabilities
                                            // untouched. The OR of the four bits above can never
                                            // exceed 0xFFFF, so the range check cannot trigger.
                                            if (timeCapabilities > 0) {
                                                if (timeCapabilities < 0 || timeCapabilities > 65535) {
                                                    throw new IllegalArgumentException("The time capabilities must be a BITs-16 integer ranging from 0 to 0xFFFF");
                                                }
                                                session.mds.hasTimeCapabilities = true;
                                                session.mds.timeCapabilities = timeCapabilities;
                                            }
                                        }
                                        TimeSyncConfig config = session.state;
                                        TimeStruct deviceTime = config.endTime;
                                        // A device end time takes priority over relative time.
                                        // Relative time is used only when there is no end time and
                                        // relativeTimeSupported is set; otherwise neither is
                                        // filled.
                                        if (deviceTime != null) {
                                            MdsIntermediary mds = session.mds;
                                            mds.endTime = deviceTime;
                                            // Exactly one of the three time-in-use flags is set:
                                            // base-offset when the device time carries an offset,
                                            // absolute otherwise. Relative is always false in this
                                            // branch.
                                            if (deviceTime.hasOffset) {
                                                mds.baseOffsetTimeInUse = true;
                                                mds.relativeTimeInUse = false;
                                                mds.absoluteTimeInUse = false;
                                            } else {
                                                mds.baseOffsetTimeInUse = false;
                                                mds.relativeTimeInUse = false;
                                                mds.absoluteTimeInUse = true;
                                            }
                                            long resolution = session.state.timeResolution;
                                            // A zero or negative resolution throws, and the catch
                                            // below abandons the rest of the MDS setup.
                                            if (resolution <= 0L) {
                                                throw new IllegalArgumentException("Value must be greater than 0");
                                            }
                                            mds.hasAbsoluteTimeResolution = true;
                                            mds.absoluteTimeResolution = resolution;
                                        } else if (config.relativeTimeSupported) {
                                            MdsIntermediary mds = session.mds;
                                            mds.hasRelativeTime = true;
                                            mds.relativeTime = config.relativeTime;
                                            long resolution = config.timeResolution;
                                            if (resolution <= 0L) {
                                                throw new IllegalArgumentException("Value must be greater than 0");
                                            }
                                            mds.hasRelativeTimeResolution = true;
                                            mds.relativeTimeResolution = resolution;
                                        }
                                        PhdInformation phdInformation = session.state.phdInformation;
                                        for (SpecializationStruct specialization : phdInformation.specializations) {
                                            long code = specialization.code;
                                            // Names are only used for the log line. A code missing
                                            // from AttributeCodes.names gets a generated name.
                                            String name = AttributeCodes.names.get(code);
                                            if (name == null) {
                                                // Only the low 16 bits are tested. For example
                                                // 0x0004F001 has low part 0xF001 = 61441 and is
                                                // labelled private, while 0x00040010 is labelled an
                                                // unknown code.
                                                if ((code & 0xFFFFL) >= 61440L) {
                                                    name = "Unknown Private Attribute " + code;
                                                } else {
                                                    name = "unknown code " + code;
                                                }
                                            }
                                            Log.i(PhdGattHandler.logTag, "MDS Specialization " + name);
                                            // A specialization already in the MDS list throws,
                                            // stopping the MDS setup at that point.
                                            if (session.mds.specializations.contains(specialization)) {
                                                throw new IllegalArgumentException("Value must not be null");
                                            }
                                            session.mds.specializations.add(specialization);
                                        }
                                        // With no system id reported, one is derived from the
                                        // Bluetooth address and stored back into phdInformation
                                        // before it is copied to the MDS.
                                        if (phdInformation.systemId.isEmpty()) {
                                            phdInformation.setSystemId(BluetoothUtils.expandBluetoothAddress(phdInformation.address));
                                        }
                                        session.mds.setSystemId(phdInformation.systemId);
                                        // Each descriptive field is copied only when non-empty, so
                                        // fields the device did not report keep their
                                        // MdsIntermediary defaults.
                                        if (!phdInformation.manufacturerName.isEmpty()) {
                                            String manufacturer = phdInformation.manufacturerName;
                                            if (manufacturer == null || manufacturer.isEmpty()) {
                                                throw new IllegalArgumentException("Value must not be null or empty");
                                            }
                                            session.mds.manufacturer = manufacturer;
                                        }
                                        if (!phdInformation.modelNumber.isEmpty()) {
                                            String modelNumber = phdInformation.modelNumber;
                                            if (modelNumber == null || modelNumber.isEmpty()) {
                                                throw new IllegalArgumentException("Value must not be null or empty");
                                            }
                                            session.mds.model = modelNumber;
                                        }
                                        if (!phdInformation.softwareRevision.isEmpty()) {
                                            String softwareRevision = phdInformation.softwareRevision;
                                            if (softwareRevision == null || softwareRevision.isEmpty()) {
                                                throw new IllegalArgumentException("Value must not be null or empty");
                                            }
                                            session.mds.softwareVersion = softwareRevision;
                                        }
                                        if (!phdInformation.serialNumber.isEmpty()) {
                                            String serialNumber = phdInformation.serialNumber;
                                            if (serialNumber == null || serialNumber.isEmpty()) {
                                                throw new IllegalArgumentException("Value must not be null or empty");
                                            }
                                            session.mds.serialNumber = serialNumber;
                                        }
                                        if (!phdInformation.firmwareRevision.isEmpty()) {
                                            String firmwareRevision = phdInformation.firmwareRevision;
                                            if (firmwareRevision == null || firmwareRevision.isEmpty()) {
                                                throw new IllegalArgumentException("Value must not be null or empty");
                                            }
                                            session.mds.firmware = firmwareRevision;
                                        }
                                        if (!phdInformation.hardwareRevision.isEmpty()) {
                                            String hardwareRevision = phdInformation.hardwareRevision;
                                            if (hardwareRevision == null || hardwareRevision.isEmpty()) {
                                                throw new IllegalArgumentException("Value must not be null or empty");
                                            }
                                            session.mds.hardwareVersion = hardwareRevision;
                                        }
                                        // The address is passed through setBluetoothAddress.
                                        // disconnect later reads mds.bluetoothAddress to report
                                        // which device went away.
                                        if (!phdInformation.address.isEmpty()) {
                                            session.mds.setBluetoothAddress(phdInformation.address);
                                        }
                                        if (!phdInformation.name.isEmpty()) {
                                            String friendlyName = phdInformation.name;
                                            if (friendlyName == null || friendlyName.isEmpty()) {
                                                throw new IllegalArgumentException("Value must not be null");
                                            }
                                            session.mds.name = friendlyName;
                                        }
                                        long nomenclatureCode = session.state.nomenclatureCode;
                                        // Accepted range is 65536 to 4294967295, a value with a
                                        // non-zero upper 16 bits that fits in 32 bits. For example
                                        // 0x00010000 passes, while 0x1234 throws.
                                        if (nomenclatureCode < 65536L || nomenclatureCode > 4294967295L) {
                                            throw new IllegalArgumentException("The value is not a possible 32-bit nomenclature code");
                                        }
                                        session.mds.flags = nomenclatureCode;
                                        // The MDS is marked synced only for a time-synchronized
                                        // device that is not using relative time.
                                        if (config.timeSynchronized && !config.relativeTimeSupported) {
                                            session.mds.synced = true;
                                        }
                                        MdsIntermediary mds = session.mds;
                                        // Without a registered callback the MDS is not delivered,
                                        // but MDS_DONE is still reported below. A RemoteException
                                        // from the callback is printed and does not stop the
                                        // sequence.
                                        if (CallbackDispatcher.intermediaryCallback != null) {
                                            Log.i(CallbackDispatcher.TAG, "Mds Intermediary being sent");
                                            try {
                                                // The intermediary callback is shared, so sends are
                                                // serialised on CallbackDispatcher.lock.
                                                synchronized (CallbackDispatcher.lock) {
                                                    CallbackDispatcher.intermediaryCallback.onMdsReceived(mds);
                                                }
                                            } catch (RemoteException re) {
                                                re.printStackTrace();
                                            }
                                        }
                                        // MDS_DONE is sent only when every step above completed
                                        // without an IllegalArgumentException.
                                        CallbackDispatcher.sendStatusEvent(DeviceState.MDS_DONE, session.state.phdInformation, "");
                                    } catch (IllegalArgumentException iae) {
                                        Log.e(PhdGattHandler.logTag, StringUtils.newBuilder("Could not create the MdsIntermediary! Message: ").append(iae.getMessage()).toString());
                                    }
                                }
                            }

                            // Reset before the count query, so if the reply never sets groupCount
                            // it stays 0 and no stored records are requested or deleted.
                            session.groupCount = 0;
                            success = writeCommand(ghsControlPointCharacteristic, CommandCodes.getRecordCount, 6, "Writing command to get number of stored records");
                            if (!success) {
                                break commands;
                            }
                            // Stored records are requested only when the count reply reported at
                            // least one group.
                            if (session.groupCount > 0) {
                                success = writeCommand(ghsControlPointCharacteristic, CommandCodes.getStoredRecords, 6, "Writing command to get the stored records");
                                if (!success) {
                                    break commands;
                                }
                            }

                            Log.d(TAG, StringUtils.newBuilder("Number of stored measurements: ").append(session.groupCount).toString());
                            // Stored records are deleted only after they were fetched, and only
                            // while GattUuids.deleteStoredRecords is set.
                            if (session.groupCount > 0 && GattUuids.deleteStoredRecords) {
                                success = writeCommand(ghsControlPointCharacteristic, CommandCodes.deleteStoredRecords, 6, "Writing command to delete the stored measurements");
                                if (!success) {
                                    break commands;
                                }
                            }

                            // Uses a 60 second wait, longer than the 6 seconds of the other
                            // commands. Its result is the final success that decides between
                            // disconnect and normal completion.
                            success = writeCommand(ghsControlPointCharacteristic, CommandCodes.startUnsolicited, 60, "Writing command to start the sending of unsolicited measurements");
                        }
                    } else {
                        Log.e(TAG, "Trying to enable the GHS Msmt Notification Response descriptor failed. Disconnecting.");
                        success = false;
                    }
                }
            }
        } else {
            success = false;
        }

        // Reached after the labelled block or an earlier setup failure. Any false success
        // disconnects, which also reports DISCONNECTED to the dispatcher.
        if (!success) {
            disconnect();
            Log.e(TAG, "The GHS control thread has completed with errors.");
        } else {
            Log.i(TAG, "The GHS control thread has completed.");
        }
    }

    /**
     * Enables local notification routing and writes descriptorValue to the client configuration
     * descriptor, then waits up to 10 seconds for WRITE_DESCRIPTOR_DONE. It returns true only when
     * that event arrives. A null characteristic, a dropped link or a refused
     * setCharacteristicNotification return false without an error log.
     */
    public final boolean enableNotifications(BluetoothGattCharacteristic characteristic, byte[] descriptorValue) {
        if (characteristic == null) {
            return false;
        }
        boolean success = false;
        String failure = null;
        if (session.connected) {
            // The descriptor is looked up before notifications are enabled and is used without a
            // null check.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.clientConfigDescriptor);
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                String taskDesc = StringUtils.newBuilder("Writing descriptor for ").append(GattUuids.describeUuid(characteristic.getUuid())).toString();
                descriptor.setValue(descriptorValue);
                // writeDescriptor only starts the request; the result arrives as an event on
                // session.eventQueue, which is why the queue is polled next.
                boolean callStart = gatt.writeDescriptor(descriptor);
                if (callStart) {
                    Log.i(TAG, taskDesc + " method was successful. Waiting for callback");
                    try {
                        // A null poll result is a timeout. Any other event, including one meant
                        // for another request, is reported as a failure using the event's name.
                        GattUuids.BleEvent reason = session.eventQueue.poll(10, TimeUnit.SECONDS);
                        if (reason != GattUuids.BleEvent.WRITE_DESCRIPTOR_DONE) {
                            if (reason == null) {
                                failure = taskDesc + " timed out";
                            } else {
                                failure = taskDesc + " failed with reason " + reason.toString();
                            }
                        } else {
                            success = true;
                        }
                    } catch (
                            InterruptedException ie) {
                        ie.printStackTrace();
                        // An empty message still marks a failure, so the interrupt is logged and
                        // sent as an error line with no text.
                        failure = "";
                    }
                } else {
                    failure = StringUtils.concat(taskDesc, " method failed");
                }
            }
        }
        // Every failure recorded above is written to the log and also sent to the dispatcher as an
        // ERROR message.
        if (failure != null) {
            Log.e(TAG, failure);
            CallbackDispatcher.sendLog(MessageLevel.ERROR, failure);
        }
        return success;
    }

    /**
     * Writes commandCode to characteristic and blocks until a command-ending event arrives or
     * seconds elapse with no event. It returns true only on COMMAND_DONE. commandCode must be at
     * least two bytes, since its first two bytes form the opcode that is checked.
     */
    public final boolean writeCommand(BluetoothGattCharacteristic characteristic, byte[] commandCode, int seconds, String desc) {
        if (!session.connected) {
            return false;
        }

        Log.i(TAG, desc + ": " + BluetoothUtils.toHexString(commandCode, " "));
        // The value is set once. Both the first write and the retry send the same bytes.
        characteristic.setValue(commandCode);
        boolean ok;
        try {
            ok = gatt.writeCharacteristic(characteristic);
            if (!ok) {
                // A refused write gets one retry after 500 ms, and a second refusal returns false
                // without waiting for any event.
                Log.e(TAG, "Invoking the write characteristic method failed. Trying again after delay");
                CountDownLatch countDownLatch = new CountDownLatch(1);
                countDownLatch.await(500, TimeUnit.MILLISECONDS);
                ok = gatt.writeCharacteristic(characteristic);
                if (!ok) {
                    Log.e(TAG, "Invoking the write characteristic still failed. Giving up.");
                    return false;
                }
            }

            // The loop repeats only for intermediate events. Each repeat restarts the full
            // timeout, so a stream of partial records can extend the total wait well past seconds.
            while (true) {
                GattUuids.BleEvent reason = session.eventQueue.poll(seconds, TimeUnit.SECONDS);
                // Little-endian opcode from the first two bytes. For example {0x01, 0x02} gives
                // 0x01 + 0x0200 = 0x0201 (513). Masking with 0xFF00 removes sign extension from a
                // negative second byte.
                int opcode = ((commandCode[0] & 0x00FF) + ((commandCode[1] << 8) & 0xFF00));
                // A mismatch with session.lastOpcode is only logged. The event that arrived still
                // decides the result below.
                if (session.lastOpcode != opcode) {
                    Log.e(TAG, "Received command " + session.lastOpcode + " not the expected command " + opcode);
                }
                if (reason == null) {
                    Log.e(TAG, "Waiting for to command " + BluetoothUtils.toHexString(commandCode, "") + " to finish timed out.");
                    ok = false;
                    break;
                } else {
                    switch (reason) {
                        case COMMAND_DONE:
                            Log.i(TAG, "The command " + BluetoothUtils.toHexString(commandCode, "") + " has completed.");
                            ok = true;
                            break;
                        case COMMAND_RECORD_DONE:
                            Log.i(TAG, "Record record completed.");
                            // Intermediate events continue the while loop and poll again for the
                            // final COMMAND_DONE of this command.
                            continue;
                        case PARTIAL_UPDATE:
                            Log.i(TAG, "Partial record received.");
                            continue;
                        case SENSOR_DISCONNECTED:
                        case SHUTDOWN:
                            Log.i(TAG, "Sensor disconnected and or system is being shut down.");
                            ok = false;
                            break;
                        default:
                            Log.e(TAG, "Waiting for command " + BluetoothUtils.toHexString(commandCode, "") + " gave reason " + reason.name());
                            ok = false;
                            break;
                    }
                }
                // Reached after any terminal switch case. The switch breaks leave only the switch,
                // so this break ends the wait.
                break;
            }
        } catch (
                InterruptedException ie) {
            ie.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Polls the device's isEncrypted method, looked up by reflection, up to 9 times, doubling the
     * delay before each sleep. It returns true as soon as encryption is reported. It returns false
     * on timeout, on interrupt or on a reflection failure, and disconnects in those cases while
     * still connected.
     */
    public final boolean waitForEncryption() {
        int i = 9;
        try {
            Log.i(TAG, "Using reflection to check if encryption has been established.");
            // isEncrypted is looked up by reflection at runtime. If it is missing or the call
            // fails, the catch below disconnects and returns false.
            Method m = gatt.getDevice().getClass().getMethod("isEncrypted", null);
            // delay doubles before each sleep: 22, 44, 88, up to 5632 ms on the ninth pass, a
            // total wait of 22 * 511 = 11242 ms.
            int delay = 11;
            // The loop also stops once the link drops. In that case false is returned without a
            // disconnect call, since the check below fails.
            while (i > 0 && session.connected) {
                if ((Boolean) m.invoke(gatt.getDevice(), null)) {
                    Log.i(TAG, "Encryption has been established.");
                    return true;
                }
                Log.i(TAG, "Workaround sleep for Encryption on version 5.");
                delay += delay;
                Thread.sleep(delay);
                --i;
            }
            // The logged delay is the last single sleep, 5632 ms after a full run, not the total
            // waited.
            if (session.connected) {
                Log.d(TAG, "Encryption has failed after waiting " + delay + " milliseconds. One may need to repair");
                disconnect();
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            disconnect();
        } catch (Exception ex) {
            Log.e(TAG, StringUtils.newBuilder("Checking encryption by reflection threw an exception. Message: ").append(ex.getMessage()).toString());
            disconnect();
            return false;
        }
        return false;
    }

    /**
     * Closes the GATT link and reports DISCONNECTED. It also clears session.mds, so the next run
     * of the sequence builds a new MDS.
     */
    public final void disconnect() {
        gatt.disconnect();
        MdsIntermediary mds = session.mds;
        // The disconnect notification is sent only when an MDS was built, because it needs the MDS
        // Bluetooth address. The status event below is sent in every case.
        if (mds != null) {
            CallbackDispatcher.notifyDisconnect(mds.bluetoothAddress);
            session.mds = null;
        }
        CallbackDispatcher.sendStatusEvent(DeviceState.DISCONNECTED, session.state.phdInformation, "");
    }
}
