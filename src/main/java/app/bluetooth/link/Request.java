/*
 * Base class for one unit of work queued on a Session. Session reads progress() to decide
 * completion (100 or more) and to detect stalls, and sends whatever encode returns.
 */
package app.bluetooth.link;

import java.util.Objects;

import app.bluetooth.link.protocol.handler.ResponseOwner;
import org.lansaria.bluetooth.Transport;

public abstract class Request extends Session.EmptyListener {
    public final int timeoutMillis;
    public final Request.Owner owner;
    
    public Request(Request.Owner owner, int timeoutMillis) {
        super();
        this.owner = owner;
        this.timeoutMillis = timeoutMillis;
    }
    
    public interface Owner {}
    
    public Request(Request.Owner owner) {
        this.owner = owner;
        // The timeout is 6000 ms unless another value is given, and a value of 0 or less arms no
        // timeout at all.
        this.timeoutMillis = 6000;
    }
    
    public void prepare() {}
    
    public abstract int progress();
    
    public byte[] encode(Transport.Settings settings) {
        return null;
    }
    
    @Override
    public Transport.Fault onData(byte[] data) {
        if(owner != null) {
            progress();
            // A non-null owner must be a ResponseOwner, or this cast throws ClassCastException.
            Objects.requireNonNull((ResponseOwner) owner);
        }
        return null;
    }
}
