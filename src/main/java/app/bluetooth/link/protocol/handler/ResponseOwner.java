package app.bluetooth.link.protocol.handler;

import app.bluetooth.link.Request;
import app.scan.timeout.Session;

/**
 * Owner of a request that ends with the reader's answer.
 */
public interface ResponseOwner extends Request.Owner {
    void complete(Session.AuthStatus status);
}
