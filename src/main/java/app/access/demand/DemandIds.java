/*
 * Holds demand and session UUIDs and converts demand ids between raw bytes and the eight-int
 * DemandIdBlock form. It also converts a UUID to 16 bytes and holds a small label/detail/code
 * record. The byte layouts differ: fromBytes reads little-endian ints, while toBytes writes the
 * UUID big-endian.
 */
package app.access.demand;

import java.nio.ByteBuffer;
import java.util.UUID;

import app.util.BlockCipher.DemandIdBlock;
import app.lib.common.data.block.UByteBlockKt;

public class DemandIds {
    /**
     * Fixed demand id given as eight 32-bit ints, which is the same 32-byte size that fromBytes
     * accepts.
     */
    public static final DemandIdBlock fixedDemandId = new DemandIdBlock(-2084658916, -1523279691, 227976017, 1331110099, 2137325827, -1050070171, 1349831955, -1612217311);

    public final UUID demandUuid;
    public final UUID sessionUuid;

    public DemandIds(UUID demandUuid, UUID sessionUuid) {
        this.demandUuid = demandUuid;
        this.sessionUuid = sessionUuid;
    }

    /**
     * Reads eight little-endian ints at offsets 0, 4, …, 28. For example, leading bytes 01 00 00
     * 00 make the first word 1. Any length other than exactly 32 is rejected before reading.
     */
    public static DemandIdBlock fromBytes(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("DemandId length must be 32!");
        return new DemandIdBlock(
            UByteBlockKt.readIntLE(bytes, 0),
            UByteBlockKt.readIntLE(bytes, 4),
            UByteBlockKt.readIntLE(bytes, 8),
            UByteBlockKt.readIntLE(bytes, 12),
            UByteBlockKt.readIntLE(bytes, 16),
            UByteBlockKt.readIntLE(bytes, 20),
            UByteBlockKt.readIntLE(bytes, 24),
            UByteBlockKt.readIntLE(bytes, 28)
        );
    }

    /**
     * ByteBuffer writes big-endian by default, so the most significant half of the UUID fills
     * bytes 0–7 and the least significant half fills bytes 8–15.
     */
    public static byte[] toBytes(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    public static class DemandInfo {
        public final String code;
        public final String detail;
        public final String label;

        /**
         * The parameter order (label, detail, code) differs from the field declaration order, so
         * check argument positions when calling it.
         */
        public DemandInfo(String label, String detail, String code) {
            this.label = label;
            this.detail = detail;
            this.code = code;
        }
    }
}
