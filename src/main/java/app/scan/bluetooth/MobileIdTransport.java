/*
 * Reads a mobile ID from a Bluetooth reader through one request and one reply. buildRequest sends
 * the byte 0x0C, followed by the configured ID when one is given. parseResponse decodes the reply
 * and posts the outcome as a message to the owning ScanManager.ScanHandler, setting state to 100
 * when the reply carries an ID frame. reset returns state to 0, and getState exposes it.
 */
package app.scan.bluetooth;

import app.mobileid.bluetooth.Protocol;
import app.util.HexUtils;

import org.lansaria.bluetooth.Transport;

public class MobileIdTransport extends Protocol {
    /**
     * Must be a ScanManager.ScanHandler, because parseResponse casts it in order to post its
     * result messages.
     */
    public final Host host;
    public final String mobileId;
    public int state;

    public interface Host extends Protocol.Listener {}

    public MobileIdTransport(final Host host, final String mobileId) {
        super(host);
        this.host = host;
        this.mobileId = mobileId;
    }

    @Override
    public Transport.Fault parseResponse(final byte[] bytes) {
        // A reply of at least 10 bytes starting with 0x0D carries an ID. A two-byte 0x0D reply
        // with second byte 0x00 or 0x03 maps to fault 9 or 10, and any other reply maps to fault
        // 6.
        if (bytes.length >= 10 && bytes[0] == 0x0D) {
            String mobileId = null;

            if (bytes.length >= 10 && bytes[0] == 0x0D && !isEmptyMobileId(bytes)) {
                // The ID is the hex text of the range starting at index 1 with count 8. When bytes
                // 1 to 8 are all zero the ID stays null, so message 3 is sent instead.
                mobileId = HexUtils.bytesToHexRange(bytes, 1, 8);
            }

            // Message 2 matches the handler's DEVICE_CONNECTED code. arg1 is 1 only in ENCRYPTED
            // mode, and obj is the ID with the hex of byte 9 appended.
            if (mobileId != null) {
                ((ScanManager.ScanHandler) this.host).obtainMessage(2,
                        ScanManager.ScanHandler.ConnectionType.ENCRYPTED.equals(((ScanManager.ScanHandler) this.host).mode) ? 1 : 0,
                        0,
                        mobileId + HexUtils.bytesToHexRange(bytes, 9, 1))
                        .sendToTarget();
            } else {
                ((ScanManager.ScanHandler) this.host).obtainMessage(3).sendToTarget();
            }
            this.state = 100;
            return null;
        } else if (bytes.length == 2 && bytes[0] == 0x0D && bytes[1] == 0x00) {
            return new Transport.Fault(9);
        } else if (bytes.length == 2 && bytes[0] == 0x0D && bytes[1] == 0x03) {
            return new Transport.Fault(10);
        } else {
            return new Transport.Fault(6);
        }
    }

    @Override
    public void reset() {
        this.state = 0;
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public byte[] buildRequest(final Transport.RequestContext request) {
        if (null == mobileId) {
            return new byte[] { (byte) 0x0C };
        } else {
            final byte[] idBytes = HexUtils.hexToBytes(this.mobileId);

            // The frame is always 10 bytes. An 8-byte ID fills indexes 1 to 8 and leaves index 9
            // zero. At most 9 ID bytes are copied, so they always fit after the leading byte.
            final byte[] buffer = new byte[] { (byte) 0x0C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
            System.arraycopy(idBytes, 0, buffer, 1, Math.min(idBytes.length, 9));
            return buffer;
        }
    }

    /**
     * Determine if the reader is responding with an empty mobileId.
     *
     * @param bytes  raw reader response
     *
     * @return true if the mobileId is all zeros.
     */
    private boolean isEmptyMobileId(byte[] bytes) {
        return bytes[1] == 0x00 && bytes[2] == 0x00 && bytes[3] == 0x00 && bytes[4] == 0x00 &&
                bytes[5] == 0x00 && bytes[6] == 0x00 && bytes[7] == 0x00 && bytes[8] == 0x00;
    }
}
