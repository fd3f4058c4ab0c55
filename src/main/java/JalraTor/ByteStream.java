package JalraTor;

/**
 * Minimal write sink; size() reports the total number of bytes held.
 */
public interface ByteStream {
        void write(byte[] buf, int off, int len);
        long size();
}
