/*
 * Compresses and decompresses data as one continuous zlib session in each direction. compress
 * lazily builds a single deflater over a shared byte buffer, and each call writes, flushes and
 * drains that buffer, so compression state carries over between calls and the peer must inflate
 * the outputs in the same order. On the inflate side, setInput must run before readInflated, since
 * it creates the inflater on first use and only appends to its input afterwards. decompress chains
 * the two, reading until the inflater yields nothing.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class DeflateCodec {

    private ByteArrayOutputStream output = null;
    private GrowableByteInputStream inputStream = null;
    private ZlibOutputStream deflaterStream = null;
    private ZlibInputStream inflaterStream = null;
    /**
     * Applied only when the deflater is first created, so calling setLevel after the first
     * compress leaves the level unchanged.
     */
    private int level = 4;

    public DeflateCodec() {
    }

    public byte[] compress(byte[] input) throws ProtocolException {
        return compress(input, 0, input.length);
    }

    public byte[] compress(byte[] input, int offset, int length) throws ProtocolException {
        try {
            byte[] result;

            // We use one output stream for the whole session, so only
            // initialize the first time the method is called.

            if (output == null) {
                output = new ByteArrayOutputStream();
                deflaterStream = new ZlibOutputStream(output);

                // Sync flush makes flush() emit everything written so far, so each call returns a
                // complete chunk the peer can inflate at once.
                deflaterStream.setSyncFlush(true);
                deflaterStream.setLevel(level);
            }

            deflaterStream.write(input, offset, length);
            deflaterStream.flush();

            result = output.toByteArray();

            // Emptying the buffer makes the next call return only the bytes its own input
            // produced.
            output.reset();

            return result;
        } catch (IOException ioe) {
            throw new ProtocolException(ioe);
        }
    }

    public byte[] decompress(byte[] buf, int offset, int length)
            throws ProtocolException {
        byte[] buffer = new byte[2000];
        int read;
        ByteQueue result = new ByteQueue();

        setInput(buf, offset, length);

        // Stops at the first read returning 0 or -1; input longer than one 2000-byte chunk simply
        // loops again.
        while ((read = readInflated(buffer, 0, buffer.length)) > 0) {
            result.write(buffer, 0, read);
        }

        return result.toByteArray();
    }

    public void setInput(byte[] buf, int offset, int length) {
        try {
            if (inputStream == null) {
                inputStream = new GrowableByteInputStream(ByteUtil.copy(buf, offset, length));
                inflaterStream = new ZlibInputStream(inputStream);

                inflaterStream.markEndOfData(true);
                inflaterStream.setZeroAtEnd(true);
            } else {
                // Later input is appended rather than starting a new inflater, keeping inflate
                // state across messages.
                inputStream.append(buf, offset, length);
            }
        } catch (IOException ioe) {
            throw new ProtocolException(ioe);
        }
    }

    public int readInflated(byte[] out, int offset, int length) {
        try {
            return inflaterStream.read(out, offset, length);
        } catch (IOException ioe) {
            throw new ProtocolException(ioe);
        }
    }

    public void closeStreams() {
        try {
            if (deflaterStream != null)
                deflaterStream.close();
            if (inflaterStream != null)
                inflaterStream.close();
        } catch (IOException ioe) {
            throw new ProtocolException(ioe);
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
