/*
 * Pairs an app context and a remote Bluetooth device with the ConnectionConfig a GattSession
 * needs. connect resolves an address through the default adapter, refusing with fault 4 when there
 * is no adapter or it is off, and turning the adapter's IllegalArgumentException for a malformed
 * address into fault 1 carrying the exception text.
 */
package app.mobileid.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.lansaria.bluetooth.Transport;

/**
 * The reader a GattSession connects to.
 */
public class GattConnection {
    public final Context context;
    public final BluetoothDevice device;
    public final ConnectionConfig config;

    public GattConnection(Context context, BluetoothDevice device, ConnectionConfig config) {
        this.context = context;
        this.device = device;
        this.config = config;
    }

    /**
     * Fault 4 with Bluetooth missing or off, fault 1 for a malformed address.
     */
    public static GattConnection connect(Context context, String address, ConnectionConfig config)
            throws Transport.Fault {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new Transport.Fault(4, "Bluetooth is off");
        }
        try {
            return new GattConnection(context, adapter.getRemoteDevice(address), config);
        } catch (IllegalArgumentException e) {
            throw new Transport.Fault(1, e.toString());
        }
    }
}
