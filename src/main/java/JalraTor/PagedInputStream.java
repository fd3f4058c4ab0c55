package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class PagedInputStream extends InputStream
{
	private CompressedStream source = null;
	/**
	 * Holds one 128 KiB block; bufferPos to bufferLimit is the unread part.
	 */
	protected byte[] buffer = new byte[0x20000];
	protected int bufferPos, bufferLimit;

	PagedInputStream(CompressedStream source) {
		this.source = source;
	}

	/**
	 * Reads and returns the next byte from the page.
	 *
	 * @return int -1 indicates end-of-stream or location in page where no more data is available.
	 * @throws IOException
	 */
	@Override
	public int read() throws IOException
	{
		int result = -1;
		if (bufferPos >= bufferLimit) {
			fillBuffer();
			// A limit of 0 after refilling means the source returned no data and is treated as end
			// of stream.
			if (bufferLimit == 0) {
				return result;
			}
		}
		result = (((int) buffer[bufferPos++]) & 0xff);
		return result;
	}

	@Override
	public int read(byte[] bytes) throws IOException
	{
		return read(bytes, 0, bytes.length);
	}

	/**
	 * Reads and returns the bytes from the page.
	 *
	 * @param bytes byte[]
	 * @param off int
	 * @param len int
	 * @throws IOException
	 * @return int -1 indicates end-of-stream or location in page where no more data is available.
	 */
	@Override
	public int read(byte[] bytes, int off, int len) throws IOException
	{
		if (bytes == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > bytes.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		
		// The first byte is read separately so end of stream returns -1 rather than 0.
		int c = read();
		if (c == -1) {
			return -1;
		}
		
		bytes[off] = (byte)c;
		int i = 1;
		
		// An IOException after the first byte ends the read early and returns the bytes already
		// copied.
		try {
			for ( ; i < len ; i++) {
				c = read();
				if (c == -1) {
					break;
				}
				bytes[off + i] = (byte)c;
			}
		} catch (IOException ee) {
		}
		return i;
	}

	/**
	 * Low level method to load the next block of data out of the page.  If no source
	 * is attached, a ProtocolException is thrown.  If end of page is reached, the buffer
	 * is emptied.
	 *
	 * @throws ProtocolException
	 */
	protected void fillBuffer() throws ProtocolException {
		if (source == null) {
			throw new ProtocolException(105, PgpUtil.errorMessage(105));
		}
		bufferPos = 0;
		bufferLimit = 0;
		// A count of zero or less leaves the buffer empty, which read reports as end of stream.
		int count = source.readBlock(buffer, 0x20000);
		if (count > 0) {
			bufferLimit = count;
		}
	}
}
