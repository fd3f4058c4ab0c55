/*
 * Decodes an incoming CMS content stream, which may be wrapped in blocks and base64-encoded, and
 * inflates its payload into a DataReceiver. decompress sends raw bytes through the chunk reader,
 * an optional Base64Decoder and the CmsContentInfo decoder, which is handed this sink as its
 * writer. Content reaching write is gathered in a 64 KiB buffer and inflated once the buffer would
 * fill. finish must come last: it pushes through what the chunk reader and buffer still hold,
 * marks that output as last, and fails if the decoder has not finished.
 */
package JalraTor;

class DecompressingSink implements ByteArrayWriter {
	private DataReceiver output = null;
	private CmsContentInfo decoder = null;
	/**
	 * Decoded input bytes the decoder has not yet consumed; they are put in front of the next
	 * call's input.
	 */
	private byte[] pending = new byte[0];
	/**
	 * Number of valid bytes at the front of buffer that are waiting to be inflated.
	 */
	private int pendingLength = 0;
	private byte[] buffer = new byte[65536];
	private DeflateCodec decompressor = new DeflateCodec();
	private Base64Decoder base64Decoder = null;
	private PemParser chunkReader = new PemParser();
	private boolean textMode = false;

	DecompressingSink(DataReceiver source, String mimeHeader, boolean isTextMode) {
		output = source;
		textMode = isTextMode;
		decoder = new CmsContentInfo(this);
		// A base64 transfer-encoding header turns base64 decoding on from the first call; without
		// it, the chunk reader can still turn it on later.
		if (mimeHeader.toLowerCase().contains("content-transfer-encoding: base64")) {
			base64Decoder = new Base64Decoder();
		}
	}

	public int decompress(byte[] input, int offset, int length) {
		try {
			// When feed returns true the chunk reader supplies the bytes to use in place of the
			// raw input; when it returns false the raw input is used as given.
			if (chunkReader.feed(input, offset, length)) {
				// Continue with the data the chunk reader extracted.
				input = chunkReader.getData();
				offset = chunkReader.getOffset();
				length = chunkReader.getLength();
				// Nothing was extracted yet, so zero bytes are reported as read.
				if (length == 0) {
					return 0;
				}
				// Being inside a block turns on base64 decoding when the header did not.
				if (base64Decoder == null && chunkReader.isInBlock()) {
					base64Decoder = new Base64Decoder();
				}
			}
			if (base64Decoder != null) {
				input = base64Decoder.decode(input, offset, length);
				offset = 0;
				length = input.length;
			}

			// Bytes the decoder did not consume are kept for the next call.
			byte[] newInput = new byte[pending.length + length];
			System.arraycopy(pending, 0, newInput, 0, pending.length);
			System.arraycopy(input, offset, newInput, pending.length, length);

			// Example: 10 pending bytes plus 30 new ones make a 40-byte array; if decodeFrom
			// consumes 25, the last 15 become the new pending bytes.
			int bytesRead = decoder.decodeFrom(newInput, 0);
			pending = new byte[newInput.length - bytesRead];
			System.arraycopy(newInput, bytesRead, pending, 0, newInput.length - bytesRead);
			return bytesRead;
		} catch (Exception ex) {
			// Code 447 is kept as a "Missing data." error; any other failure is reported with code
			// 10501.
			if (ex instanceof ProtocolException && ((ProtocolException)ex).getCode() == 447) {
				throw new ProviderException(ex, 447, "Missing data.");
			}
			throw new ProviderException(ex, 10501, "Decompression failed.");
		}
	}

	@Override
	public void write(byte[] source, int pos, int length) {
		// A write that would fill the buffer is joined with what is buffered and inflated at once,
		// never as the last piece. Example: with 65000 bytes buffered, a 600-byte write makes a
		// 65600-byte array that is inflated, and the buffer is emptied.
		if (pendingLength + length >= buffer.length) {
			byte[] newInput = new byte[pendingLength + length];
			System.arraycopy(buffer, 0, newInput, 0, pendingLength);
			System.arraycopy(source, pos, newInput, pendingLength, length);
			drainOutput(newInput, 0, newInput.length, false);
			pendingLength = 0;
		} else {
			System.arraycopy(source, pos, buffer, pendingLength, length);
			pendingLength += length;
		}
	}

	/**
	 * Inflates in 64 KiB steps until readInflated returns zero or less, passing each piece to the
	 * receiver as text or binary according to textMode with the same isLast flag.
	 */
	private void drainOutput(byte[] source, int index, int length, boolean isLast) {
		decompressor.setInput(source, index, length);
		int bytesRead = 0;
		byte[] output = new byte[65536];
		while ((bytesRead = decompressor.readInflated(output, 0, output.length)) > 0) {
			if (this.textMode) {
				this.output.writeText(output, 0, bytesRead, isLast);
			} else {
				this.output.writeBinary(output, 0, bytesRead, isLast);
			}
		}
	}

	public void finish() {
		// Bytes the chunk reader still holds go through decompress first, so their content reaches
		// the buffer before the final drain.
		byte[] remainingChunkData = chunkReader.takeBuffered();
		if (remainingChunkData != null) {
			decompress(remainingChunkData, 0, remainingChunkData.length);
		}
		if (pendingLength > 0) {
			drainOutput(buffer, 0, pendingLength, true);
		}
		// If the decoder has not reached its end, finishing fails with code 447 before the
		// inflater streams are closed.
		if (!decoder.finished) {
			throw new ProviderException(447, "No more data.");
		}
		decompressor.closeStreams();
	}
}
