package JalraTor;

import java.io.IOException;

/**
 * The copy coder: the first input goes to the first output unchanged.
 */
class PassThroughCoder extends CompressionCoder
{
	public PassThroughCoder()
	{
		super(0L);
	}

	@Override
	public void code() throws ProtocolException
	{
		InputStreamSource source = getInProperty(0);
		ByteSink6 sink = getOutProperty(0);
		try
		{
			byte[] data = new byte[4096];
			int count;
			while((count = source.read(data, 0, data.length)) > 0)
				sink.write(data, 0, count);
		}
		catch(IOException ex)
		{
			throw new ProtocolException(ex);
		}
	}
}
