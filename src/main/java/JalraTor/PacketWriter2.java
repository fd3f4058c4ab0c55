package JalraTor;

import java.io.IOException;

/**
 * Collects the bytes of outgoing packets until they are handed to the session writer.
 */
abstract class PacketWriter2 {

    public abstract void write(byte[] data, int offset, int length) throws IOException;

    public abstract int size() throws IOException;

    /**
     * The backing bytes; only the first size() of them are data.
     */
    public abstract byte[] toByteArray() throws IOException;

    public abstract void reset() throws IOException;
}
