/*
 * Reads several input streams one after another as if they were one stream, moving to the next
 * each time the current one reports end of data. The index current only moves forward, so a stream
 * that is exhausted is not read again. close works on every stream whatever the current position.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

public class ConcatInputStream extends InputStream {

	private final InputStream[] streams;
	private int current;

	public ConcatInputStream(InputStream...streams) {
		this.streams = streams;
		this.current = 0;
	}
	
	@Override
	public int read() throws IOException {
		if(this.current >= this.streams.length)
			return -1;
		else {
			if(this.streams[this.current] == null)
				throw new IllegalStateException("Encountered invalid stream!");
			else {
				int data = this.streams[this.current].read();
				if(data == -1) {
					this.current++;
					// Recursing after advancing skips any run of empty streams. Once current
					// passes the last stream, the call returns -1.
					return this.read();
				} else
					return data;
			}
		}
	}

	@Override
	public int available() throws IOException {
		int ret = 0;
		for(int i = this.current; i < this.streams.length; i++) {
			ret += this.streams[i].available();
		}
		return ret;
	}

	@Override
	public void close() throws IOException {
		IOException first = null;
		for(InputStream stream : this.streams) {
			if(stream == null)
				continue;
			try {
				stream.close();
			} catch(IOException e) {
				// Only the first close failure is kept and rethrown, and only after every stream
				// has been tried, so one failing stream does not leave the others open.
				if(first == null)
					first = e;
			}
		}
		if(first != null)
			throw first;
	}

	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null) 
			throw new NullPointerException();
		else if (off < 0 || len < 0 || len > b.length - off) 
			throw new IndexOutOfBoundsException();
		else if (len == 0) 
			return 0;
		else {
			int off0 = off;
			// The loop keeps filling the buffer across stream boundaries until len bytes are read
			// or every stream is exhausted. For example, asking for 10 bytes from streams holding
			// 4 and 8 copies 4 and then 6.
			while (this.current < this.streams.length && len > 0) {
				if(this.streams[this.current] == null)
					throw new IllegalStateException("Encountered invalid stream!");
				else {
					int bytes = this.streams[this.current].read(b, off, len);
					if(bytes == -1) 
						this.current++;
					else {
						off += bytes;
						len -= bytes;
					}
				}
			}
			// -1 is reported only when nothing at all was copied, which keeps the InputStream
			// end-of-stream contract.
			return off == off0 ? -1 : off - off0;
		}
	}

}
