/*
 * Wraps an input stream and copies the bytes it reads to a FileLogger under a label, and can log a
 * start message when built. Reads are passed straight through; only bytes actually returned are
 * logged, so end of stream and zero-byte reads log nothing.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class LoggingInputStream2 extends InputStream {
	private String label = "";
	private FileLogger logger = null;
	private InputStream source = null;
	/**
	 * When false, close leaves the source open unless the source is another LoggingInputStream2.
	 */
	private boolean closeSource = true;
	private byte[] singleByte = new byte[1];

	public LoggingInputStream2(InputStream source, FileLogger logger, String label) {
		this(source, logger, label, null, true);
	}

	public LoggingInputStream2(InputStream source, FileLogger logger, String label, String startMessage, boolean canClose) {
		super();
		this.source = source;
		this.logger = logger;
		// A null label becomes empty, so the logger never receives a null label.
		if (label == null) {
			label = "";
		}
		this.label = label;
		this.closeSource = canClose;
		if (this.logger != null && startMessage != null && startMessage.length() > 0) {
			this.logger.writeString(this.label, startMessage);
		}
	}

	@Override
	public int available() throws IOException {
		return source.available();
	}

	@Override
	public int read() throws IOException {
		int byteRead = source.read();
		if (byteRead != -1) {
			// The int from read is narrowed to a byte in a reused one-byte array so it can be
			// logged through writeRange.
			singleByte[0] = (byte) (byteRead & 0xFF);
			if (logger != null) {
				logger.writeRange(label, singleByte, 0, 1);
			}
		}
		return byteRead;
	}

	@Override
	public int read(byte[] input, int pos, int length) throws IOException {
		int bytesRead = source.read(input, pos, length);
		if (bytesRead > 0) {
			if (logger != null) {
				logger.writeRange(label, input, pos, bytesRead);
			}
		}
		return bytesRead;
	}

	@Override
	public void close() throws IOException {
		// A nested logging wrapper is always closed, which then applies that wrapper's own
		// closeSource setting; errors from close are ignored.
		if (closeSource || source instanceof LoggingInputStream2) {
			try {
				source.close();
			} catch (IOException ex) {
			}
		}
	}
}
