/*
 * Parcelable wrapper that sends an IResultReceiver binder across a Parcel. When read from a
 * parcel, it keeps either the in-process receiver or a proxy for the remote binder. When written
 * without a receiver, it creates a local ReceiverStub whose send calls go to onReceiveResult on
 * this object.
 */
package support.os.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint({"BanParcelableUsage"})
public class ResultReceiverProxy implements Parcelable {
    public IResultReceiver receiver;

    public ResultReceiverProxy(Parcel in) {
        // A null binder leaves receiver null, so a later writeToParcel will create a local stub.
        IBinder binder = in.readStrongBinder();
        IResultReceiver proxy;
        if (binder == null) {
            proxy = null;
        } else {
            // Use the in-process interface if present, otherwise wrap the remote binder
            IInterface local = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // The descriptor string must match the one the stub registers, or same-process binders
            // would be wrapped in a remote proxy.
            proxy = local instanceof IResultReceiver ? (IResultReceiver) local : new IResultReceiver.Stub.Proxy(binder);
        }
        receiver = proxy;
    }

    public static final Parcelable.Creator<ResultReceiverProxy> CREATOR = new Parcelable.Creator<ResultReceiverProxy>() {
        @Override
        public ResultReceiverProxy createFromParcel(Parcel source) {
            return new ResultReceiverProxy(source);
        }

        @Override
        public ResultReceiverProxy[] newArray(int size) {
            return new ResultReceiverProxy[size];
        }
    };

    // This base implementation does nothing, and calls arriving through ReceiverStub end here.
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Synchronizing makes concurrent writes share the single lazily created stub, so every
        // parcel carries the same binder.
        synchronized (this) {
            if (receiver == null) {
                receiver = new ReceiverStub();
            }
            out.writeStrongBinder(receiver.asBinder());
        }
    }

    // Inner class, so each stub is tied to its enclosing proxy and routes send to that proxy's
    // onReceiveResult.
    public class ReceiverStub extends IResultReceiver.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            onReceiveResult(resultCode, resultData);
        }
    }
}
