package JalraTor;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array whose backing buffer can be worked on in place; getBuffer gives that
 * buffer, of which the first size() bytes are written.
 */
class ByteArrayBuilder extends ByteArrayOutputStream {
    public byte[] getBuffer() {
        return buf;
    }
}
