/*
 * In-memory input stream over a byte array that append can extend while it is read; count is the
 * read position, and read compacts the array once more than 65536 bytes have been consumed.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class GrowableByteInputStream extends InputStream
{
	int    count  = 0;
	byte[] buffer = null;
	
	public GrowableByteInputStream(byte[] input)
	{
		buffer = input;
	}
	
	public void append(byte[] data, int off, int len)
	{
		// Grows the array to exactly len + count, keeping its old contents, then copies data in
		// starting at the read position count.
		if (len + count > buffer.length)
		{
			byte[] b = new byte[buffer.length];
			
			System.arraycopy(buffer, 0, b, 0, buffer.length);
			
			buffer = new byte[len + count];
			
			System.arraycopy(b, 0, buffer, 0, b.length);
		}
		
		System.arraycopy(data, off, buffer, count, len);
	}
	
	@Override
	public int read()
	{
		if (count > 65536)
		{
			byte[] b = new byte[buffer.length - count];
			
			System.arraycopy(buffer, count, b, 0, buffer.length - count);
			
			buffer = b;
			count = 0;
		}
		
		// Masking returns the byte as 0 to 255, so -1 can only mean no data is left.
		return count < buffer.length ? buffer[count++] & 0xFF : -1;
	}
	
	@Override
	public int read(byte[] input) throws IOException
	{
		return read(input, 0, input.length);
	}
	
	@Override
	public int read(byte[] input, int offset, int length) throws IOException
	{
		int i = 0, value = -1;
		
		// A null input makes this consume bytes without storing them; the result is the number
		// read, which is 0 at the end of data.
		for (i = 0; i < length; i++)
		{
			value = read();
			
			if (value == -1)
			{
				break;
			}
			
			if (input != null)
			{
				input[offset + i] = (byte) value;
			}
		}
		
		return i;
	}
}
