package JalraTor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Collects the bytes of a response and reads them back as bytes or as text in its encoding
 * (UTF-8 until another is set).
 */
class DataBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private Charset encoding = Charset.forName("UTF-8");

	void clear() {
		bytes.reset();
	}

	void append(byte[] data, int offset, int length) throws ConnectorException {
		if (data == null || offset < 0 || length < 0 || offset + length > data.length)
			throw new ConnectorException("500", "Invalid range " + offset + "+" + length + " of the response data.");
		bytes.write(data, offset, length);
	}

	void setEncoding(String name) throws ConnectorException {
		try {
			encoding = Charset.forName(name);
		} catch (IllegalArgumentException e) {
			throw new ConnectorException("500", "Unsupported encoding: " + name + ".");
		}
	}

	String getText() {
		return new String(bytes.toByteArray(), encoding);
	}

	/**
	 * The text in the encoding set last.
	 */
	String getEncodedText() {
		return getText();
	}

	byte[] toByteArray() {
		return bytes.toByteArray();
	}
}
