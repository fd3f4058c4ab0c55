/*
 * Collects written bytes in a 131072-byte buffer and hands them to a CompressedStream in blocks.
 * Each write, including the array forms, stores one byte at a time. A full buffer, flush or close
 * passes the filled prefix to sink.writeBlock and resets the count.
 */
package JalraTor;

import java.io.IOException;

class ChunkedOutputStream2 extends java.io.OutputStream {
	private CompressedStream sink = null;

	protected byte[] buffer = new byte[131072];

	protected int count;

	ChunkedOutputStream2(CompressedStream sink) {
		this.sink = sink;
	}

	@Override
	public void write(int b) throws java.io.IOException {
		// The check runs before storing, so a full buffer is only sent when one more byte arrives.
		if (count >= 131072) {
			flushBuffer();
		}

		buffer[count++] = (byte) (b & 0xFF);
	}

	@Override
	public void write(byte[] b) throws java.io.IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws java.io.IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0)
				|| ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}

		for (int i = 0; i < len; i++) {
			write(b[(off + i)]);
		}
	}

	@Override
	public void flush() throws java.io.IOException {
		flushBuffer();
	}

	@Override
	public void close() throws IOException {
		flushBuffer();
	}

	/**
	 * Sends count bytes even when count is zero, and throws if no sink was given.
	 */
	protected void flushBuffer() throws ProtocolException {
		if (sink == null) {
			throw new ProtocolException(106, PgpUtil.errorMessage(106));
		}

		sink.writeBlock(buffer, count);
		count = 0;
	}

}
