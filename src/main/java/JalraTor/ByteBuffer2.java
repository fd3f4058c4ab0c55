package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
   LZ buffer
 */
public class ByteBuffer2 {
    /**
     * Sliding window over an input stream for match finding; bytes before start are history kept
     * for back references.
     */
    public byte [] buffer;

    InputStream input;
    int fillLimit;
    boolean eof;
    int maxStart;

    public int start;

    public int size;

    /** Current position relative to start. */
    public int position;
    int keepSize;
    int keepSizeAfter;

    /** Number of bytes read into the buffer after start. */
    public int available;

    public  int getAvailable() {
        return available - position;
    }

    /**
      Moves the data still needed to the beginning of the buffer.
     */
    public void moveToStart() {
        // Keeps keepSize bytes behind the current position, plus one extra byte when there is
        // room. Example: start 100, position 50, keepSize 40 gives offset 110 then 109.
        int ofs = start + position - keepSize;
        if (ofs > 0) { ofs--; }

        int count = start + available - ofs;
        for (int i = 0; i < count; i++) {
            buffer[i] = buffer[(i + ofs)];
        }

        start -= ofs;
    }

    /** Adds more data to the buffer. */
    public void fillBuffer() throws IOException {
        // After end of input no further reads are tried.
        if (eof) { return; }
        while(true) {
            // Free space left after the data already held; zero means the buffer is full.
            int read = 0 - start + size - available;
            if (read == 0) {
                break;
            }
            int n = input.read(buffer, start + available, read);
            if (n == -1) {
                // At end of input the limit becomes all data, capped so start plus limit never
                // passes maxStart.
                fillLimit = available;
                if (start + fillLimit > maxStart) {
                    fillLimit = (maxStart - start);
                }
                eof = true;
                break;
            } else {
                available += n;
                // The limit trails available data by keepSizeAfter so lookahead is always present.
                if (available >= position + keepSizeAfter) {
                    fillLimit = available - keepSizeAfter;
                }
            }
        }
    }

    void releaseBuffer() {
        buffer = null;
    }

    /** Allocates or re-allocates the buffer. */
    public void init(int keepSize, int keepSizeAfter, int reserveSize) {
        this.keepSize = keepSize;
        this.keepSizeAfter = keepSizeAfter;
        int bufferSize = keepSize + keepSizeAfter + reserveSize;
        // The array is reused when the required size is unchanged.
        if (buffer == null || size != bufferSize) {
            releaseBuffer();
            size = bufferSize;
            buffer = new byte[ size ];
        }
        maxStart = size - keepSizeAfter;
    }

    public void setInput(InputStream stream) {
        input = stream;
    }

    /** Detaches the current input stream. */
    public void detachInput() {
        input = null;
    }

    public void reset() throws IOException {
        start = 0;
        position = 0;
        available = 0;
        eof = false;
        fillBuffer();
    }

    /**
      Advances the position by one byte. When the fill limit is passed,
      moves the data to the start of the buffer if needed and reads more
      from the input stream.
     */
    public void advance() throws IOException {
        position++;
        // Passing the fill limit compacts the buffer only when the window nears its end, then
        // refills.
        if (position > fillLimit) {
            if (start + position > maxStart) {
                moveToStart();
            }
            fillBuffer();
        }
    }

	public byte byteAt(int offset) {
		return buffer[ (start + position + offset) ];
	}

	public int matchLength(int offset, int distance, int maxLength) {
		// Near end of input the match is capped to the bytes actually read.
		if (eof && (position + offset + maxLength > available)) {
			maxLength = (available - (position + offset));
		}
		int len = 0;
		// Distance is zero-based, so distance 0 compares with the byte immediately before.
		distance++;
		int bpos1 = (start + position + offset);
		int bpos2 = (bpos1 - distance);
		while((len < maxLength) && (buffer[bpos1 + len] == buffer[ (bpos2 + len) ])) {
			len++;
		}
		return len;
	}

	/**
	 * Moves the window forward by count bytes while keeping the absolute position unchanged.
	 */
	public void skip(int count) {
		start += count;
		fillLimit -= count;
		position -= count;
		available -= count;
	}

}
