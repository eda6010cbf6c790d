/*
 * Runs one Bluetooth LE scan for the nearest reader, connects to it and reports a mobile ID or a
 * fault to a ScanListener. Creating a ScanHandler starts the shared BleScanner with the handler as
 * its callback, and onDeviceFound keeps the closest device. When the scanner reports STOPPED, the
 * handler opens a GattSession and runs a MobileIdTransport over it. The transport and onError post
 * messages back to the handler, and handleMessage passes each to finish, which reports to the
 * listener, closes the session and clears the singleton's handler field.
 */
package app.scan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.mobileid.bluetooth.BleScanner;
import app.mobileid.bluetooth.ConnectionConfig;
import app.mobileid.bluetooth.GattConnection;
import app.mobileid.bluetooth.GattSession;
import app.key.KeyStore.KeyRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.lansaria.access.key.Key;
import org.lansaria.access.key.KeyJavaBridge;
import org.lansaria.bluetooth.Transport;

public class ScanManager {

    public interface ScanListener {
        void start();

        void found();

        void onResult(String type, String id, Transport.Fault error);
    }

    public static class Holder {
        public static final ScanManager DEFAULT = new ScanManager();
    }

    /**
     * Volatile because it may be read and written from different threads. finish sets it back to
     * null.
     */
    public volatile ScanHandler handler;

    private ScanManager() {
        // private on purpose for singleton
    }

    public static class ScanHandler extends Handler
            implements BleScanner.Callback, GattSession.Callback, MobileIdTransport.Host {
        public enum ConnectionType {
            NETWORK, ENCRYPTED
        }

        /**
         * Set from the chosen device's name. It keeps its earlier value, null at first, when the
         * name selects neither type, and a non-ENCRYPTED mode makes the result report as "N".
         */
        public ConnectionType mode;

        public static final UUID SERVICE_UUID = UUID.fromString("6dba3e9e-f6e0-4b65-b6a8-1c259e306918");

        public Context context;
        public List<Key> keys;
        public ScanListener listener;
        public BleScanner.Device bestResult;
      
        private static final int UNKNOWN_ERROR = 1;
        private static final int DEVICE_CONNECTED = 2;
        private static final int END_TRANSACTION = 3;
      
        public GattSession session;

        /**
         * Creating the handler starts a scan. The callback is installed before startScan so that
         * early results reach this handler.
         */
        public ScanHandler(Context context, List keys, ScanListener listener) throws IOException {
            this.context = context;
            this.listener = listener;
            this.keys = keys;

            BleScanner singleton = BleScanner.Holder.INSTANCE;
            singleton.stop();
            singleton.startTime = System.currentTimeMillis();

            singleton.refresh();

            // With no default adapter, or an adapter without an LE scanner, construction ends with
            // IOException before any scan starts or listener.start is called.
            BluetoothLeScanner scan = (BluetoothAdapter.getDefaultAdapter() == null ? null
                    : BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());

            if (null == scan) {
                throw new IOException("Bluetooth scanner not ready");
            }
            singleton.mode = BleScanner.Mode.ADAPTIVE_RESULTS;
            singleton.results.clear();
            singleton.interval = 400;
            singleton.callback = this;

            singleton.callbackHolder = new BleScanner.CallbackHolder(400, 1600, null);

            scan.startScan(null, singleton.scanSettings, singleton.callbackHolder.scanCallback);

            // onScanStateChanged acts only on STOPPED, so this call opens no connection.
            onScanStateChanged(BleScanner.State.SCANNING);
            singleton.refresh();

            listener.start();
        }

        @Override
        public void onError(Transport.Fault error) {
            obtainMessage(UNKNOWN_ERROR, error).sendToTarget();
        }

        public void onDeviceFound(BleScanner.Device result) {
            // Only accept devices no farther than 3.0 away and save the closest found
            if((result.getDistance() <= 3.0) && (null == bestResult || result.getDistance() < bestResult.getDistance())) {
                bestResult = result;
            }
        }

        public void onScanStateChanged(BleScanner.State state) {
            if (state == BleScanner.State.STOPPED) {
                if(null != bestResult && null != listener) {
                    listener.found();
                    // Determine transport to use request over.
                    Key scanKey = null;
                    // The character at index 4 of the device name picks the key. 'e' gives the
                    // "encrypted" key and ENCRYPTED mode, and 'n' gives the "network" key and
                    // NETWORK mode. Any other character, or a name of 4 characters or fewer,
                    // leaves no key.
                    if (bestResult.getName().length() > 4) {
                        char scanIdentity = bestResult.getName().charAt(4);
                        if (scanIdentity == 'e') {
                            mode = ConnectionType.ENCRYPTED;
                            scanKey = KeyRepository.findByType("encrypted", keys);
                        } else if (scanIdentity == 'n') {
                            mode = ConnectionType.NETWORK;
                            scanKey = KeyRepository.findByType("network", keys);
                        }
                    }
                
                    // An existing session is kept, so a further STOPPED while a session is open
                    // starts no new connection.
                    if (null == session) {
                        try {
                            session = new GattSession(GattConnection.connect(context, bestResult.getAddress(),
                                                                new ConnectionConfig()));
                            if (session.callbacks == null) {
                                session.callbacks = new ArrayList<>();
                            }
                            session.callbacks.add(this);
                            // Without a key the transport gets a null ID and sends its one-byte
                            // request.
                            session.start(new MobileIdTransport(this, null == scanKey ? null :
                                                                  new KeyJavaBridge(scanKey).getMobileId()));
                        }
                        catch (Transport.Fault e) {
                            // A failed connect or start is reported at once with its fault.
                            finish(null, false, e);
                        }
                    }
                } else {
                     // Stopping with no device in range, or with no listener set, ends the scan
                     // with fault 7. The fault reaches a listener only if one is still set.
                     finish(null, false, new Transport.Fault(7));
                }
            }
        }

    @Override
    public void handleMessage(Message msg) {
        // Runs on this handler's thread. What codes 2 and 3 come from MobileIdTransport, and code
        // 1 comes from onError.
        switch (msg.what) {
        case UNKNOWN_ERROR:
            finish(null, false, (Transport.Fault)msg.obj);
            break;   
        case DEVICE_CONNECTED:
            finish((String)msg.obj, 1 == msg.arg1, null);
            break;   
        case END_TRANSACTION:
            finish(null, false, null);
            break;   
        }
    }

    /**
     * Only the first call reaches the listener, because the listener is then cleared. Later calls
     * only clear state.
     */
    public final void finish(final String id, final boolean isEncrypted, final Transport.Fault error) {
        if (null != listener) {
            listener.onResult(isEncrypted ? "E" : "N", id, error);
        }
        listener = null;
        bestResult = null;
        if(null != session) {
            if (session.callbacks != null) {
                int size = session.callbacks.size();
                // Walking from the end means each removal shifts only entries already checked, so
                // every reference to this handler is removed.
                while (--size >= 0) {
                    if (session.callbacks.get(size) == this) {
                        session.callbacks.remove(size);
                    }
                }
            }
            session.close();    
            session = null;
        }
        // Clears the singleton's handler field whichever handler it currently holds.
        Holder.DEFAULT.handler = null;
    }

        @Override
        public Transport.Fault onResponse(byte[] bytes) {
            // Returns no fault for any reply.
            return null;
        }
    }

}
