package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * bitPos counts bits read from buffer[0]; byteLimit is the count of valid bytes. Bits are read
 * least significant first.
 */
class BitInputBuffer
{
    byte[] buffer = new byte[65536];
    int bitPos = 0;
    int byteLimit = 0;

    /// <summary>
    /// Moves the current buffer contents back so that all unread data is at the front of the buffer.
    /// </summary>
    public void compact()
        {
        // Remove any bytes that have already been read.
        int size = bitPos / 8;
        byteLimit -= size;
        // Only whole bytes already read are dropped; for bitPos 19 that is 2 bytes, leaving bitPos
        // 3.
        System.arraycopy(buffer, size, buffer, 0, byteLimit);

        // Set the new bit position for the data in the buffer.
        bitPos %= 8;
        }

    /// <summary>
    /// Verifies whether the buffer contains a group of specified bits.
    /// </summary>
    /// <param name="numBits">The size of the bit grouping to verify</param>
    /// <returns>Whether the buffer contains a complete bit grouping</returns>
    public boolean hasBits(int numBits)
        {
        int len = byteLimit;
        // byteLimit is rounded down to a multiple of numBits and then scaled to bits; for
        // byteLimit 10 and numBits 4 that gives 8 bytes, or 64 bits.
        len -= (len % numBits);
        len *= 8;

        return (bitPos >= len);
        }

    /// <summary>
    /// Populates the buffer with data from the input stream.
    /// </summary>
    /// <param name="stream">Provides the input stream to read from.</param>
    /// <returns>Returns the number of bytes read into the buffer.</returns>
    public int fill(InputStream stream) throws IOException
        {
        // Shift leftover bytes to front of array
        compact();

        // Read more data into buffer, and reset the byte limit
        int bytesRead = stream.read(buffer, byteLimit, buffer.length - byteLimit - 1);
        if (bytesRead <= 0)
            return bytesRead;

        byteLimit += bytesRead;

        return bytesRead;
        }

    /// <summary>
    /// Gets the number of bits remaining in the stream.
    /// </summary>
    /// <returns>Returns the number of bits remaining in the stream.</returns>
    public int bitsRemaining()
        {
        int bytesLeft = byteLimit - (bitPos / 8);
        return (bytesLeft * 8) - (bitPos % 8);
        }

    /// <summary>
    /// Reads the next few bits and advances the read position.
    /// </summary>
    /// <remarks>
    /// This method reads from at most three bytes, so it handles up to 24 bits.
    /// </remarks>
    /// <param name="numBits">Provides the number of bits to read.</param>
    /// <returns>Returns the next few bits as an integer.</returns>
    public int readBits(int numBits)
        {
        int pos = bitPos / 8;
        // Three bytes are always read, so up to 16 bits may lie past byteLimit and may be stale
        // data; masking keeps only numBits.
        int val = (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8) |
                        ((buffer[pos + 2] & 0xff) << 16);

        val >>= (bitPos % 8);

        // The mask keeps the low numBits bits; for numBits 5 it is 0x1f.
        val &= ~(0xffffffff << numBits);

        bitPos += numBits;

        return val;
        }

    /// <summary>
    /// Advances the read pointer until it aligns with the given byte size.
    /// </summary>
    /// <remarks>
    /// This is useful when the next value in the stream should start at a byte-boundary.
    /// </remarks>
    /// <param name="numBytes">The number of bytes to align to.</param>
    public void alignToBoundary(int numBytes)
        {
        int numBits = numBytes * 8;
        // Rounds bitPos up to the next multiple of numBytes*8; for numBytes 1, bitPos 9 becomes 16
        // and 16 stays 16.
        bitPos = (numBits - 1) + bitPos - (((numBits - 1) + bitPos) % numBits);
        }
}
