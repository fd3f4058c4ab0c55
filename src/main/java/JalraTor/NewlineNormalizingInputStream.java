package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers input from the {@link InputStream} that is passed to its constructor,
 * optionally converting newlines to <code>"\r\n"</code>.
 * 
 */
class NewlineNormalizingInputStream extends InputStream
{

	/** The internal buffer. */
	private byte[] buffer = new byte[4096];

	/** The position in the internal buffer. */
	private int pos = 0;

	/** The upper limit of the data in the buffer. */
	private int count = 0;

	/** The source input stream. */
	private InputStream source = null;

	/** <code>true</code> if newlines should be normalized; otherwise <code>false</code>. */
	private boolean normalize = false;

	/**
	 * Creates a new <code>NewlineNormalizingInputStream</code>.
	 * 
	 * @param source the source input stream.
	 */
	public NewlineNormalizingInputStream(InputStream source)
	{
		this.source = source;
	}

	/**
	 * Creates a new <code>NewlineNormalizingInputStream</code>.
	 * 
	 * @param source the source input stream.
	 * @param normalize <code>true</code> if newlines should be normalized; 
	 *    otherwise <code>false</code>.
	 */
	public NewlineNormalizingInputStream(InputStream source, boolean normalize)
	{
		this(source);
		this.normalize = normalize;
	}

	/**
	 * Returns the number of bytes available for reading in the internal buffer 
	 * plus the bytes available in the source stream.
	 * 
	 * @throws IOException if an error occurs reading the bytes.
	 * 
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException
	{
		// The sum is clamped at zero so a negative count never reaches callers.
		int i = this.count - this.pos + this.source.available();
		return (i > 0) ? i : 0;
	}

	/**
	 * Reads the next bytes from the input stream and places them into the 
	 * specified byte array buffer.
	 * 
	 * @param b the destination buffer.
	 * @param off offset in the destination buffer at which to start storing bytes.
	 * @param len maximum number of bytes to read.
	 * 
	 * @return the total number of bytes read, or <code>-1</code> if the end 
	 *    of the source stream has been reached.
	 *    
	 * @throws IOException if an error occurs reading the bytes.
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int bytesRead = 0;
		while (bytesRead < len)
		{
			// Is it necessary to fill the internal buffer again?
			if (this.pos >= this.count)
			{
				// Fill internal buffer.
				fill();
				// A count of 0 after fill means the source is exhausted; partial data is returned
				// before -1 is reported.
				if (this.count == 0)
				{
					// Returning summary of bytes read.
					return (bytesRead == 0) ? -1 : bytesRead;
				}
			}
			int bytesToRead = len - bytesRead;
			if ((this.count - this.pos) < bytesToRead)
			{
				bytesToRead = this.count - this.pos;
			}
			System.arraycopy(this.buffer, this.pos, b, off, bytesToRead);
			this.pos += bytesToRead;
			off += bytesToRead;
			bytesRead += bytesToRead;
		}
		return bytesRead;
	}

	/**
	 * Reads the next bytes from the input stream and places them into the 
	 * specified byte array buffer.
	 * 
	 * @param b the destination buffer.
	 * 
	 * @return the total number of bytes read, or <code>-1</code> if the end 
	 *    of the source stream has been reached.
	 *    
	 * @throws IOException if an error occurs reading the bytes.
	 * 
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	/**
	 * Returns the next byte from the stream (an integer in the range 
	 * <code>0</code> to <code>255</code>).
	 * 
	 * @return the next byte from the stream.
	 * 
	 * @throws IOException if an error occurs reading the bytes, or if there 
	 *    are no more bytes to read.
	 */
	@Override
	public int read() throws IOException
	{
		// Is it necessary to fill the internal buffer again?
		if (this.pos >= this.count)
		{
			// Fill internal buffer.
			fill();
			if (this.count == 0)
			{
				// Unlike the InputStream contract, end of data throws here instead of returning
				// -1.
				throw new IOException("No more data.");
			}
		}

		return ((int)this.buffer[this.pos++] & 0xff);
	}

	/**
	 * Closes the underlying source stream.
	 * 
	 * @throws IOException if an error occurs closing the stream.
	 * 
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		this.source.close();
	}

	/**
	 * Pushes the specified bytes back in front of the unread bytes.
	 * 
	 * @param unparsedBytes the bytes to read next.
	 */
	public void unread(byte[] unparsedBytes)
	{
		// Pushed-back bytes go before the unread remainder; the new buffer is at least 4096 so
		// later fills fit.
		int size = unparsedBytes.length + this.count - this.pos;
		byte[] newBuffer = new byte[(size > 4096) ? size : 4096];
		System.arraycopy(unparsedBytes, 0, newBuffer, 0, unparsedBytes.length);
		System.arraycopy(this.buffer, this.pos,
										 newBuffer, unparsedBytes.length,
										 this.count - this.pos);
		this.buffer = newBuffer;
		this.pos = 0;
		this.count = size;
	}

	/**
	 * Reads bytes from the source stream into the internal buffer, converting
	 * newlines to <code>"\r\n"</code> if normalization is enabled.
	 * 
	 * @throws IOException if an error occurs reading the bytes.
	 */
	private void fill() throws IOException
	{
		if (this.normalize)
		{
			// Read one byte less than the buffer size so that a byte following
			// a trailing <CR> still fits into the buffer.
			this.count = this.pos = 0;
			// Reserving one slot lets a CR at the end be joined with its following byte, so a CRLF
			// split across reads is not doubled into CR CR LF.
			this.count = this.source.read(this.buffer, this.pos, 4096 - 1);
			if (this.count < 0)
			{
				this.count = 0;
			}
			if (this.count > 0)
			{
				if ((this.buffer[this.count - 1] == '\r')
						&& (this.source.read(this.buffer, this.count, 1) == 1))
				{
					// Last byte is a <CR>; keep the byte that follows it
					// in this buffer as well.
					this.count += 1;
				}
				// Normalize the newline on the buffer.
				ByteQueue queue = new ByteQueue(this.count);
				int start = 0;
				for (int i = 0; i < this.count; i++)
				{
					// Only a LF without a preceding CR in this buffer becomes CRLF; existing CRLF
					// pairs pass unchanged.
					if ((this.buffer[i] == '\n')
							&& (i == 0 || (i > 0 && this.buffer[i - 1] != '\r')))
					{
						queue.appendRange(this.buffer, start, i);
						queue.appendText("\r\n");
						start = i + 1;
					}
				}
				if (start < this.count)
				{
					queue.appendRange(this.buffer, start, this.count);
				}

				// Is the buffer big enough to contain all of the processed data?
				if (queue.size() <= 4096)
				{
					// Reuse the existing buffer.
					System.arraycopy(queue.toBytes(), 0, this.buffer, 0, queue.size());
				}
				else
				{
					// Buffer wasn't big enough, so use the queue's buffer.
					this.buffer = queue.toBytes();
				}
				// Reset the counts.
				this.count = queue.size();
			}
		}
		else
		{
			this.count = this.pos = 0;
			this.count = this.source.read(this.buffer, this.pos, 4096);
			if (this.count < 0)
			{
				this.count = 0;
			}
		}
	}
}
