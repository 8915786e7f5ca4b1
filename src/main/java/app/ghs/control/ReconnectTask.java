/*
 * A Runnable posted by GattCallback after a premature disconnect that opens a new GATT connection
 * to the same device using the owner's context.
 */
package app.ghs.control;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

public final class ReconnectTask implements Runnable {
    public final GattCallback owner;
    public final BluetoothGatt gatt;
    public final GattCallback callback;

    @Override
    public final void run() {
        Log.i(GattCallback.TAG, "H@H: Trying a delayed reconnect on a premature disconnect.");
        // Direct connect, with autoConnect false; the returned BluetoothGatt is not kept, so all
        // further events arrive only through the callback.
        gatt.getDevice().connectGatt(owner.context, false, callback);
    }

    public ReconnectTask(GattCallback owner, BluetoothGatt gatt, GattCallback callback) {
        this.owner = owner;
        this.gatt = gatt;
        this.callback = callback;
    }
}
