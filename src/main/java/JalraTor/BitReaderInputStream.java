/*
 * Exposes a BitBuffer as a byte InputStream: when the buffer is empty, read asks the flusher to
 * readAll, then returns the next eight bits.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class BitReaderInputStream extends InputStream {
	private BitBuffer reader = null;
	private RegisteredStreamReader flusher = null;

	public BitReaderInputStream(BitBuffer reader, RegisteredStreamReader flusher) {
		this.reader = reader;
		this.flusher = flusher;
	}

	@Override
	public int read() throws IOException {
		if (reader.isEmpty()) {
			flusher.readAll();
		}
		return reader.readBitsStrict(8);
	}
}
