package JalraTor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Writes bzip2 data, the counterpart of Bzip2InputStream; Commons Compress does the encoding. The
 * level is the block size in units of 100 000 bytes (1 to 9). Without an output stream the
 * encoded bytes go to the sink, in pieces of up to bufferSize bytes.
 */
public class Bzip2OutputStream extends OutputStream
{
	private final OutputStream target;
	private final BZip2CompressorOutputStream encoder;

	public Bzip2OutputStream(OutputStream out, int level, ByteArrayWriter sink) throws IOException
	{
		this(out, level, sink, 4096);
	}

	public Bzip2OutputStream(OutputStream out, int level, final ByteArrayWriter sink, int bufferSize) throws IOException
	{
		if (out != null)
		{
			this.target = out;
		}
		else
		{
			this.target = new BufferedOutputStream(new OutputStream()
			{
				@Override
				public void write(int b)
				{
					sink.write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len)
				{
					sink.write(b, off, len);
				}
			}, bufferSize);
		}
		this.encoder = new BZip2CompressorOutputStream(this.target, level);
	}

	@Override
	public void write(int b) throws IOException
	{
		encoder.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		encoder.write(b, off, len);
	}

	/**
	 * Writes the last block and the stream trailer; the output stream stays open.
	 */
	public void finish() throws IOException
	{
		encoder.finish();
		target.flush();
	}

	@Override
	public void close() throws IOException
	{
		encoder.close();
	}
}
