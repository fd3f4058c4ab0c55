package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.IOException;

// Reads at most limit bytes from the wrapped stream.
public class LimitedInputStream extends ByteArrayInputStream 
{
	private int limit;
	private int count;  
	private ByteArrayInputStream source;

	/**
	 * The base array is empty; all reading goes to source, and count tracks bytes consumed against
	 * limit.
	 */
	public LimitedInputStream(ByteArrayInputStream source, int limit) 
	{
		super(new byte[0]);
		this.limit = limit;
		this.count = 0;
		this.source = source;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	@Override
	public synchronized int read() 
	{
		int nextCharacter = -1;
		if (count < limit) 
		{
			nextCharacter = source.read();
			if (nextCharacter != -1) 
			{
				count++;
			}
		}

		return nextCharacter;
	}

	/**
	 * Reads some number of bytes from the input stream.
	 *
	 * @param buffer the buffer into which the data is read.
	 * @return the total number of bytes read into the buffer, or -1 is there
	 *         is no more data because the end of the stream has been reached.
	 */
	@Override
	public int read(byte buffer[]) throws IOException 
	{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Reads up to len bytes of data from the input stream into an array
	 * of bytes, but never past the limit.
	 *
	 * @param buffer destination buffer.
	 * @param off    offset at which to start storing bytes.
	 * @param len    maximum number of bytes to read.
	 * @return       the number of bytes read, or -1 if the end of
	 *               the stream has been reached.
	 */
	@Override
	public synchronized int read(byte[] buffer, int off, int len) 
	{
		int numberOfBytesRead = -1;

		if (count + len <= limit) {
			numberOfBytesRead = source.read(buffer, off, len);
			if (numberOfBytesRead != 0 && numberOfBytesRead != -1) 
			{
				// Counts the requested len, not the bytes actually returned, so a short read still
				// uses up the full len of the limit.
				count += len;			
			}
		}
		else {
			// Reads only what remains before the limit, which is 0 once the limit is reached, so 0
			// rather than -1 comes back then.
			numberOfBytesRead = source.read(buffer, off, limit-count);
			if (numberOfBytesRead != 0 && numberOfBytesRead != -1) 
			{
				count = limit;			
			}
		}
		return numberOfBytesRead;
	}

	/**
	 * Skips bytes of input from this input stream, but never past the limit.
	 *
	 * @param toSkip the number of bytes to be skipped.
	 * @return  the actual number of bytes skipped.
	 */
	@Override
	public long skip(long toSkip) 
	{
		long skipped;
		// Example: with limit 10 and count 8, skip(5) skips at most 2 bytes.
		if (count + toSkip <= limit) 
		{
			skipped = source.skip(toSkip);
			count += (int)skipped;
		}
		else {
			toSkip = limit-count;
			skipped = source.skip(toSkip);
			count += (int)skipped;
		}
		return skipped;
	}

	/**
	 * Returns the number of bytes that can be read from this input
	 * stream without blocking.
	 *
	 * @return the number of bytes that can be read from this input stream
	 *         without blocking.
	 */
	@Override
	public synchronized int available() 
	{
		// The smaller of the bytes left under the limit and the bytes source can supply.
		return Math.min(limit-count, source.available());
	}
}
