package app.scan.timeout;

import android.os.Handler;
import android.os.Looper;

import app.access.demand.DemandCallback;

/**
 * The scan for a reader, the first stage of an access request.
 */
public class ScanRequest {
    /**
     * How long the scan may look for a reader.
     */
    public static final long TIMEOUT_MILLIS = 5000;

    /**
     * Main-thread handler of the scan stage. The first completion reaches the callback; later ones
     * are dropped.
     */
    public static class TimeoutHandler extends Handler {
        public final Runnable timeout = new ScanTimeout(this);
        public final DemandCallback callback;
        public Session.AuthStatus result;
        public boolean cancelled;

        public TimeoutHandler(DemandCallback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        /**
         * A reader found after this is not connected.
         */
        public void cancel() {
            cancelled = true;
        }

        public void complete(Session.AuthStatus status) {
            if (result != null) {
                return;
            }
            result = status;
            removeCallbacks(timeout);
            callback.result(status);
        }
    }
}
