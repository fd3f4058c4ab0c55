package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts what is written to it with AES in CBC mode, PKCS7 padding and the IV ahead of the data,
 * as BlockCipherInputStream reads it back. Whole buffers are encrypted as they fill; the last,
 * padded block is written when the stream is closed.
 */
class BlockCipherOutputStream extends OutputStream
{
    protected AesCipher cipher;

    private OutputStream target;
    private byte[] buffer;
    private int bufferLength;
    private boolean closed;
    private static final int BUFFER_SIZE = 8192;

    public BlockCipherOutputStream(OutputStream target, byte[] key) throws DataFormatException
    {
        this.target = target;
        this.cipher = BlockCipherInputStream.createCipher(key);
        this.buffer = new byte[BUFFER_SIZE];
    }

    @Override
    public void write(byte[] buf, int offset, int length) throws IOException
    {
        if (closed) throw new IOException("The stream is closed.");

        while (length > 0)
        {
            // A full buffer is held back until more data comes, so the final call always has
            // data to pad.
            if (bufferLength == buffer.length)
            {
                target.write(this.cipher.encryptBlocks(buffer, false));
                bufferLength = 0;
            }

            int len = Math.min(buffer.length - bufferLength, length);
            System.arraycopy(buf, offset, buffer, bufferLength, len);
            bufferLength += len;
            offset += len;
            length -= len;
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void close() throws IOException
    {
        if (closed) return;
        closed = true;

        byte[] last = new byte[bufferLength];
        System.arraycopy(buffer, 0, last, 0, bufferLength);
        target.write(this.cipher.encryptBlocks(last, true));
        target.close();
    }
}
