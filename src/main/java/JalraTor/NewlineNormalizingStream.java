/*
 * Rewrites line endings so that a lone CR, a lone LF and a CRLF pair all come out as CRLF. For
 * example, the bytes a CR b LF c CR LF read back as a CR LF b CR LF c CR LF.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class NewlineNormalizingStream extends InputStream
{
	private InputStream source = null;
	/**
	 * Holds the line-end byte just replaced by CR, whose LF half has not been returned yet; -1
	 * means none.
	 */
	private int pendingByte = -1;
	private boolean skipNextLf = false;

	NewlineNormalizingStream(InputStream source) throws IOException
	{
		this.source = source;
	}

	@Override
	public int read() throws IOException
	{
		if (pendingByte != -1)
		{
			// After an input CR, an LF that follows directly belongs to the same pair and must be
			// dropped.
			if (pendingByte == '\r')
				skipNextLf = true;
			pendingByte = -1;
			return '\n';
		}
		
		int nextByte = source.read();
		
		//skipNextLf is true if the previous byte was '\r'
		if (skipNextLf)
		{
			skipNextLf = false;
			// The flag is cleared first, so the recursive read runs at most one level deep.
			if (nextByte == '\n')
				//skip current byte
				return read();
		}
		
		if (nextByte == '\r' || nextByte == '\n')
		{
			pendingByte = nextByte;
			return '\r';
		}
		else
		{
			return nextByte;
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException
	{
		int index = offset;
		
		// The loop also stops at the end of the buffer, so fewer than count bytes can be returned
		// even before end of stream.
		for (int p = 0; p < count && index < buffer.length; p++,index++)
		{
			int nb = read();
			if (nb == -1)
			{
				// end of stream before any byte was read
				if (index == offset)
					return -1;
				break;
			}
			buffer[index] = (byte)nb;
		}
		
		return index-offset;
	}
}
