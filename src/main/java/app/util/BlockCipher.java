/*
 * Encrypts or decrypts raw blocks with AES in ECB mode without padding, using a 256-bit key built
 * from eight ints. toBytes writes the words in order, each little-endian, so a word 0x04030201
 * becomes bytes 01 02 03 04 in the key. A block whose length is not a multiple of 16 makes doFinal
 * fail, and every security exception is rethrown unchecked as IllegalStateException.
 */
package app.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 on single 16-byte blocks (ECB, no padding).
 */
public class BlockCipher {

    /**
     * A 256-bit key held as eight ints, stored little-endian.
     */
    public static class DemandIdBlock {
        public final int[] words;

        public DemandIdBlock(int w0, int w1, int w2, int w3, int w4, int w5, int w6, int w7) {
            this.words = new int[] { w0, w1, w2, w3, w4, w5, w6, w7 };
        }

        public byte[] toBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            for (int word : words) {
                buffer.putInt(word);
            }
            return buffer.array();
        }
    }

    public static byte[] encrypt(DemandIdBlock key, byte[] block) {
        return apply(Cipher.ENCRYPT_MODE, key, block);
    }

    public static byte[] decrypt(DemandIdBlock key, byte[] block) {
        return apply(Cipher.DECRYPT_MODE, key, block);
    }

    private static byte[] apply(int mode, DemandIdBlock key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key.toBytes(), "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
