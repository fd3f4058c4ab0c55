package JalraTor;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * The Deflate coder: raw deflate data, without a zlib header, from the first input to the first
 * output; compressing when made for output, else decompressing.
 */
class FilterCoder extends CompressionCoder
{
	private boolean compressMode;

	public FilterCoder(boolean compress)
	{
		super(262408L);
		this.compressMode = compress;
	}

	@Override
	public void code() throws ProtocolException
	{
		InputStreamSource source = getInProperty(0);
		ByteSink6 sink = getOutProperty(0);
		byte[] data = new byte[4096];
		int count;
		try
		{
			if (compressMode)
			{
				Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
				DeflaterOutputStream out = new DeflaterOutputStream(sink.getStream(), deflater);
				while((count = source.read(data, 0, data.length)) > 0)
					out.write(data, 0, count);
				out.finish();
				out.flush();
				deflater.end();
			}
			else
			{
				Inflater inflater = new Inflater(true);
				InflaterInputStream in = new InflaterInputStream(source.getInputStream(), inflater);
				while((count = in.read(data, 0, data.length)) > 0)
					sink.write(data, 0, count);
				inflater.end();
			}
		}
		catch(IOException ex)
		{
			throw new ProtocolException(ex);
		}
	}
}
