package JalraTor;

class DecompressionStream extends CompressionCoder
{
	private byte[] buffer;
	private boolean finite;
	private long limit;
	private long written;
	
	private byte[] dictionary = new byte[0];
	private TransferCodec codec = null;
	private boolean raw = false;
	
	public DecompressionStream(boolean raw, long size)
	{
		this(raw, LzmaProperties.fromSize(size));
	}

	public DecompressionStream(boolean raw, LzmaProperties props)
	{
		super(props);
		// A 128 KiB work buffer. Undecoded bytes are carried over within it between reads.
		this.buffer = new byte[0x20000];
		this.raw = raw;
	}

	private void reset()
	{
		this.written = 0;
		this.finite = false;
		this.codec.reset();
	}

	private void initCodec()
	{
		long filter = getCoderInfo().dictionarySize;
		if (filter == 50528515L)
			codec = new BcjX86Decoder();
		else if(filter == 3L)
			codec = new DeltaCodec();
		
		// The stored properties are fed to the codec only in non-raw mode and only when a filter
		// was recognised.
		if (!raw && codec != null)
			codec.setInput(dictionary);		
	}

	@Override
	public void code() throws ProtocolException
	{
		initCodec();
		try
		{
			pump(0L);
		}
		catch (java.io.IOException ex)
		{
			throw new ProtocolException(ex);
		}
	}

	private void writeChunk(ByteSink6 sink, int chunkSize)
	{
		if (finite)
		{
			long left = this.limit - this.written;
			// Clamps to the bytes still allowed, e.g. limit 100, written 90, chunk 32 writes 10.
			if (chunkSize > left)
			{
				chunkSize = (int)left;
			}
		}
		this.writeBytes(sink, this.buffer, 0, chunkSize);
		this.written += chunkSize;
	}

	private void writeBytes(ByteSink6 sink, byte[] data, int offset, int size)
	{
		sink.write(data, offset, size);
	}

	private void pump(long size) throws java.io.IOException
	{
		this.reset();
		int filled = 0;
		// A size of 0 means no limit: run until the input is exhausted.
		finite = size != 0L;
		if (finite)
		{
			this.limit = size;
		}
		while (!finite || this.written < this.limit)
		{
			int count = this.inProperties.get(0).read(this.buffer, filled, this.buffer.length - filled);
			// End of input counts as zero new bytes, so leftover data is still decoded.
			if (count < 0)
			{
				count = 0;
			}
			count += filled;
			int decoded = this.codec.decode(this.buffer, count, raw);
			// When the codec asks for more bytes than are held, the tail is zero-padded and
			// decoded again.
			if (decoded > count)
			{
				while (count < decoded)
				{
					this.buffer[count++] = (byte)0;
				}
				decoded = this.codec.decode(this.buffer, count, raw);
			}
			ByteSink6 sink = this.outProperties.get(0);
			// If nothing decodes, the bytes still held are written through as they are and the
			// pump ends.
			if (decoded == 0)
			{
				if (count == 0)
				{
					break;
				}
				this.writeChunk(sink, count);
				return;
			}
			this.writeChunk(sink, decoded);
			// move the unconsumed bytes to the front of the buffer
			int dst = 0;
			int src = decoded;
			while (src < count)
			{
				this.buffer[dst++] = this.buffer[src++];
			}
			filled = dst;
		}
	}

	@Override
	public byte[] getProperties()
	{
		// Once a codec exists, its output replaces the stored properties.
		if (codec != null)
			return codec.getOutput();
		return dictionary;
	}

	@Override
	public void setProperties(byte[] p)
	{
		dictionary = p;
	}
}
