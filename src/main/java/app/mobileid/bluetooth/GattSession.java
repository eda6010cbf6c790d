/*
 * Drives one request and reply over GATT as a chain of callbacks: a connection leads to service
 * discovery, discovery enables notifications through the descriptor, a successful descriptor write
 * sends the protocol's request, and each notification goes to the protocol and then to the
 * listeners. The finished flag, set by fail, close or a completed protocol, turns every later step
 * into a no-op, so a session ends once. A main-thread timer posted by start fails the session with
 * fault 7 unless it finishes first.
 */
package app.mobileid.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.lansaria.bluetooth.Transport;

/**
 * Runs one Protocol over GATT: connect, discover the service, turn notifications on, write the
 * request, and hand every notification to the protocol and then to the callbacks. A GATT error
 * gives fault 5, no reply within the configured time fault 7. Callbacks may come on a binder
 * thread.
 */
public class GattSession {
    public interface Callback {
        void onError(Transport.Fault error);

        Transport.Fault onResponse(byte[] bytes);
    }

    public final GattConnection connection;
    /**
     * Read and copied on each notification or failure, so the list may be replaced while a session
     * runs.
     */
    public List<Callback> callbacks;
    public Protocol protocol;
    public BluetoothGatt gatt;
    /**
     * Volatile because GATT callbacks may run on other threads than the timer and close.
     */
    public volatile boolean finished;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> fail(new Transport.Fault(7));

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (finished) return;
            // Any failing status or any state but connected, including a later disconnect, ends
            // the session with fault 5 and the status code.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) fail(new Transport.Fault(5, "Discovery failed"));
            } else {
                fail(new Transport.Fault(5, "Disconnected " + status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (finished) return;
            ConnectionConfig config = connection.config;
            // Failed discovery, a missing service, characteristic or notification descriptor all
            // end in the same fault 5.
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(config.serviceUuid) : null;
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(config.characteristicUuid);
            BluetoothGattDescriptor descriptor = characteristic == null ? null
                    : characteristic.getDescriptor(ConnectionConfig.NOTIFY_DESCRIPTOR_UUID);
            // setCharacteristicNotification only enables local delivery; the descriptor write
            // below asks the reader itself to notify.
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                fail(new Transport.Fault(5, "No reader service"));
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) fail(new Transport.Fault(5, "Notification not enabled"));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (finished) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new Transport.Fault(5, "Notification not enabled"));
                return;
            }
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // The request goes out only after notifications are confirmed, so the reply cannot
            // arrive before the session listens.
            characteristic.setValue(protocol.buildRequest(new Transport.RequestContext()));
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!gatt.writeCharacteristic(characteristic)) fail(new Transport.Fault(5, "Write failed"));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (finished) return;
            if (status != BluetoothGatt.GATT_SUCCESS) fail(new Transport.Fault(5, "Write failed"));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // The value is cloned because the characteristic object may be overwritten by the next
            // notification.
            receive(value == null ? new byte[0] : value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            receive(value.clone());
        }
    };

    public GattSession(GattConnection connection) {
        this.connection = connection;
    }

    public void start(Protocol protocol) {
        this.protocol = protocol;
        // Clearing finished reopens a session ended by fail or close, and the protocol is reset
        // before any reply can reach it.
        protocol.reset();
        finished = false;
        // The timer spans connection, discovery and the exchange: with timeoutMillis 10000 the
        // session fails with fault 7 ten seconds after start unless finished.
        handler.postDelayed(timeout, connection.config.timeoutMillis);
        gatt = connection.device.connectGatt(connection.context, false, gattCallback);
        if (gatt == null) fail(new Transport.Fault(5, "No GATT"));
    }

    public void close() {
        // Setting finished first makes callbacks still in flight do nothing; close reports no
        // fault to the listeners.
        finished = true;
        handler.removeCallbacks(timeout);
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
    }

    private void receive(byte[] bytes) {
        if (finished) return;
        // A protocol fault ends the session, and listeners get it through onError instead of the
        // bytes.
        Transport.Fault fault = protocol.parseResponse(bytes);
        if (fault != null) {
            fail(fault);
            return;
        }
        // A state of 100 or more marks the exchange done: the timer stops and later notifications
        // are ignored, yet these bytes still reach the listeners.
        if (protocol.getState() >= 100) {
            finished = true;
            handler.removeCallbacks(timeout);
        }
        for (Callback callback : listeners()) {
            // A listener's own fault goes back to that listener alone and does not end the
            // session.
            Transport.Fault error = callback.onResponse(bytes);
            if (error != null) callback.onError(error);
        }
    }

    private void fail(Transport.Fault fault) {
        if (finished) return;
        // finished is set before notifying, so a failure raised while listeners run is not
        // reported again.
        finished = true;
        handler.removeCallbacks(timeout);
        for (Callback callback : listeners()) {
            callback.onError(fault);
        }
    }

    private List<Callback> listeners() {
        List<Callback> current = callbacks;
        return current == null ? new ArrayList<>() : new ArrayList<>(current);
    }
}
