/*
 * Carries a GATT callback's data to the session handler as a message payload.
 */
package app.ghs.control;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class GattEvent {
    public BluetoothGatt gatt;
    public UUID uuid = null;
    public byte[] value = null;

    /**
     * The characteristic and descriptor constructors keep only the GATT; uuid and value stay null,
     * so the handler gets no data for reads or writes.
     */
    public GattEvent(BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.gatt = gatt;
    }

    public GattEvent(BluetoothGatt gatt, BluetoothGattDescriptor bluetoothGattDescriptor) {
        this.gatt = gatt;
    }

    /**
     * Used for notifications; the characteristic UUID and copied bytes are kept, the service UUID
     * is not stored.
     */
    public GattEvent(final BluetoothGatt gatt, final UUID characteristicUuid, final UUID serviceUuid, final byte[] value) {
        this.gatt = gatt;
        this.uuid = characteristicUuid;
        this.value = value;
    }
}
