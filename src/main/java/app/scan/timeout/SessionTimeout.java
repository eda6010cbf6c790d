/*
 * Ends a session when its timer fires. It removes the pending timeout, stops scanning and
 * completes with UNKNOWN unless a result already exists, and unlike ScanTimeout it does not call
 * cancel on the handler.
 */
package app.scan.timeout;

import app.animation.callbacks.CommonUtilsKt;

public class SessionTimeout implements Runnable {

    public final SessionRequest.SessionHandler handler;

    public SessionTimeout(SessionRequest.SessionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.removeCallbacks(handler.timeout);
        CommonUtilsKt.stopScanning();
        if (handler.result == null) {
            handler.complete(Session.AuthStatus.UNKNOWN);
        }
    }

}
