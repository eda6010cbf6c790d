/*
 * Adapts one Bluetooth device to the Transport interface. open attaches a Channel carrying the
 * given codec, then connect creates a BluetoothSocketLink.SocketConnection as the delegate that
 * performs writes. Received bytes go to the channel's codec, while connection and fault events go
 * to the channel's listener. close clears the channel before dropping the delegate, so later
 * events are not forwarded and reconnect creates no new connection.
 */
package app.bluetooth.link;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.util.HexUtils;
import org.lansaria.bluetooth.Transport;

public class BluetoothTransport implements Transport, Transport.EventListener {
    public final Context context;
    public final BluetoothDevice device;
    public long startTime;
    public Transport delegate;
    public Transport.Channel channel;
    
    public static Transport.Channel open(Context context, BluetoothDevice device, FrameCodec codec) throws Fault {
        BluetoothTransport transport = new BluetoothTransport(context, device);
        if(transport.channel != null) throw new Fault(4);
        // The channel must be set before connect, because connect does nothing while channel is
        // null.
        transport.channel = new Transport.Channel(transport, codec, new Transport.Settings(0, 80));
        transport.connect();
        return transport.channel;
    }
    
    public BluetoothTransport(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        startTime = System.currentTimeMillis();
    }
    
    @Override
    public void onFault(Fault fault) {
        elapsedMillis();
        device.getAddress();
        fault.toString();
        if(channel != null && channel.listener != null) {
            channel.listener.onFault(fault);
        }
    }
    
    @Override
    public void onData(byte[] data) {
        elapsedMillis();
        device.getAddress();
        String.valueOf(data.length);
        HexUtils.bytesToHex(data);
        if (channel != null) {
            ((SessionGuard) channel.codec).feed(data);
        }
    }
    
    @Override
    public void write(byte[] data) {
        // Without a delegate, before connect or after close, the bytes are dropped without notice.
        if (delegate != null) {
            delegate.write(data);
            elapsedMillis();
            device.getAddress();
            String.valueOf(data.length);
            HexUtils.bytesToHex(data);
        }
    }
    
    @Override
    public void close() {
        // Cleared first so that events arriving while the delegate closes reach neither the
        // channel's listener nor its codec.
        channel = null;
        disconnect(false);
    }
    
    @Override
    public void onConnected() {
        elapsedMillis();
        device.getAddress();
        if(channel != null && channel.listener != null) {
            channel.listener.onConnected();
        }
    }
    
    @Override
    public void reconnect() {
        disconnect(true);
    }
    
    public final void connect() {
        elapsedMillis();
        device.getAddress();
        if (channel != null) {
            BluetoothSocketLink.SocketConnection connection;
            // The connection is created under the shared Connections.LOCK, and this transport is
            // passed to it.
            synchronized (BluetoothSocketLink.Connections.LOCK) {
                connection = new BluetoothSocketLink.SocketConnection(context, device, this, 80, null);
            }
            delegate = connection;
        }
    }
    
    public final void disconnect(boolean reconnect) {
        elapsedMillis();
        device.getAddress();
        if (delegate != null) {
            delegate.close();
            delegate = null;
        }
        // The old delegate is always closed before connect creates a new one, so a transport holds
        // at most one connection.
        if (reconnect) {
            connect();
        }
    }
    
    public final long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
