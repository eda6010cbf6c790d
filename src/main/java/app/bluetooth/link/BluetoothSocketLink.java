/*
 * Keeps an RFCOMM link to one Bluetooth device. The constructor starts a daemon worker that
 * connects, reads chunks of up to bufferSize bytes and posts copies to the listener through a
 * main-looper handler. close() sets closed, closes and clears the socket and interrupts the
 * worker, and reconnect() runs close() and then start() with a new worker. Each posted event is
 * checked on the main thread against the volatile closed flag and worker, so events of a closed or
 * replaced worker are dropped.
 */
package app.bluetooth.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.lansaria.bluetooth.Transport;

/**
 * RFCOMM link to a reader. The socket is opened and read on a worker thread; every event is
 * posted to the main looper.
 */
public class BluetoothSocketLink {
    /**
     * Serial port service, used when no other UUID is given.
     */
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public static class Connections {
        /**
         * Held while a connection is created.
         */
        public static final Object LOCK = new Object();
    }

    public static class SocketConnection implements Transport {
        public final Context context;
        public final BluetoothDevice device;
        public final Transport.EventListener listener;
        public final int bufferSize;
        public final UUID uuid;
        public final Handler handler = new Handler(Looper.getMainLooper());
        public volatile BluetoothSocket socket;
        public volatile boolean closed;
        public volatile Thread worker;

        public SocketConnection(Context context, BluetoothDevice device, Transport.EventListener listener,
                                int bufferSize, UUID uuid) {
            this.context = context;
            this.device = device;
            this.listener = listener;
            this.bufferSize = bufferSize;
            // A null uuid falls back to the serial port service.
            this.uuid = uuid != null ? uuid : SERIAL_PORT_UUID;
            // The worker starts here, so connecting begins as soon as the object exists, and every
            // event still arrives later through the handler.
            start();
        }

        private void start() {
            // Cleared again so a reconnect after close() can deliver events.
            closed = false;
            worker = new Thread(this::run, "BluetoothSocketLink");
            // As a daemon, a worker stuck in connect or read does not keep the process alive.
            worker.setDaemon(true);
            worker.start();
        }

        private void run() {
            // The worker's own identity goes with each event it posts, so post can drop events
            // once reconnect swaps the worker.
            Thread self = Thread.currentThread();
            try {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(uuid);
                // Set before connect so close() can close the socket while connect still blocks.
                socket = s;
                s.connect();
                post(self, listener::onConnected);
                InputStream in = s.getInputStream();
                byte[] buffer = new byte[bufferSize];
                int read;
                // A read of -1 means end of stream and ends the loop, and empty reads are skipped.
                while ((read = in.read(buffer)) >= 0) {
                    if (read > 0) {
                        // The buffer is reused by the next read before the main thread runs the
                        // event, so each event gets its own copy, e.g. 5 bytes read give a 5-byte
                        // array.
                        byte[] data = Arrays.copyOf(buffer, read);
                        post(self, () -> listener.onData(data));
                    }
                }
                // End of stream is reported as fault 5, like an I/O error.
                throw new IOException("Stream closed");
            } catch (IOException | SecurityException e) {
                post(self, () -> listener.onFault(new Transport.Fault(5, e.toString())));
            }
        }

        /**
         * Events of a closed or replaced connection are dropped.
         */
        private void post(Thread from, Runnable event) {
            handler.post(() -> {
                if (!closed && worker == from) {
                    event.run();
                }
            });
        }

        @Override
        public void write(byte[] data) {
            // Read once because close() may null the field from another thread.
            BluetoothSocket s = socket;
            if (s == null) {
                // Fault 4 reaches the listener only while no socket exists yet, since after
                // close() post drops it.
                post(worker, () -> listener.onFault(new Transport.Fault(4)));
                return;
            }
            try {
                OutputStream out = s.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                post(worker, () -> listener.onFault(new Transport.Fault(5, e.toString())));
            }
        }

        @Override
        public void close() {
            // Set first so any event still queued on the handler is dropped.
            closed = true;
            BluetoothSocket s = socket;
            socket = null;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // the link is gone either way
                }
            }
            if (worker != null) {
                worker.interrupt();
            }
        }

        @Override
        public void reconnect() {
            // The old worker stays referenced by its pending events but fails the worker check in
            // post.
            close();
            start();
        }
    }
}
