/*
 * Encodes an uncompressed source as a CMS compressed-data stream on the fly. read pulls bytes from
 * a buffer that fillBuffer refills by stepping through its states: the prebuilt envelope header,
 * an optional deflated name, deflated source chunks each wrapped as an OCTET STRING, then the
 * envelope trailer. The name and the content go through the same StreamDeflater instance.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

public class CompressedInputStream extends InputStream
{
	private InputStream source;
	private byte[] buffer;
	private int bufferLength;
	private int bufferPos;
	private byte[] header;
	private byte[] trailer;
	private int state;
	private String name;
	private StreamDeflater compressor;
	private BinaryChannel logger;

	CompressedInputStream(InputStream source, String name, BinaryChannel logger)
	{
		this.source = null;
		this.buffer = new byte[0];
		this.bufferPos = 0;
		this.header = null;
		this.trailer = null;
		this.state = 0;
		this.name = "";
		this.compressor = null;
		this.logger = null;
		this.source = source;
		this.name = name;
		this.logger = logger;

		// CMS compressed-data envelope; its encoding is split at the content position into header and trailer
		CompressedData compressedData = new CompressedData();
		compressedData.compressionAlgorithm.algorithm.value = "1.2.840.113549.1.9.16.3.8";
		compressedData.compressionAlgorithm.parameters.setDefinite(false);
		compressedData.encapContentInfo.content.nextBlock = new ConstructedOctetStream();
		compressedData.encapContentInfo.contentType.value = "1.2.840.113549.1.7.1";
		CmsContentInfo contentInfo = new CmsContentInfo();
		contentInfo.content.nextBlock = compressedData;
		contentInfo.contentType.value = "1.2.840.113549.1.9.16.1.9";

		ByteCursor encoded = contentInfo.getValue();

		// Everything before encoded.position is emitted first and everything after it last, with
		// the chunks from fillBuffer placed in between.
		this.header = ByteUtil.subArray(encoded.data, 0, encoded.position);
		this.trailer = ByteUtil.subArray(encoded.data, encoded.position, encoded.data.length - encoded.position);

		this.compressor = new StreamDeflater();
	}

	public int read()
			throws IOException
	{
		// Loops because a refill can yield zero bytes, such as when deflate returns no output for
		// a chunk; a bufferLength below zero marks the end.
		while (this.bufferPos >= this.bufferLength)
		{
			fillBuffer();
			if (this.bufferLength < 0)
				return -1;
		}
		return this.buffer[(this.bufferPos++)] & 0xFF;
	}

	public int read(byte[] data)
			throws IOException
	{
		return read(data, 0, data.length);
	}

	public int read(byte[] data, int offset, int length)
			throws IOException
	{
		int i = 0;

		// Keeps refilling until length bytes are copied or the end is reached, so one call can
		// span many source reads.
		while (i < length)
		{
			if (this.bufferPos >= this.bufferLength)
				fillBuffer();
			if (this.bufferLength < 0)
				break;
			int j = Math.min(length - i, this.bufferLength - this.bufferPos);

			System.arraycopy(this.buffer, this.bufferPos, data, offset + i, j);

			i += j;
			this.bufferPos += j;
		}

		// -1 is returned only when nothing was copied; the last call with data returns a short
		// count first.
		if (i == 0 && length > 0 && this.bufferLength < 0)
			return -1;
		return i;
	}

	public int available()
			throws IOException
	{
		// Adds buffered encoded bytes to the source's count of raw bytes, so the result is only an
		// estimate; the clamp covers a bufferLength of -1 at the end.
		int i = this.bufferLength - this.bufferPos + this.source.available();
		return i > 0 ? i : 0;
	}

	public void close()
			throws IOException
	{
		this.source.close();
	}

	// States: 0 header, 1 name, 2 compressed content, 3 trailer, 4 end of stream
	private void fillBuffer()
			throws IOException
	{
		this.bufferPos = (this.bufferLength = 0);

		switch (this.state)
		{
		case 0:
			this.buffer = ByteUtil.copy(this.header);
			this.bufferLength = this.buffer.length;

			if (this.name.length() > 0)
				this.state = 1;
			else
				this.state = 2;
			break;
		case 1:
			this.state = 2;
			byte[] deflatedName = this.compressor.deflate(ByteUtil.toBytes(this.name));

			if (deflatedName.length > 0)
			{
				// Six extra bytes hold the tag plus the longest length writeHeader can write,
				// which is five bytes.
				this.buffer = new byte[deflatedName.length + 6];
				int i = writeHeader(this.buffer, deflatedName.length);
				System.arraycopy(deflatedName, 0, this.buffer, i, deflatedName.length);
				this.bufferLength = (deflatedName.length + i);
			}
			break;
		case 2:
			byte[] readBuffer = new byte[65536];
			int j = this.source.read(readBuffer);
			byte[] deflatedChunk = null;
			// A read of zero or -1 counts as end of input: the deflater is finished and the
			// trailer comes next.
			if (j > 0)
			{
				deflatedChunk = this.compressor.deflate(readBuffer, 0, j);
			}
			else
			{
				deflatedChunk = this.compressor.finish();
				this.state = 3;
			}
			// Empty output leaves bufferLength at 0, which makes read call fillBuffer again.
			if (deflatedChunk.length > 0)
			{
				this.buffer = new byte[deflatedChunk.length + 6];
				int k = writeHeader(this.buffer, deflatedChunk.length);
				System.arraycopy(deflatedChunk, 0, this.buffer, k, deflatedChunk.length);
				this.bufferLength = (deflatedChunk.length + k);
			}
			break;
		case 3:
			this.buffer = ByteUtil.copy(this.trailer);
			this.bufferLength = this.buffer.length;
			this.state = 4;
			break;
		case 4:
			this.buffer = new byte[0];
			// Each call made in this state logs again, since state 4 is never left.
			this.bufferLength = -1;
			log(this.logger, 1, "Compression complete", "INFO");
		}
	}

	// Writes an OCTET STRING tag and its length; returns the number of bytes written
	private static int writeHeader(byte[] target, int length)
	{
		int i = 0;
		target[(i++)] = 4;

		// Lengths of 128 or more use the long form: 300 (0x012C) has two significant bytes, giving
		// 0x82, 0x01, 0x2C and a return value of 4.
		if (length < 128)
		{
			target[(i++)] = (byte) length;
		}
		else
		{
			int j = 0;
			for (int k = 0; k < 4; k++)
				if (length >>> 8 * k != 0)
					j = k + 1;
			target[(i++)] = (byte) (0x80 | j);
			for (int k = j; k > 0; k--)
				target[(i++)] = (byte) (length >>> 8 * k - 8 & 0xFF);
		}
		return i;
	}

	private static void log(BinaryChannel logger, int level, String message, String category)
	{
		if ((logger == null) || (logger.available() < level) || (!logger.isClosed()))
			return;
		logger.logEntry(level, message, category);
	}
}
