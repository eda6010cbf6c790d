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
    public Transport.Channel session;
    
    public static Transport.Channel open(Context context, BluetoothDevice device, FrameCodec codec) throws Fault {
        BluetoothTransport t = new BluetoothTransport(context, device);
        if(t.session != null) throw new Fault(4);
        t.session = new Transport.Channel(t, codec, new Transport.Settings(0, 80));
        t.connect();
        return t.session;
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
        if(session != null && session.listener != null) {
            session.listener.onFault(fault);
        }
    }
    
    @Override
    public void onData(byte[] data) {
        elapsedMillis();
        device.getAddress();
        String.valueOf(data.length);
        HexUtils.bytesToHex(data);
        if (session != null) {
            ((SessionGuard) session.codec).feed(data);
        }
    }
    
    @Override
    public void write(byte[] data) {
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
        session = null;
        disconnect(false);
    }
    
    @Override
    public void onConnected() {
        elapsedMillis();
        device.getAddress();
        if(session != null && session.listener != null) {
            session.listener.onConnected();
        }
    }
    
    @Override
    public void reconnect() {
        disconnect(true);
    }
    
    public final void connect() {
        elapsedMillis();
        device.getAddress();
        if (session != null) {
            BluetoothSocketLink.SocketConnection connection;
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
        if (reconnect) {
            connect();
        }
    }
    
    public final long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
