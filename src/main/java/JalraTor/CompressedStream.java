/*
 * Holds a compressed data packet: a one-byte compression type followed by the body, with the
 * header length set to 8 in the constructor. The body can be kept whole in a TextBuffer, which
 * readHeader or appendData fills and decompressInto expands. It can also be streamed through
 * decoder or encoder chains that openInput and openOutput build once and cache, filling or
 * draining the inherited byteBuffer. Type 0 is passed through unchanged. Type 1 uses the
 * block/encoding streams, 2 the zlib streams, and 3 RegisteredStreamReader for reading and
 * Bzip2OutputStream for writing. compressData packs raw bytes with the current type and level.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressedStream extends CompressedStreamBase {
	private byte compressionType;
	private TextBuffer buffer = new TextBuffer();
	private int compressionLevel;

	public CompressedStream() {
		setHeaderLength(8);

		// Type 1 and level 4 are the defaults; the level is read only when an encoder is built.
		this.compressionType = 1;
		this.compressionLevel = 4;
		// Both stream chains start null so openInput and openOutput build them on first use and
		// then reuse them.
		inputStream=null;
		outputStream=null;
	}


	/**
	 * Calls ensureHeader before reading the field, as getData and getDataLength also do.
	 */
	public byte getCompressionType() {
		ensureHeader();
		return compressionType;
	}

	public void setCompressionType(byte compressionType) {
		// Only a real change marks the packet dirty; setting the same type again leaves it
		// untouched.
		if (this.compressionType != compressionType) {
			this.compressionType = compressionType;
			this.markDirty();
		}
	}

	public byte[] getData() {
		ensureHeader();
		return this.buffer.toByteArray();
	}

	public int getDataLength() {
		ensureHeader();
		return this.buffer.length();
	}

	/**
	 * Appends rather than replaces: repeated calls concatenate into the buffer, and each call
	 * marks the packet dirty.
	 */
	public void appendData(byte[] bytes, int length) {
		buffer.appendBytes(bytes, length);
		this.markDirty();
	}

	/**
	 * No dirty mark is set, and an encoder already cached in outputStream keeps its old level;
	 * only encoders built later use the new value.
	 */
	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	@Override
	public int getTypeCode() {
		return 1;
	}

	
	public void decompressInto(TextBuffer result) {
		InputStream stream = new ByteArrayInputStream(this.getData());
		
		try {
			// Type 0 or an unknown type matches no case, so the stored bytes are copied through
			// unchanged.
			switch (this.getCompressionType()) {
			case 1: {
				stream = new BlockInputStream(stream);
				break;
	                   }
			case 2:
				stream = new ZlibInputStream(stream);
				break;
			case 3: {
				stream = new RegisteredStreamReader(stream, new InflatingReader(), 4096, 0, false);
				break;
                   }
			}
			
			int transferred;
			byte[] buffer = new byte[65536];
			int totalRead = 0;
			// Copies in chunks of up to 65536 bytes until read returns 0 or -1.
			while ((transferred = stream.read(buffer, 0, buffer.length)) > 0) {
				result.append(buffer, transferred);
			}
			
			stream.close();
		} catch (IOException e) {
			throw new ProtocolException(e, 132, "Decompress data failed.");
		}
	}
	
	public void compressData(byte[] bytes, int dataLen) {
		// Null or empty input appends nothing and leaves the packet clean.
		if (bytes == null || dataLen <= 0)
			return;
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		OutputStream compressor = null;
		try {
			switch (this.getCompressionType()) {
			case 1:
				compressor=new EncodingOutputStream(stream);
				((EncodingOutputStream)compressor).setLevel(this.compressionLevel);
				break;
			case 2:
				compressor=new ZlibOutputStream(stream);
				((ZlibOutputStream)compressor).setLevel(compressionLevel);
				break;
			case 3:
				compressor=new Bzip2OutputStream(stream, compressionLevel,null);
		        break;
			// Type 0 and unknown types store the bytes uncompressed.
			default:
				this.appendData(bytes, dataLen);
				return;
			}
			
			compressor.write(bytes, 0, dataLen);
			// The encoder is closed before toByteArray so that anything it writes on close is part
			// of the appended data.
			compressor.close();
			byte[] compressed = stream.toByteArray();
			this.appendData(compressed, compressed.length);
		}
		catch (IOException e) {
			throw new ProtocolException(e, 133, "Decompress data failed.");
		}
	}

	InputStream inputStream;
	@Override
	protected void openInput() {
		try {
		// The decoder chain wraps a PagedInputStream over this packet; it is built once, and later
		// calls keep reading from the same chain.
		if(inputStream==null){
			InputStream stream = new PagedInputStream(this);
			switch (this.getCompressionType()) {
			case 0:
				inputStream = stream;
				break;
			case 1:
				inputStream = new BlockInputStream(stream);
				break;
			case 2:
					inputStream = new ZlibInputStream(stream);
				break;
			case 3:
					inputStream = new RegisteredStreamReader(stream, new InflatingReader(), 4096, 0, false);
				break;
			default:
				throw new ProtocolException(132, "Unsupported compression algorithm.");
			}
		}
		// Each call refills the buffer from position 0 with at most 131072 bytes, so a bufferLimit
		// of 0 means nothing was read.
		this.bufferPos = 0;
		this.bufferLimit = 0;

			int len = inputStream.read(byteBuffer, 0, 131072);
			// A positive count becomes bufferLimit; at end of stream (-1) the decoder is closed
			// and bufferLimit stays 0.
			if (len > 0) {
				this.bufferLimit = len;
			} else if (len < 0)
				inputStream.close();
		} catch (IOException e) {
			throw new ProtocolException(e, 132, "Decompress data failed.");
		}
		
	}
	OutputStream outputStream;
	@Override
	protected void openOutput() {
		try {
		// Built once over a ChunkedOutputStream2 that writes back into this packet.
		if(outputStream==null){
			ChunkedOutputStream2 stream = new ChunkedOutputStream2(this);
			switch (this.getCompressionType()) {
			case 0:
				outputStream = stream;
				break;
			case 1:
				outputStream = new EncodingOutputStream(stream);
				((EncodingOutputStream)outputStream).setLevel(this.compressionLevel);
				break;
			case 2:
					outputStream = new ZlibOutputStream(stream);
					((ZlibOutputStream)outputStream).setLevel(this.compressionLevel);
					break;
			case 3:
					outputStream = new Bzip2OutputStream(stream, compressionLevel,null);
					break;
			
			default:
				throw new ProtocolException(133, "Unsupported compression algorithm.");
			}}
			// Pushes the bytes buffered so far through the encoder, then empties the buffer by
			// resetting bufferLimit.
			outputStream.write(byteBuffer,0,bufferLimit);
			bufferLimit=0;
		} catch (IOException e) {
			throw new ProtocolException(e, 133, "Decompress data failed.");
		}
	}

	/**
	 * Precondition: openOutput must have run first, otherwise outputStream is null here.
	 */
	@Override
	protected void closeOutput() {
		try {
			outputStream.close();
		} catch (IOException e) {
			throw new ProtocolException(e, 133, "Decompress data failed.");
		}
	}

	@Override
	protected void readContent(TextBuffer buffer) throws ProtocolException {
		// The type byte is written first; only a non-dynamic packet adds its stored body after it.
		writeField(buffer, this.compressionType, 1);
		
		if (!this.isDynamic()) {
			// A non-dynamic packet with an empty body fails with error 131.
			if (this.buffer.length() > 0)
				buffer.append(this.buffer.toByteArray(), this.buffer.length());
			else
				throw new ProtocolException(131, PgpUtil.errorMessage(131));
		}
	}

	@Override
	protected void readHeader() throws ProtocolException {
		// Reads the one-byte type, then clears the body and refills it through readInto with a
		// limit of -1.
		this.compressionType = (byte) this.readValue(1);

		this.buffer.clear();		
		this.readInto(this.buffer, -1);
	}
	
	@Override
	public String toString() {
		// The base call fills the shared builder; its return value is ignored and the fields below
		// are appended after it.
		super.toString();
		builder.append("\r\n\tCompression Algorithm: ");
		builder.append(PgpUtil.typeName(this.getCompressionType()));
		builder.append("\r\n\tCompressed Data: ");
		// Bytes are dumped only for a packet held whole, with no length and not dynamic; otherwise
		// a placeholder and any known length are shown.
		if (!this.hasLength() && !this.isDynamic())
			PgpUtil.dumpBytes(this.getData(), this.getDataLength(), builder);
		else {
			builder.append("[Dynamic Data]");
			if (this.hasLength()) {
				builder.append(", len = ");
				builder.append(getLength());
			}
		}
		
		return builder.toText();
	}
}
