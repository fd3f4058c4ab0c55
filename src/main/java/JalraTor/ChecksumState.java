package JalraTor;

import java.util.zip.CRC32C;

/**
 * Running CRC-32C (Castagnoli) of the bytes passed to update, as the Snappy framing format
 * requires before it masks the value.
 */
public class ChecksumState {
    private final CRC32C crc = new CRC32C();

    public void update(byte[] buffer, int offset, int length) {
        crc.update(buffer, offset, length);
    }

    public long getValue() {
        return crc.getValue();
    }
}
