package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * One-way digest of a host or domain name: SHA-256 of the lowercased (Locale.US) UTF-8 text as 64
 * lowercase hex characters, so host case does not matter.
 */
public class DomainHash {
    private static final DomainHash INSTANCE = new DomainHash();

    public static DomainHash getInstance() {
        return INSTANCE;
    }

    public String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(text.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
