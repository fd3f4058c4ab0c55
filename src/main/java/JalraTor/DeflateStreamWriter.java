/*
 * Compresses bytes written to it with an EncoderStream, a DeflateEncoder by default, and sends the
 * output to an OutputSink. Input is fed in slices of at most 1000 bytes, and output is drained
 * through one 4096-byte buffer. finish() flushes pending output and commits without ending the
 * stream, while close() ends the stream and commits.
 */
package JalraTor;

import java.io.IOException;

class DeflateStreamWriter {
	protected SeededByteMixer cipher = null;

	private byte[] buffer = null;
	protected EncoderStream deflater = null;
	protected OutputSink output = null;

	public DeflateStreamWriter(OutputSink output, EncoderStream deflater) {
		this.output = output;
		this.buffer = new byte[4096];
		this.deflater = deflater;
	}

	public DeflateStreamWriter(OutputSink output) {
		this(output, new DeflateEncoder());
	}

	public OutputSink getOutput() {
		return output;
	}

	public void setLevel(int level) {
		if (deflater instanceof DeflateEncoder)
			((DeflateEncoder) deflater).setLevel(level);
	}

	private int deflateChunk() throws IOException {
		int n = deflater.deflate(buffer, 0, buffer.length);

		processOutput(buffer, n);

		return n;
	}

	public void processOutput(byte[] temp, int n) throws IOException {

		// Each byte is XORed with the next key byte, and then the mixer is fed the unencrypted
		// byte, so the keystream depends on the plain data.
		if (cipher != null) {
			for (int i = 0; i < n; i++) {
				byte b = (byte) (temp[i] ^ cipher.nextKeyByte());
				cipher.mixByte(temp[i]);

				temp[i] = b;
			}

		}

		if (n > 0)
			output.write(temp, 0, n);

	}

	public void write(byte[] buf, int offs, int len) throws IOException {

		while (len > 0) {
			// Example: a len of 2500 goes in as slices of 1000, 1000 and 500.
			int n = len < 1000 ? len : 1000;

			deflater.setInput(buf, offs, n);

			while (true) {
				if (deflater.needsInput())
					break;

				// No output while input remains means the encoder cannot progress.
				if (deflateChunk() <= 0 && !deflater.needsInput())
					throw new IOException("Failed to deflate input.");

			}

			len -= n;
			offs += n;

		}

	}

	public void finish() throws IOException {

		deflater.flush();

		while (true) {
			if (deflater.isFlushed())
				break;

			deflateChunk();
		}

		output.commit();
	}

	public void close() throws IOException {

		deflater.finish();

		while (true) {
			if (deflater.finished())
				break;

			if (deflateChunk() <= 0 && !deflater.finished())
				throw new ProtocolException(199, "Unable to deflate all input.");

		}

		int n = deflater.readPending(buffer, 0, buffer.length);

		if (n > 0)
			output.write(buffer, 0, n);

		output.commit();
	}

	public void flush() throws IOException {
		output.flush();
	}

	// -- Internal output helpers.

	protected void writeShort(int n) throws IOException {
		// Little-endian: 0x1234 writes 0x34 then 0x12. writeInt and writeLong build on this, low
		// half first.
		output.write((byte) n);
		output.write((byte) (n >> 8));
	}

	protected void writeInt(int n) throws IOException {
		writeShort(n);
		writeShort(n >> 16);
	}

	protected void writeLong(long n) throws IOException {
		writeInt((int) n);
		writeInt((int) (n >> 32));
	}

}
