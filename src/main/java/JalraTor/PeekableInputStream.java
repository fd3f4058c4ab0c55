/*
 * Reads the wrapped stream through a 64 KB buffer, and hasBuffered lets a caller check whether
 * bytes are ready without consuming any. All reads share bufferPos and bufferLength.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class PeekableInputStream extends InputStream
{
	private InputStream input;
	private byte[] buffer;
	/**
	 * May hold -1 after end of stream, which read() passes on as its result.
	 */
	private int bufferLength;
	private int bufferPos;

	public PeekableInputStream(InputStream in) {
		input = null;
		buffer = new byte[65536];
		bufferLength = 0;
		bufferPos = 0;
		this.input = in;
	}

	public boolean hasBuffered () throws IOException
	{
		if (bufferPos >= bufferLength)
		{
			// Blocks until the wrapped stream returns data or ends.
			bufferLength = input.read (buffer);
			bufferPos = 0;
		}
		return bufferPos < bufferLength;
	}
	
	@Override
	public int available () throws IOException {
		// Counts only the wrapped stream's bytes, not those already held in the buffer.
		return input.available ();
	}

	@Override
	public int read () throws IOException
	{
		if (bufferPos >= bufferLength)
		{
			bufferLength = input.read (buffer);
			bufferPos = 0;
		}
		// Returns -1 at end of stream, or 0 if the wrapped read returned 0.
		return bufferLength > 0 ? (buffer[bufferPos++] & 0xff) : bufferLength;
	}
	
	@Override
	public int read (byte [] buffer) throws IOException {
		return read (buffer, 0, buffer.length);
	}

	@Override
	public int read (byte [] buffer, int offset, int count) throws IOException
	{
		int bytesCopied = 0;
		int valuesRead = 0;	
		
		// Keeps refilling until count bytes are copied, so one call can block across several
		// wrapped reads.
		while (bytesCopied < count)
		{
			if (bufferPos >= bufferLength)
			{
				bufferLength = input.read (this.buffer);
				bufferPos = 0;
			}
			
			if (bufferLength <= 0) // EOF
				return bytesCopied == 0 ? -1 : bytesCopied;
			
			valuesRead = Math.min (bufferLength - bufferPos, count - bytesCopied);
			System.arraycopy (this.buffer, bufferPos, buffer, offset, valuesRead);
			bufferPos += valuesRead;
			bytesCopied += valuesRead;
			offset += valuesRead;
		}
		
		return bytesCopied;
	}
	
	@Override
	public void close () throws IOException {
		input.close ();
	}
}
