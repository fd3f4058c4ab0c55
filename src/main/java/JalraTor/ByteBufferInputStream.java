/*
 * Serves bytes appended into a ByteQueue as an InputStream, with readPos holding the index of the
 * last byte returned and -1 meaning none yet. Reading past the end clears the queue, so bytes
 * appended later are read from the start.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class ByteBufferInputStream extends InputStream {
    private ByteQueue buffer;
    private int readPos;

    public ByteBufferInputStream() {
        buffer = new ByteQueue();
        readPos = -1;
    }

    public void appendBytes(byte[] data) {
        buffer.addAll(data);
    }

    public void appendRange(byte[] data, int offset, int length) {
        buffer.add(data, offset, length);
    }

    public void discardConsumed() {
        if (readPos >= 0) {
            int len = buffer.size();
            if (len > 0) {
                buffer.removeRange(0, readPos + 1);
                readPos = -1;
            }
        }
    }

    public int read() throws IOException {
        readPos++;
        if (readPos < 0 || readPos >= buffer.size()) {
            readPos = -1;
            buffer.clear();
            return -1;
        }
        // Masking with 0xff maps the signed byte to 0..255, which keeps -1 free to mean end of
        // stream.
        return buffer.byteAt(readPos) & 0xff;
    }

    public int available() throws IOException {
        if (readPos < 0) {
            return buffer.size();
        }
        return buffer.size() - readPos - 1;
    }

    public void close() throws IOException {
        buffer.clear();
        readPos = -1;
    }
}
