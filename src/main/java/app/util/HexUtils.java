/*
 * Converts between hex strings and byte arrays, writing lowercase output from HEX_DIGITS. Each
 * byte becomes a high-nibble character followed by a low-nibble character, and hexToBytes applies
 * the reverse pairing.
 */
package app.util;

public class HexUtils {
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        if (len % 2 != 0) throw new IllegalArgumentException("Length must be even");
        byte[] out = new byte[len / 2];
        // Each character pair forms one byte, for example "1f" gives (1 << 4) + 15 = 31.
        // Character.digit also accepts uppercase letters.
        for (int i = 0; i < len; i += 2) out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        return out;
    }

    public static String bytesToHex(byte[] bytes) {
        return new String(generateHexString(bytes));
    }

    private static char[] generateHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int j = 0;
        for (int i = 0; i < bytes.length; i++) {
            int lowIndex = j + 1;
            // The & 255 mask stops a negative byte from sign-extending. For 0xAB (-85), 0xAB >> 4
            // = 10 gives 'a', and 0xAB & 15 = 11 gives 'b', so the pair is "ab".
            hexChars[j] = HEX_DIGITS[(bytes[i] & 255) >> 4];
            j = lowIndex + 1;
            hexChars[lowIndex] = HEX_DIGITS[bytes[i] & 15];
        }
        return hexChars;
    }

    public static String bytesToHexRange(byte[] bytes, int offset, int length) {
        // offset + length may equal bytes.length, so the range can end exactly at the last byte. A
        // range past the end is rejected.
        if (length + offset > bytes.length) throw new IllegalArgumentException("Length must be less than buffer size");
        char[] hexChars = new char[length * 2];
        int j = 0;
        while (j < hexChars.length) {
            int lowIndex = j + 1;
            hexChars[j] = HEX_DIGITS[(bytes[offset] & 255) >> 4];
            j = lowIndex + 1;
            hexChars[lowIndex] = HEX_DIGITS[bytes[offset] & 15];
            offset++;
        }
        return new String(hexChars);
    }
}
