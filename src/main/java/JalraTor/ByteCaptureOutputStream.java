/*
 * Buffers every byte written in a ByteQueue and returns it on demand; close only blocks later
 * writes and keeps what was already captured.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects the bytes written to it until they are taken
 * with toByteArray.
 */
class ByteCaptureOutputStream extends OutputStream {
    private ByteQueue buffer = new ByteQueue();
    private boolean closed = false;

    @Override
    public void write(int ch) throws IOException {
        if (closed) {
            throw new IOException("Output stream was already closed.");
        }
        // Keeps only the low eight bits, as OutputStream.write(int) requires, so 0x1FF is stored
        // as the byte 0xFF.
        buffer.add((byte)(ch & 0xff));

    }

    @Override
    public void write(byte b[], int offset, int length)
        throws IOException {
        if (closed) {
            throw new IOException("Output stream was already closed.");
        }
        buffer.addRange(b, offset, length);
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }

    public byte[] toByteArray() {
        byte result[] = buffer.toArray();
        // Emptying the queue makes each call return only the bytes written since the previous
        // call.
        buffer.clear();
        return result;
    }
}
