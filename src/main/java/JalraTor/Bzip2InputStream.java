package JalraTor;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Reads bzip2 data: the "BZh" header, then its blocks, each checked against its CRC as it is
 * read. Commons Compress does the decoding.
 */
public class Bzip2InputStream extends InputStream
{
	private final InputStream in;
	private BZip2CompressorInputStream decoder;

	public Bzip2InputStream(InputStream in)
	{
		this.in = in;
	}

	/**
	 * Reads the stream header; read does this itself when it has not been done.
	 */
	public void init() throws IOException
	{
		if (decoder == null)
			decoder = new BZip2CompressorInputStream(in);
	}

	public void readHeader() throws IOException
	{
		init();
	}

	@Override
	public int read() throws IOException
	{
		init();
		return decoder.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		init();
		return decoder.read(b, off, len);
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
