/*
 * Callback interface told when a demand has started, has been found, and has an authorization
 * status result.
 */
package app.access.demand;

import app.scan.timeout.Session;

public interface DemandCallback {
    void found();
    void result(Session.AuthStatus authStatus);
    void started();
}
