package app.util;

public enum Checksum {
    /**
     * CRC-8/MAXIM (Dallas 1-Wire): reflected polynomial 0x8C, initial value 0, no final XOR.
     */
    Dallas;

    /**
     * Checksum of data[from] to data[to], both included.
     */
    public int compute(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i <= to; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
