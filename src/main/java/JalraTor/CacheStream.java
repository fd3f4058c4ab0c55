package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The cached copy of a template's output. What is written is kept until close, which stores it
 * in the cache file; the script may name or clear the file and its key while the template runs,
 * and with no file named nothing is stored.
 */
class CacheStream extends OutputStream {
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private String file;
	private String key;

	public CacheStream(String file, String key) {
		this.file = file;
		this.key = key;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public void write(int b) {
		content.write(b);
	}

	@Override
	public void write(byte[] data, int offset, int length) {
		content.write(data, offset, length);
	}

	@Override
	public void close() throws IOException {
		if (file != null) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				content.writeTo(out);
			}
		}
		content.reset();
	}
}
