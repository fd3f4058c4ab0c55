package JalraTor;

/**
 * Minimal checksum sink; getValue() reports the checksum of all bytes written.
 */
public interface ByteStream {
        void write(byte[] buf, int off, int len);
        long getValue();
}
