package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Reads the bytes of a Blob, at most limit of them; the blob's stream is opened on the first read.
 */
class BlobStream extends InputStream {
	private Blob blob;
	private int limit;
	private int count;
	private InputStream source;

	public BlobStream(Blob blob, int limit) {
		this.blob = blob;
		this.limit = limit;
	}

	private InputStream getSource() throws IOException {
		if (this.source == null) {
			try {
				this.source = this.blob.getBinaryStream();
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		return this.source;
	}

	@Override
	public int read() throws IOException {
		if (this.count >= this.limit) {
			return -1;
		}
		int b = getSource().read();
		if (b != -1) {
			this.count++;
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (this.count >= this.limit) {
			return -1;
		}
		int n = getSource().read(buffer, offset, Math.min(length, this.limit - this.count));
		if (n > 0) {
			this.count += n;
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		if (this.source != null) {
			this.source.close();
		}
	}
}
