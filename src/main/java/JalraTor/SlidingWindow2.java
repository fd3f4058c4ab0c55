package JalraTor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * LZ77 decompression sliding window / ring buffer.
 *
 * <p>Holds decompressed output while supporting back-reference copies
 * via circular index arithmetic, bulk drain to consumers, and partial
 * match state for resuming after buffer boundaries.</p>
 *
 */
public final class SlidingWindow2
{
    private final byte[] buffer;

    private int readPos;
    private int writePos;
    private int highWater;
    private int limit;

    // partial match state for resume after buffer full
    private int pendingLength;
    private int pendingDistance;

    /**
     * Creates a sliding window with the given buffer size.
     *
     * @param size buffer capacity
     * @param dictionary optional dictionary to prefill
     */
    public SlidingWindow2(int size, byte[] dictionary)
    {
        this.buffer = new byte[size];
        this.readPos = 0;
        this.writePos = 0;
        this.highWater = 0;
        this.limit = 0;

        if (dictionary != null) {
            // Only the last size bytes of a longer dictionary are kept, and readPos starts after
            // them so the dictionary is never drained as output.
            writePos = Math.min(dictionary.length, size);
            highWater = writePos;
            readPos = writePos;
            System.arraycopy(dictionary, dictionary.length - writePos,
                buffer, 0, writePos);
        }
    }

    /** Resets the window for a new block. */
    public void reset()
    {
        readPos = 0;
        writePos = 0;
        highWater = 0;
        limit = 0;
        // Clears only the last byte; the other old data stays and is guarded by highWater being
        // reset to 0.
        buffer[buffer.length - 1] = 0;
    }

    /**
     * Sets the write limit.
     *
     * <p>If there's not enough room in the buffer for the requested
     * size, limit is set to the buffer end.</p>
     *
     * @param size max bytes to write
     */
    public void setLimit(int size)
    {
        if (buffer.length - writePos <= size) {
            limit = buffer.length;
        }
        else {
            limit = writePos + size;
        }
    }

    /** Returns true if more space is available before the limit. */
    public boolean hasRemaining()
    {
        return writePos < limit;
    }

    /** Returns true if a partial match is pending from resume state. */
    public boolean hasPending()
    {
        return pendingLength > 0;
    }

    /** Current write position. */
    public int position()
    {
        return writePos;
    }

    /**
     * Reads a byte at distance positions back from the write head.
     *
     * @param distance distance in the back
     * @return the byte value as int (0-255)
     */
    public int peekBack(int distance)
    {
        int idx = writePos - distance - 1;
        // The distance reaches past the start of the buffer, so the index wraps to the end;
        // writePos 2 with distance 5 reads buffer.length - 4.
        if (distance >= writePos) {
            idx += buffer.length;
        }
        return buffer[idx] & 0xFF;
    }

    /** Writes a literal byte at the current write position. */
    public void putByte(byte value)
    {
        buffer[writePos++] = value;
        if (highWater < writePos) {
            highWater = writePos;
        }
    }

    /**
     * Copies length bytes from distance positions back,
     * using circular index arithmetic.
     *
     * <p>If the match would exceed the write limit, the copy is
     * truncated and pending state is saved for resume.</p>
     *
     * @param distance back distance (0-based)
     * @param length number of bytes to copy
     * @throws IOException if distance is negative or not below high water
     */
    public void copyMatch(int distance, int length) throws IOException
    {
        // Bytes at and beyond highWater were never written, so a distance must fall inside data
        // already produced.
        if (distance < 0 || distance >= highWater) {
            throw new InvalidDistanceException();
        }

        // Bytes beyond the limit are stored in pendingLength and pendingDistance, and flushPending
        // copies them later from the same distance.
        int avail = Math.min(limit - writePos, length);
        pendingLength = length - avail;
        pendingDistance = distance;

        int position = writePos - distance - 1;
        if (distance >= writePos) {
            position += buffer.length;
        }

        // The copy goes byte by byte so that an overlapping match, with distance below length,
        // repeats bytes it has just written, as LZ77 requires.
        do {
            buffer[writePos++] = buffer[position++];
            if (position == buffer.length) {
                position = 0;
            }
        } while (--avail > 0);

        if (highWater < writePos) {
            highWater = writePos;
        }
    }

    /**
     * Resumes a pending partial match from suspend state.
     *
     * @throws IOException if the pending distance is invalid
     */
    public void flushPending() throws IOException
    {
        if (pendingLength > 0) {
            copyMatch(pendingDistance, pendingLength);
        }
    }

    /**
     * Reads raw (stored/uncompressed) bytes directly into the window.
     *
     * @param stream source stream
     * @param length bytes to read
     * @throws IOException on read error
     */
    public void readFrom(DataInputStream stream, int length) throws IOException
    {
        int available = Math.min(buffer.length - writePos, length);
        stream.readFully(buffer, writePos, available);
        writePos += available;
        if (highWater < writePos) {
            highWater = writePos;
        }
    }

    /**
     * Drains decompressed bytes to the output array.
     *
     * <p>Copies from readPos to writePos. If writePos has reached
     * the buffer end, wraps to 0. Returns the number of bytes drained
     * (writePos - readPos).</p>
     *
     * @param output destination array
     * @param offset starting offset in output
     * @return bytes drained
     */
    public int drainTo(byte[] output, int offset)
    {
        int avail = writePos - readPos;
        // Once writing reaches the buffer end, writePos wraps to 0 before the copy, and readPos
        // follows it, so the next drain starts at the front.
        if (writePos == buffer.length) {
            writePos = 0;
        }
        System.arraycopy(buffer, readPos, output, offset, avail);
        readPos = writePos;
        return avail;
    }

}
