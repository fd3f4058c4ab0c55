package JalraTor;

import java.io.IOException;

class CompressionStream extends CompressionCoder
{
	private int level = 9;
	private boolean compressMode = true;
	
	public CompressionStream(boolean compress)
	{
		super(262658L);
		this.compressMode = compress;
	}

	@Override
	public void code() throws ProtocolException
	{
		// Only the first input and the first output are used; any others are ignored.
		InputStreamSource source = getInProperty(0);
		ByteSink6 sink = getOutProperty(0);
        try
		{
			if (compressMode)
				compress(source, sink);
			else
				decompress(source, sink);
		}
		catch(IOException ex)
		{
			throw new ProtocolException(ex);
		}
	}

	private void compress(InputStreamSource source, ByteSink6 sink) throws IOException
	{
		Bzip2OutputStream writer = new Bzip2OutputStream(sink.getStream(), level, null);
		try
		{
			byte[] data = new byte[4096];
			int count = 0;
			// Stops on the first read returning 0 or less, so a source that returns 0 before its
			// end truncates the output.
			while((count = source.read(data, 0, data.length)) > 0)
				writer.write(data, 0, count);
		}
		finally
		{
			// Runs in finally so the archive trailer is written even when reading the source
			// throws.
			writer.finish();
		}
	}

	private void decompress(InputStreamSource source, ByteSink6 sink) throws IOException
	{
		Bzip2InputStream reader = new Bzip2InputStream(source.getInputStream());
		try
		{
			reader.init();
			byte[] data = new byte[4096];
			int count = 0;
			while((count = reader.read(data, 0, data.length)) > 0)
			{
				sink.write(data, 0, count);
			}
		}
		finally
		{
			// The reader is closed even if init or a write fails.
			reader.close();
		}
	}

}
