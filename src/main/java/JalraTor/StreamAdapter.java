/*
 * Presents a ByteReader as an InputStream, passing single-byte and ranged reads straight through,
 * so their return values are the reader's own.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class StreamAdapter extends InputStream {
    private ByteReader source = null;

    StreamAdapter(ByteReader source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        return this.source.readByte();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return this.source.read(buffer, offset, length);
    }
}
