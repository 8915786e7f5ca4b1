/*
 * Forwards device events to client callbacks registered elsewhere: connection changes, status
 * events, metric lists, status messages and log lines. Each method returns at once when its
 * callback field is null. Otherwise it makes the call while holding the shared lock, so callback
 * invocations never overlap. A RemoteException thrown by the callback is printed and dropped, so
 * callers never see it.
 */
package app.ghs.control;

import android.os.RemoteException;
import android.util.Log;

import app.bluetooth.DeviceState;
import app.bluetooth.MessageLevel;

import com.valravik.intermediary.MetricIntermediary;
import com.valravik.manager.PhdInformation;
import com.valravik.proprietary.handler.IConnectionCallback;
import com.valravik.proprietary.handler.IIntermediaryCallback;
import com.valravik.proprietary.handler.ILogCallback;
import com.valravik.proprietary.handler.IStatusEventCallback;

import java.util.List;

public class CallbackDispatcher {
    public static final String TAG = CallbackDispatcher.class.getName();

    /**
     * Static and unsynchronized, so every instance-free caller shares one set of listeners; null
     * means no listener and turns the matching send into a no-op.
     */
    public static IStatusEventCallback statusCallback;
    public static IConnectionCallback connectionCallback;
    public static IIntermediaryCallback intermediaryCallback;
    public static ILogCallback logCallback;

    /**
     * Guards only the callback invocations below; the null checks and field assignments happen
     * outside it.
     */
    public static final Object lock = new Object();

    /**
     * The message goes to the intermediary callback's status channel, not to the connection
     * callback.
     */
    public static void notifyDisconnect(String m) {
        if (intermediaryCallback == null) return;

        Log.i(TAG, "No more measurements being sent, disconnect");

        try {
            synchronized (lock) {
                intermediaryCallback.onStatusMessage(m);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void sendLog(MessageLevel level, String message) {
        if (logCallback == null) return;

        try {
            synchronized (lock) {
                // The level and status enums cross the callback boundary as ordinals, so
                // reordering either enum changes the numbers the receiver sees.
                logCallback.onLog(level.ordinal(), message);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void sendMetrics(List<MetricIntermediary> metricList, String name) {
        if (intermediaryCallback == null) return;

        Log.i(TAG, "Metric Intermediarys being sent");

        try {
            synchronized (lock) {
                intermediaryCallback.onMetricsUpdated(metricList, name);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invokes onConnected; GattCallback calls this when a new connection is reported for a session
     * that was not yet connected.
     */
    public static void notifyConnectionChanged() {
        if (connectionCallback == null) return;

        try {
            synchronized (lock) {
                connectionCallback.onConnected();
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invokes onDisconnected; GattCallback calls this after closing the GATT on an early
     * disconnect.
     */
    public static void notifyConnectionFailed() {
        if (connectionCallback == null) return;

        try {
            synchronized (lock) {
                connectionCallback.onDisconnected();
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The status travels as its ordinal together with the device information and a free-text
     * message.
     */
    public static void sendStatusEvent(DeviceState status, PhdInformation info, String message) {
        if (statusCallback == null) return;

        try {
            synchronized (lock) {
                statusCallback.onStatusEvent(status.ordinal(), info, message);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
