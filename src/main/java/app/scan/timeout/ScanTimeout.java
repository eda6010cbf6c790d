/*
 * Ends a scan when its timer fires. It cancels the handler, removes its pending timeout, stops
 * scanning and completes with UNKNOWN if no result has arrived.
 */
package app.scan.timeout;

import app.animation.callbacks.CommonUtilsKt;

public class ScanTimeout implements Runnable {

  public final ScanRequest.TimeoutHandler handler;
    
  public ScanTimeout(ScanRequest.TimeoutHandler handler) {
    this.handler = handler;
  }
  
  @Override
  public void run() {
    handler.cancel();
    handler.removeCallbacks(handler.timeout);
    CommonUtilsKt.stopScanning();
    if (handler.result == null) {
      handler.complete(Session.AuthStatus.UNKNOWN);
    }
  }
  
}
