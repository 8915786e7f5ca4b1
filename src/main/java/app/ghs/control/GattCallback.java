/*
 * Receives Bluetooth GATT callbacks for one device and hands each one to the session's handler as
 * a message. The message's what code says which event it is, and its arg1/arg2 carry the status
 * and state. Connection state is checked here before it is queued. A duplicate connect is ignored.
 * A disconnect before the session is connected gets one delayed retry when the session has no GATT
 * yet. Otherwise the device is removed from the driver's client map and the GATT is closed. MTU
 * changes bypass the handler and release the session's latch directly.
 */
package app.ghs.control;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bluetooth.MessageLevel;

import com.valravik.manager.PhdInformation;
import com.valravik.proprietary.ghs.GhsDriverService;

public class GattCallback extends BluetoothGattCallback {
    public static final String TAG = GattCallback.class.getName();

    /**
     * Counts early disconnects since the last successful connect; only a STATE_CONNECTED event
     * resets it.
     */
    public int reconnectAttempts = 0;

    public final Context context;
    public final PhdGattHandler session;

    public GattCallback(PhdInformation phdInfo, Context context, boolean autoClose) {
        this.context = context;
        this.session = new PhdGattHandler(phdInfo, autoClose);
    }

    // Events are forwarded to the session handler; message "what" codes are 0..6.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The characteristic's buffer is copied because the stack may reuse it before the handler
        // processes the queued message.
        final byte[] value = new byte[characteristic.getValue().length];
        System.arraycopy(characteristic.getValue(), 0, value, 0, value.length);
        // What code 2 marks a notification; the event keeps the characteristic UUID and the copied
        // bytes.
        session.handler.obtainMessage(2, 0, 0,
                new GattEvent(gatt, characteristic.getUuid(), characteristic.getService().getUuid(), value)).sendToTarget();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        session.handler.obtainMessage(3, status, 0,
                new GattEvent(gatt, characteristic)).sendToTarget();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        session.handler.obtainMessage(4, status, 0,
                new GattEvent(gatt, characteristic)).sendToTarget();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A repeated connect for a session already marked connected is dropped and nothing is
        // queued.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (session.connected) {
                Log.e(TAG, "A connection event was received for an already connected device - ignoring");
                return;
            }

            // A fresh connection clears the retry count, so each connection gets its own single
            // retry.
            reconnectAttempts = 0;
            CallbackDispatcher.notifyConnectionChanged();
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Disconnect before the session was marked connected counts as premature.
            if (!session.connected) {
                Log.e(TAG, "Premature disconnect - ditch it");

                if (session.gatt == null) {
                    CallbackDispatcher.sendLog(MessageLevel.ERROR, "Premature disconnect, Gatt not set up");

                    // Retry the connection once after a delay before giving up
                    if (++reconnectAttempts < 2) {
                        // Example: the first early disconnect with no session GATT makes the count
                        // 1, so a retry is posted for 2000 ms later. The second makes it 2 and
                        // falls through to cleanup. The old GATT is closed right away; the retry
                        // opens a new one.
                        new Handler(Looper.getMainLooper()).postDelayed(new ReconnectTask(this, gatt, this), 2000);
                        gatt.close();
                        return;
                    }
                }

                // Removal happens under the driver service's lock because the client map is shared
                // with it.
                synchronized (GhsDriverService.lock) {
                    GhsDriverService.gattClients.remove(gatt.getDevice());
                }

                gatt.close();
                CallbackDispatcher.notifyConnectionFailed();
                return;
            }
            else {
                // A disconnect on a connected session clears the flag and still falls through, so
                // the handler sees the disconnect.
                session.connected = false;
            }
        }

        // What code 0 carries the status in arg1 and the new state in arg2.
        session.handler.obtainMessage(0, status, newState, gatt).sendToTarget();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        session.handler.obtainMessage(5, status, 0,
                new GattEvent(gatt, descriptor)).sendToTarget();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        session.handler.obtainMessage(6, status, 0,
                new GattEvent(gatt, descriptor)).sendToTarget();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // What code 1, with the discovery status in arg1 and the GATT itself as payload.
        session.handler.obtainMessage(1, status, 0, gatt).sendToTarget();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i(TAG, "On MTU size change signaled. MTU size set to " + mtu + ". Status " + status);
        // The MTU latch is counted down whatever the status, so a waiting thread is released even
        // when the MTU change failed.
        session.mtuLatch.countDown();
    }

    /**
     * PHY and RSSI results are not used; these overrides do nothing.
     */
    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) { }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) { }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) { }
}
