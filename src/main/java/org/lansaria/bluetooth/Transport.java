package org.lansaria.bluetooth;

import app.bluetooth.link.FrameCodec;
import app.bluetooth.link.SessionGuard;

/**
 * A byte link to a device. Events come back through an EventListener.
 */
public interface Transport {
    void write(byte[] data);

    void close();

    void reconnect();

    interface EventListener {
        void onFault(Fault fault);

        void onData(byte[] data);

        void onConnected();
    }

    /**
     * Codes: 1 exception, 4 wrong state or full buffer, 5 link I/O, 6 bad reply, 7 timeout or no
     * device, 8 fault that keeps the session, 9 no master card, 10 no key left.
     */
    class Fault extends Exception {
        public final int code;

        public Fault(int code) {
            super("Fault " + code);
            this.code = code;
        }

        public Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    class Settings {
        public final int retries;
        public final int mtu;

        public Settings(int retries, int mtu) {
            this.retries = retries;
            this.mtu = mtu;
        }
    }

    /**
     * A transport with its frame codec. Payloads the codec takes out of the incoming bytes go to
     * the listener.
     */
    class Channel {
        public final Transport transport;
        public final FrameCodec codec;
        public final Settings settings;
        public volatile EventListener listener;

        public Channel(Transport transport, FrameCodec codec, Settings settings) {
            this.transport = transport;
            this.codec = codec;
            this.settings = settings;
            SessionGuard guard = (SessionGuard) codec;
            guard.settings = settings;
            guard.listener = payload -> {
                EventListener current = listener;
                if (current != null) {
                    current.onData(payload);
                }
            };
        }
    }

    /**
     * Context of a request built by a protocol.
     */
    class RequestContext {
    }
}
