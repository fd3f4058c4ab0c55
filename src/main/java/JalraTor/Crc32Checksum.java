package JalraTor;

import java.util.zip.CRC32;

/**
 * CRC-32 with the zip and gzip polynomial. An instance sums the bytes written to it; the static
 * update advances a bare 32-bit register by one byte, as the zip key schedule does.
 */
public class Crc32Checksum implements ByteStream {

    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    private final CRC32 crc = new CRC32();

    public static int update(int register, byte value) {
        return TABLE[(register ^ value) & 0xFF] ^ (register >>> 8);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        crc.update(buf, off, len);
    }

    @Override
    public long getValue() {
        return crc.getValue();
    }
}
