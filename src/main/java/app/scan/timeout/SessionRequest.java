package app.scan.timeout;

import android.os.Handler;
import android.os.Looper;

import app.access.demand.DemandCallback;
import app.bluetooth.link.protocol.handler.ResponseOwner;

/**
 * The talk with a found reader, the second stage of an access request.
 */
public class SessionRequest {
    /**
     * How long the connection and the talk may take in all.
     */
    public static final long TIMEOUT_MILLIS = 10000;

    /**
     * Main-thread handler of the session stage. The first completion reaches the callback; later
     * ones are dropped.
     */
    public static class SessionHandler extends Handler implements ResponseOwner {
        public final Runnable timeout = new SessionTimeout(this);
        public final DemandCallback callback;
        public Session.AuthStatus result;

        public SessionHandler(DemandCallback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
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
