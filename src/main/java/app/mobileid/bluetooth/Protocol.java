package app.mobileid.bluetooth;

import org.lansaria.bluetooth.Transport;

/**
 * One request and its reply over a GattSession.
 */
public abstract class Protocol {
    public interface Listener {}

    protected final Listener listener;

    public Protocol(Listener listener) {
        this.listener = listener;
    }

    /**
     * Takes one reply; a fault ends the session.
     */
    public abstract Transport.Fault parseResponse(byte[] bytes);

    public abstract void reset();

    /**
     * 100 once the exchange is done.
     */
    public abstract int getState();

    public abstract byte[] buildRequest(Transport.RequestContext request);
}
