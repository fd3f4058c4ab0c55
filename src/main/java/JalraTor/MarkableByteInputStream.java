/*
 * Reads from a byte array held in memory through the stream-reader interface. position is the
 * index of the last byte consumed, so every read pre-increments it and available returns limit
 * minus (position + 1), e.g. 10 bytes after 3 reads gives 10 - 3 = 7. mark and reset give a
 * single-use restore point.
 */
package JalraTor;

import java.io.IOException;

public class MarkableByteInputStream extends AbstractStreamReader
{
    private static byte[] EMPTY_BYTES = new byte[0];
    
    private byte[] buffer;
    private int position;
    private int limit;
    /**
     * -2 means no mark is set; -1 is a valid mark taken before the first read.
     */
    private int markedPosition = -2;

    public MarkableByteInputStream(byte[] bytes)
    {
        position = -1;
        
        if (bytes != null)
        {
            buffer = bytes;
            limit = bytes.length;
        }
        else
        {
            buffer = EMPTY_BYTES;
            limit = 0;
        }
    }

    /**
     * The bytes are in memory: there is nothing to open or to release.
     */
    @Override
    public void open() throws IOException
    {
    }

    @Override
    public void close() throws IOException
    {
    }

    @Override
    public int readRawByte() throws IOException
    {
        return buffer[++position];
    }

    @Override
    public void mark() throws IOException
    {
        markedPosition = position;
    }

    @Override
    public void reset() throws IOException
    {
        // After restoring, the mark is dropped, so a second reset without a new mark leaves
        // position where it is.
        if (markedPosition > -2)
        {
            position = markedPosition;
        }
        
        markedPosition = -2;
    }

    @Override
    public void seek(int value) throws IOException
    {
        // After seek(n), the next read returns the byte at index n.
        position = value - 1;
    }

    @Override
    public int available() throws IOException
    {
        return limit - (position + 1);
    }

    @Override
    public boolean hasMore() throws IOException
    {
        return (position + 1 < limit);
    }

    @Override
    public void skip(int value) throws IOException
    {
        position += value;
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        // Masks off the sign: byte 0xFF reads as 255 here but as -1 from readRawByte.
        return 0xFF & ((int)buffer[++position]);
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException
    {
        System.arraycopy(buffer, position + 1, target, offset, length);
        position += length;
        return length;
    }
}
