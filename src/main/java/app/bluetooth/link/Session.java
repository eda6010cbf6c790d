/*
 * Runs requests one at a time over a Transport.Channel, with a Dispatcher installed as the
 * channel's listener. submit queues a request and arms its timeout. The Dispatcher sends nothing
 * until onConnected sets ready, and while the current request is unfinished, each sendNext writes
 * it again. Received data goes to the current request, or to the listeners when none is active.
 * Any fault whose code is not 8 ends the session through release.
 */
package app.bluetooth.link;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;

import org.lansaria.bluetooth.Transport;

public class Session {
    public Dispatcher dispatcher;
    public volatile Transport.Channel link;
    public ArrayList<Listener> listeners;
    
    public interface Listener {
        Transport.Fault onData(byte[] data);
        void onFault(Transport.Fault fault);
    }
    
    public static abstract class EmptyListener implements Listener {
        @Override
        public void onFault(Transport.Fault fault) {
        
        }
    }
    
    public Session(Transport.Channel link) throws Transport.Fault {
        if(this.link != null) {
            throw new Transport.Fault(4);
        }
        
        dispatcher = new Dispatcher(link.codec, link.settings);
        this.link = link;
        this.link.listener = dispatcher;
    }
    
    /**
     * After the first call link is null, so repeat calls do nothing. Clearing the handler's weak
     * reference makes any timeout already posted find no dispatcher.
     */
    public void release() {
        if (link != null) {
            Dispatcher dispatcher = this.dispatcher;
            TimeoutHandler timeoutHandler = dispatcher.timeoutHandler;
            timeoutHandler.removeMessages(TimeoutHandler.TIMEOUT);
            timeoutHandler.dispatcher.clear();
            dispatcher.pending.clear();
            dispatcher.current = null;
            dispatcher.offset = 0;
            dispatcher.ready = false;
            link.listener = null;
            link.transport.close();
            link = null;
            this.dispatcher = null;
            listeners = null;
        }
    }
    
    public void submit(Request request) throws Transport.Fault {
        if(link == null) {
            throw new Transport.Fault(4);
        }
        Dispatcher dispatcher = this.dispatcher;
        dispatcher.pending.add(request);
        // The timeout is armed before prepare, so the progress it records is the value from before
        // prepare.
        dispatcher.scheduleTimeout(request);
        request.prepare();
        Request current = dispatcher.current;
        // A request is sent at once only when nothing is in flight; before onConnected, sendNext
        // returns immediately and the queue simply fills.
        if(current == null || dispatcher.isDone(current)) {
            dispatcher.sendNext();
        }
    }
    
    public static class TimeoutHandler extends Handler {
        
        public static final int ZERO = 0;
        private static final int TIMEOUT = 2;
        
        public final WeakReference<Dispatcher> dispatcher;
        
        private TimeoutHandler(Dispatcher dispatcher) {
            super();
            // Handler() binds to the Looper of the constructing thread, so a Session must be
            // created on a thread that has one.
            this.dispatcher = new WeakReference<Dispatcher>(dispatcher);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == TIMEOUT) {
                Dispatcher dispatcher = this.dispatcher.get();
                if(dispatcher != null) {
                    Request request = (Request)msg.obj;
                    // progress of the request when the timeout was scheduled
                    int oldProgress = msg.arg1;
                    if(!dispatcher.isDone(request)) {
                        if(request == dispatcher.current || dispatcher.pending.contains(request)) {
                            // A request fails only if its progress has not risen since the timeout
                            // was armed. For example, if it is armed at 0 and found at 40, it is
                            // re-armed with 40; if it is still at 40 one timeout later, fault 7 is
                            // raised and the session is released.
                            if(request.progress() <= oldProgress) {
                                dispatcher.onFault(new Transport.Fault(7));
                            } else {
                                dispatcher.scheduleTimeout(request);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public class Dispatcher implements Transport.EventListener {
        public final Queue<Request> pending = new ArrayDeque<>();
        public Request current;
        
        public final Transport.Settings settings;
        public final TimeoutHandler timeoutHandler;
        public final FrameCodec codec;
        public final byte[] buffer;
        public int offset;
        public int attempts;
        public boolean ready;
        
        public Dispatcher(FrameCodec codec, Transport.Settings settings) {
            this.settings = settings;
            this.codec = codec;
            this.timeoutHandler = new TimeoutHandler(this);
            this.buffer = new byte[80];
        }
        
        @Override
        public void onFault(Transport.Fault fault) {
            // no write retries are configured, so this branch is never taken
            if(fault.code == 5 && attempts < 0) {
                if(link != null) {
                    link.transport.reconnect();
                    offset = 0;
                    ready = false;
                }
                attempts++;
                sendNext();
            } else {
                boolean cleared = false;
                
                if (listeners != null) {
                    for(Listener listener : listeners) {
                        listener.onFault(fault);
                    }
                }
                
                // Listeners are always told first; only code 8 keeps the session alive.
                if(fault.code == 8) {
                    cleared = true;
                }
                
                if(!cleared) {
                    release();
                }
            }
        }
        
        @Override
        public void onData(byte[] data) {
            Request request = current;
            if(request != null) {
                Transport.Fault fault = request.onData(data);
                if (fault != null) {
                    onFault(fault);
                }
            } else if(listeners != null) {
                for(Listener listener : listeners) {
                    Transport.Fault fault = listener.onData(data);
                    if (fault != null) {
                        onFault(fault);
                    }
                }
            }
            // If release ran during this call, current is now null and differs from request, so
            // nothing is sent.
            if(request == current) {
                sendNext();
            }
        }
        
        @Override
        public void onConnected() {
            ready = true;
            sendNext();
        }
        
        public final void sendNext() {
            if(!ready) return;
            Request request;
            if(current == null || isDone(current)) {
                current = request = pending.poll();
            } else {
                request = current;
            }
            
            if(request == null) {
                return;
            }
            
            if(link == null) {
                onFault(new Transport.Fault(4));
                return;
            }
            
            // offset restarts at 0 on every send, so the 80-byte buffer only ever holds one frame,
            // and a SessionGuard frame takes 18 bytes.
            offset = 0;
            byte[] data = request.encode(settings);
            
            if (data != null) {
                // A request whose encode returns null writes nothing and waits for data or for its
                // timeout.
                data = ((SessionGuard) codec).encodeFrame(data, settings);
                if(data.length > buffer.length - offset) {
                    onFault(new Transport.Fault(4, "Buffer is full"));
                } else {
                    System.arraycopy(data, 0, buffer, offset, data.length);
                    offset += data.length;
                }
            }
            
            if(offset <= 0) {
                return;
            }
            
            link.transport.write(Arrays.copyOfRange(buffer, 0, offset));
        }
        
        public final void scheduleTimeout(Request request) {
            int progress = request.progress();
            if (request.timeoutMillis > 0) {
                timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(TimeoutHandler.TIMEOUT, progress, TimeoutHandler.ZERO, request), request.timeoutMillis);
            }
        }
        
        public final boolean isDone(Request request) {
            return request.progress() >= 100;
        }
    }
}
