package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * A readable source of bytes with a known length and position, which hands out the stream it
 * reads from.
 */
interface InputStreamSource
{
	int read(byte[] buffer, int offset, int count) throws IOException;

	long getPosition();

	long getLength();

	InputStream getInputStream();

	void close() throws IOException;
}
