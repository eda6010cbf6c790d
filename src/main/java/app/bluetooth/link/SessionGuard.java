/*
 * Turns payloads of 1 to 13 bytes into 18-byte frames and back. encodeFrame builds a 16-byte block
 * of random filler, a length byte, the payload and a checksum, encrypts it with BlockCipher, and
 * wraps it in the 0xbe marker and an outer checksum. feed passes bytes to a FrameParser whose
 * callback reverses these steps and hands the payload to listener. feed requires settings, which
 * only encodeFrame sets here.
 */
package app.bluetooth.link;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import app.util.BlockCipher;
import app.util.Checksum;
import org.lansaria.bluetooth.Transport;

public class SessionGuard implements FrameCodec {
    public static final Transport.Settings DEFAULT_SETTINGS = new Transport.Settings(0, 80);

    public final Callback callback = new Callback() {
        // frame: marker, 16-byte encrypted block, checksum
        @Override
        public void onFrameReceived(byte[] frame, int length) {
            if (listener != null && length >= 18) {
                byte[] block = new byte[16];
                System.arraycopy(frame, 1, block, 0, 16);
                byte[] plain = BlockCipher.decrypt(cipherKey, block);
                if (plain.length == 16) {
                    // The decrypted block holds the filler at byte 0, the length at byte 1, then
                    // the payload and its checksum. For a 5-byte payload end is 7, so bytes 2 to 6
                    // are returned.
                    int payloadLength = plain[1] & 0xff;
                    if (payloadLength <= 13) {
                        int crc = Checksum.Dallas.compute(plain, 2, payloadLength + 1) & 0xff;
                        int end = payloadLength + 2;
                        if (crc == (plain[end] & 0xff)) {
                            listener.onFrame(Arrays.copyOfRange(plain, 2, end));
                        }
                    }
                }
            }
        }
    };
    public final FrameParser parser = new FrameParser((byte) 0xbe, 1, 1, 16, callback) {
    };
    public final BlockCipher.DemandIdBlock cipherKey;
    public Transport.Settings settings;
    public FrameListener listener;

    public SessionGuard() {
        super();
        this.cipherKey = new BlockCipher.DemandIdBlock(
                0x00000000,
                0x00000000,
                0x00000000,
                0x00000000,
                0x00000000,
                0x00000000,
                0x00000000,
                0x00000000);
    }

    public void feed(byte[] data) {
        Objects.requireNonNull(settings);
        parser.feed(data, 0, data.length);
    }

    public byte[] encode(byte[] payload) {
        return encodeFrame(payload, DEFAULT_SETTINGS);
    }

    public byte[] encodeFrame(byte[] payload, Transport.Settings settings) {
        this.settings = settings;
        // 13 is the most that fits in 16 bytes after the filler, length and checksum bytes.
        if (payload.length < 1 || payload.length > 13) {
            throw new IllegalArgumentException();
        }

        byte[] frame = new byte[18];
        Random random = new SecureRandom();
        byte[] block = new byte[16];
        // Bytes not overwritten below stay random, so equal payloads encrypt to different blocks.
        random.nextBytes(block);
        block[1] = (byte) (payload.length & 0xFF);
        System.arraycopy(payload, 0, block, 2, payload.length);
        int crc = Checksum.Dallas.compute(payload, 0, payload.length - 1);
        block[payload.length + 2] = (byte) (crc & 0xFF);

        byte[] encrypted = BlockCipher.encrypt(cipherKey, block);
        System.arraycopy(encrypted, 0, frame, 1, encrypted.length);

        frame[0] = (byte) 0xbe;

        // This checksum covers frame bytes 0 to 15, the range that FrameParser's crcStage checks
        // against byte 17.
        int frameCrc = Checksum.Dallas.compute(frame, 0, 16);
        frame[frame.length - 1] = (byte) (frameCrc & 0xFF);

        return frame;
    }
}
