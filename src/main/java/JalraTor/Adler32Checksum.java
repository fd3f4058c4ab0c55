package JalraTor;

/**
 * Implements the Adler-32 algorithm for providing an Adler-32
 * checksum for some sequence of input bytes.
 *
 */
public class Adler32Checksum implements ByteStream {
    /**
     * The Adler-32 modulus, the largest prime below 65536.
     */
    int modulus = 65521;
    /**
     * Running sum of the input bytes.
     */
    int sumA = 1;
    /**
     * Running sum of the values of sumA.
     */
    int sumB = 0;

    /**
     * @param buff   the byte buffer.
     * @param offset the index of the first byte to use.
     * @param count  the number of bytes to use.
     */
    @Override
    public void write(byte[] buff, int offset, int count) {
        // Both sums are reduced each byte, so they stay below 65521 and the int never overflows.
        for (int i = offset; i < offset + count; i++) {
            sumA = (sumA + (buff[i] & 0x00FF)) % modulus;
            sumB = (sumB + sumA) % modulus;
        }
    }

    @Override
    public long getValue() {
        // sumB goes in the high 16 bits and sumA in the low ones; empty input gives 1.
        return ((long) sumB << 16) + sumA;
    }

    /**
     * Convert the 32-bit checksum to a big-endian byte buffer.
     */
    public byte[] toBytes() {
        long sizeV = getValue();
        byte[] xs = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Most significant byte first, e.g. 0x00620062 becomes 00 62 00 62.
            xs[i] = (byte) ((sizeV >> (24 - 8 * i)) & 0x00FF);
        }
        return xs;
    }

}
