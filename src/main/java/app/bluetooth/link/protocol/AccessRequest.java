package app.bluetooth.link.protocol;

import android.content.Context;

import app.access.resolver.MobileIdResolver;
import app.animation.callbacks.CommonUtilsKt;
import app.bluetooth.link.Request;
import app.bluetooth.link.protocol.handler.ResponseOwner;
import app.scan.timeout.Session;
import org.lansaria.bluetooth.Transport;

/**
 * Asks a reader for access with a mobile ID. Each payload below (hex bytes) travels in one
 * SessionGuard frame: {@code BE <AES-256 block of 16> <CRC-8 of the 17 bytes before>}, the block
 * holding {@code <random> <length 1..13> <payload> <CRC-8 of the payload> <random...>}.
 * <ul>
 * <li>reader, once connected: HELLO {@code 05 <reader id, 2 bytes big-endian> <feature bits,
 * 2 bytes little-endian>}; bit i set means the reader takes keys whose access point type is i
 * (0 personal and time keys, 1 network, 2 encrypted, 3 company). Anything else first is fault 6.</li>
 * <li>phone: the ID of the key MobileIdResolver picks, {@code 01 08 <ID bytes 0..7> [<ID byte 8>]}
 * (buildAddressPacket). With no usable key for those features nothing is sent and the result is
 * EMPTY.</li>
 * <li>reader: the status, {@code 17 xx xx 01} GRANTED, {@code 17 xx xx 04} DENIED,
 * {@code 04 xx xx xx xx xx xx 01} ACCEPTED, {@code 04 xx xx xx xx xx xx 04} UNIDENTIFIED, anything
 * else UNKNOWN (0x17 = 23, isFrame23End1/4 and isFrameStart4End1/4).</li>
 * </ul>
 * A fault (link error, a stored ID that is not 8 or more hex bytes, no progress within the 6000 ms
 * request timeout) ends it as UNKNOWN. The owner hears the status once.
 */
public class AccessRequest extends Request {
    public static final int WAIT_HELLO = 0;
    public static final int SEND_ID = 1;
    public static final int WAIT_STATUS = 2;
    public static final int DONE = 100;

    public final Context context;
    public int progress = WAIT_HELLO;
    public byte[] packet;

    public AccessRequest(ResponseOwner owner, Context context) {
        super(owner);
        this.context = context;
    }

    @Override
    public int progress() {
        return progress;
    }

    @Override
    public byte[] encode(Transport.Settings settings) {
        if (progress != SEND_ID) {
            return null;
        }
        progress = WAIT_STATUS;
        return packet;
    }

    @Override
    public Transport.Fault onData(byte[] data) {
        super.onData(data);
        if (progress == WAIT_HELLO) {
            if (data.length < 5 || data[0] != 5) {
                return new Transport.Fault(6);
            }
            Session.FeatureFlags features = new Session.FeatureFlags();
            int bits = CommonUtilsKt.getLittleEndianShort(data);
            for (int i = 0; i < 16; i++) {
                if ((bits >> i & 1) != 0) {
                    features.getBits().set(i);
                }
            }
            String mobileId = MobileIdResolver.instance.resolveMobileId(context,
                    new Session(features, 0, Session.AuthStatus.UNKNOWN));
            if (mobileId == null) {
                finish(Session.AuthStatus.EMPTY);
            } else {
                try {
                    packet = CommonUtilsKt.buildAddressPacket(mobileId);
                } catch (IllegalArgumentException e) {
                    // a stored ID shorter than 8 bytes or not hex
                    return new Transport.Fault(1, e.toString());
                }
                progress = SEND_ID;
            }
        } else if (progress == WAIT_STATUS) {
            if (CommonUtilsKt.isFrame23End1(data)) {
                finish(Session.AuthStatus.GRANTED);
            } else if (CommonUtilsKt.isFrame23End4(data)) {
                finish(Session.AuthStatus.DENIED);
            } else if (CommonUtilsKt.isFrameStart4End1(data)) {
                finish(Session.AuthStatus.ACCEPTED);
            } else if (CommonUtilsKt.isFrameStart4End4(data)) {
                finish(Session.AuthStatus.UNIDENTIFIED);
            } else {
                finish(Session.AuthStatus.UNKNOWN);
            }
        }
        return null;
    }

    @Override
    public void onFault(Transport.Fault fault) {
        finish(Session.AuthStatus.UNKNOWN);
    }

    private void finish(Session.AuthStatus status) {
        progress = DONE;
        ((ResponseOwner) owner).complete(status);
    }
}
