package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Helper class to decode gzip/deflate contents.
 *
 */
class ContentDecoder
{
	private boolean useDefaultDecoder;
	private DecoderBase altDecoder;
	private InflaterWrapper decoder;
	private ByteAccumulator gzipStream;
	private ByteAccumulator output;
	private byte[] chunk;
	private String encoding;
	private InputStream stream;
	private boolean passThrough;
	private ByteAccumulator deflateStream;

	public ContentDecoder() {
		useDefaultDecoder = true;
		altDecoder = null;
		decoder = null;
		gzipStream = null;
		output = null;
		chunk = null;
		encoding = null;
		stream = null;
		passThrough = false;
		deflateStream = null;
	}

	/**
	 * Resets decoder wrapper.
	 */
	public void reset() {
		decoder = null;
		altDecoder = null;
		gzipStream = null;
		if (output != null)
			output.clear();
		encoding = null;
		stream = null;
		deflateStream = null;
	}

	/**
	 * Returns value of default decoder selector.
	 *
	 * @return Default decoder selection flag.
	 */
	public boolean isDefaultDecoder() {
		return useDefaultDecoder;
	}

	/**
	 * Sets default decoder selector.
	 *
	 * @param value New default decoder selection flag.
	 */
	public void setDefaultDecoder(boolean value) {
		useDefaultDecoder = value;
	}

	/**
	 * Gets encoding in use.
	 *
	 * @return Raw encoding option. (gzip or deflate)
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Sets encoding to use.
	 *
	 * @param value Raw encoding option. (gzip or deflate)
	 */
	public void setEncoding(String value) {
		// Any other value is ignored and leaves the previous state in place.
		if (value.equals("gzip") || value.equals("deflate")) {
			gzipStream = value.equals("gzip") ? new ByteAccumulator() : null;
			deflateStream = value.equals("deflate") ? new ByteAccumulator() : null;
			if (chunk == null)
				chunk = new byte[65536];
			if (output == null)
				output = new ByteAccumulator(65536);
			else
				output.clear();
			if (useDefaultDecoder)
				decoder = new InflaterWrapper();
			else
				altDecoder = new DecoderBase();
			encoding = value;
		}
	}

	/**
	 * Collect incoming compressed bytes and decode them.
	 *
	 * @param input Incoming bytes to collect.
	 * @param offset Starting offset within the input buffer.
	 * @param length Number of input bytes to read.
	 * @return True if the bytes were decoded, or false if more
	 *   header data is expected.
	 */
	public boolean decode(byte[] input, int offset, int length) throws DriverException2 {
		// The header is parsed from the start of everything accumulated so far; each call returns
		// false until the whole header has arrived.
		if (gzipStream != null) {
			gzipStream.append(input, offset, length);

			int pos = 0;
			byte[] bytes = gzipStream.toByteArray();

			if (pos + 3 > bytes.length)
				return false;

			// Magic bytes and method 8 (deflate); -0x75 is 0x8b as a signed byte.
			if (bytes[pos++] != 0x1f || bytes[pos++] != -0x75 || bytes[pos++] != 8)
				throw new DriverException2(102, "The GZIP header is invalid.");

			if (pos + 7 > bytes.length)
				return false;

			byte flag = bytes[pos++];
			// Bits 0xd0 are rejected; bit 1 (header CRC), 2 (extra), 3 (name) and 4 (comment) are
			// handled below.
			if ((flag & 0xd0) != 0) // reject unsupported flag bits
				throw new DriverException2(102, "The GZIP header is invalid.");

			// Skips the 4-byte modification time, the extra-flags byte and the OS byte, 10 header
			// bytes in total.
			pos += 4; pos++; pos++;

			if ((flag & 4) != 0) {
				if (pos + 2 > bytes.length)
					return false;

				byte val1 = bytes[pos++];
				if (val1 == -1)
					throw new DriverException2(102, "The GZIP header is invalid.");
				val1 &= 0xff;

				byte val2 = bytes[pos++];
				if (val2 == -1)
					throw new DriverException2(102, "The GZIP header is invalid.");
				val2 &= 0xff;

				// Extra field length is little-endian, e.g. bytes 0x05,0x01 give 5 + 256 = 261.
				int len = (short) val1 + ((short) val2 << 8);
				if (pos + len > bytes.length)
					return false;
				for (int z = 0; z < len; z++)
					pos++;
			}

			if ((flag & 8) != 0) {
				// Name and comment are zero-terminated; running off the end means the terminator
				// has not arrived yet.
				while (pos < bytes.length && bytes[pos++] != 0)
					;
				if (pos >= bytes.length)
					return false;
			}

			if ((flag & 16) != 0) {
				while (pos < bytes.length && bytes[pos++] != 0)
					;
				if (pos >= bytes.length)
					return false;
			}

			if ((flag & 2) != 0) {
				if (pos + 2 > bytes.length)
					return false;
				pos++; pos++;
			}

			// Everything after the header is the deflate body; clearing both accumulators makes
			// later calls feed bytes straight to the decoder.
			input = StringUtils3.copyOfRange(bytes, pos, bytes.length - pos);
			offset = 0;
			length = input.length;
			gzipStream = null;
			deflateStream = null;
		}

		if (deflateStream != null) {
			deflateStream.append(input, offset, length);

			if (deflateStream.size() < 2)
				return false;

			int cmf = deflateStream.byteAt(0) & 0xff;
			int flg = deflateStream.byteAt(1) & 0xff;

			// A zlib wrapper is recognised by 0x78 and one of the common FLG values and stripped,
			// so raw and zlib-wrapped deflate are both accepted.
			if (cmf == 0x78 && (flg == 0x01 || flg == 0x5e || flg == 0x9c || flg == 0xda))
				input = deflateStream.copyFrom(2);
			else
				input = deflateStream.getBuffer();

			offset = 0;
			length = input.length;
			deflateStream = null;
		}

		int iterations = 0;

		// Output holds only the bytes decoded by this call, not the whole stream.
		output.rewind();
		if (useDefaultDecoder) {
			decoder.setInput(input, offset, length);
			// Loops while input remains so one call drains everything supplied, a 64 KB chunk at a
			// time.
			while (true) {
				int bytesRead = decoder.inflate(chunk, 0, chunk.length);
				output.append(chunk, 0, bytesRead);
				if (decoder.getRemaining() <= 0)
					break;
			}
		}
		else {
			altDecoder.setInput(input, offset, length);
			while (true) {
				int bytesRead = altDecoder.decode(chunk, 0, chunk.length);
				output.append(chunk, 0, bytesRead);
				if (altDecoder.getRemaining() <= 0)
					break;
			}
		}

		return true;
	}

	/**
	 * Decodes a whole gzip or deflate body.
	 *
	 * @param data The encoded body.
	 * @param encoding Content-Encoding value. (gzip or deflate)
	 * @param out Receives the decoded bytes.
	 * @return True if the body was decoded into out, false if the encoding is
	 *   not supported or the header is cut short or invalid.
	 */
	public static boolean decode(byte[] data, String encoding, OutputStream out) {
		if (data == null || encoding == null)
			return false;
		ContentDecoder contentDecoder = new ContentDecoder();
		contentDecoder.setEncoding(encoding.trim().toLowerCase());
		try {
			if (contentDecoder.getEncoding() == null || !contentDecoder.decode(data, 0, data.length))
				return false;
			out.write(contentDecoder.getRawOutput(), 0, contentDecoder.getDecodedLength());
		} catch (DriverException2 e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Retrieve decompressed bytes.
	 *
	 * @return a new byte array containing the decompressed bytes.
	 */
	public byte[] getDecodedBytes() {
		// Returns a copy; getRawOutput exposes the internal buffer, which may be longer than
		// getDecodedLength.
		return output.toByteArray();
	}

	/**
	 * Returns the length of decompressed bytes.
	 *
	 * @return Length of decoded output stream.
	 */
	public int getDecodedLength() {
		return output.size();
	}

	/**
	 * Returns underlying output byte array.
	 *
	 * @return The output buffer.
	 */
	public byte[] getRawOutput() {
		return output.getBuffer();
	}

	/**
	 * Returns pass-through mode.
	 *
	 * @return Pass-through mode.
	 */
	public boolean isPassThrough() {
		return passThrough;
	}

	/**
	 * Sets pass-through mode.
	 *
	 * @param value New pass-through mode.
	 */
	public void setPassThrough(boolean value) {
		passThrough = value;
	}

	/**
	 * Returns the stream most recently created by wrapStream.
	 *
	 * @return The compressing stream, or null.
	 */
	public InputStream getStream() {
		return stream;
	}

	/**
	 * Wrap input stream with a gzip compression stream.
	 *
	 * @param input Original byte buffer.
	 * @param inputStream Original data input stream.
	 * @param streaming Whether to return a wrapping stream instead of compressing everything up front.
	 * @return A new compressing stream based on the original stream.
	 */
	public InputStream wrapStream(byte[] input, InputStream inputStream, boolean streaming) throws IOException {
		stream = null;
		if (streaming) {
			stream = new GzipCompressingStream(input, inputStream);
			return stream;
		}

		// Non-streaming mode compresses the whole buffer and stream up front into memory.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(baos);

		if (input != null && input.length > 0)
			gzip.write(input, 0, input.length);

		if (inputStream != null) {
			int count = 0;
			byte[] buffer = new byte[4096];
			// Stops on a zero-length read as well as end of stream.
			while ((count = inputStream.read(buffer, 0, buffer.length)) > 0)
				gzip.write(buffer, 0, count);
		}

		// finish writes the gzip trailer before the bytes are captured.
		gzip.finish();
		gzip.close();
		stream = new ByteArrayInputStream(baos.toByteArray());
		return stream;
	}
}
