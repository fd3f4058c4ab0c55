package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A basic implementation of the Snappy framing format.
 */
public class CompressedStreamWriter
{

	/** Snappy's magic header block (0xFF 0x06 0x00 0x00 'sNaPpY'). */
	public static final byte[] HEADER = { (byte) 0xFF, (byte) 0x06, 0x00, 0x00, 's', 'N', 'a', 'P', 'p', 'Y' };

	private OutputStream out = null;

	private ByteArrayWriter config = null;

	private BlockCompressor compressor = null;

	// Used to buffer up to 65536 bytes at a time
	private ByteArrayBuffer buffer = new ByteArrayBuffer();

	/**
	 * The header is not written here; call writeHeader once before the first write.
	 */
	public CompressedStreamWriter(OutputStream out, ByteArrayWriter cfg) throws IOException
	{
		this.out = out;
		this.config = cfg;
	}

	/**
    * Writes Snappy's stream header to the OutputStream.
    */
	public void writeHeader() throws IOException
	{
		out.write(HEADER, 0, HEADER.length);
	}

	/**
    * Buffers the given bytes and writes out every full block of 65536 bytes.
    *
    * @throws IOException 
    */
	public void write(byte[] input, int offset, int length) throws IOException
	{
		buffer.append(input, offset, length);

		// Writes out every full 65536-byte block; a remainder smaller than that stays in the
		// buffer until a later write or close.
		while (buffer.size() >= 65536)
		{
			flushBlock();
		}
	}

	private void flushBlock() throws IOException
	{
		byte[] input = null;
		// A block never holds more than 65536 bytes of input.
		if (buffer.size() > 65536)
		{
			input = buffer.take(0, 65536);
		}
		else
		{
			input = buffer.takeAll();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		this.compressor = new BlockCompressor(baos, config, input.length);

		compressor.writeHeader();
		compressor.write(input, 0, input.length);

		byte[] results = baos.toByteArray();
		// Chunk type byte 0x00 followed by a 3-byte little-endian length that counts the 4
		// checksum bytes. For example, 1000 compressed bytes give a length of 1004 = 0xEC 0x03
		// 0x00.
		out.write(0x00);
		int r = results.length + 4;
		out.write(r & 0x00FF);
		out.write((r >> 8) & 0x00FF);
		out.write((r >> 16) & 0x00FF);

		// Write the checksum
		long crc = compressor.getChecksum();
		// The checksum is written little-endian, low byte first.
		out.write((int) (crc & 0xFF));
		out.write((int) ((crc >> 8) & 0xFF));
		out.write((int) ((crc >> 16) & 0xFF));
		out.write((int) ((crc >> 24) & 0xFF));

		// Write the compressed data
		out.write(results);
	}

	/**
    * Writes the remaining buffered data as a block and closes the underlying {@link OutputStream}.
    *
    * @throws IOException if writing or {@link OutputStream#close()} fails
    */
	public void close() throws IOException
	{
		// Writes whatever is left as a final block, even when it is empty.
		flushBlock();
		out.close();
	}
}
