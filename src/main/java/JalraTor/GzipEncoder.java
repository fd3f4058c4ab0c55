package JalraTor;

class GzipEncoder extends EncoderStream implements ParentAware
{
	private int windowBits = 16;
	private Bzip2OutputStream encoder = null;
	private ByteArrayWriter listener = null;

	public GzipEncoder(int windowBits)
	{
		this.windowBits = windowBits;
		// State 0 makes the first encode call create the encoder.
		state = 0;
		bitBuffer = new BitBuffer2();		
		initialize();
	}

	@Override
	public int encode(byte[] input, int offset, int size) throws ProtocolException 
	{
		try
		{
			switch (this.state)
			{
				// The first call creates the encoder and moves to state 3. A size of 0 falls back
				// to a 4096-byte buffer.
				case 0:
					this.state = 3;
					this.encoder = new Bzip2OutputStream(null, windowBits, this, size > 0 ? size : 4096);
					break;
				// State 1 finishes the stream, creating an encoder first if none exists, and then
				// moves to 2. Later calls do nothing.
				case 1:
					if (this.encoder == null)
						this.encoder = new Bzip2OutputStream(null, windowBits, this, size);
					this.encoder.finish();
					this.state = 2;
					return 0;
				case 3:
						//nothing to do
					break;
				default:
				{
					return 0;
				}	
			}
			
			if (!isEmpty())
			{
				int val;
				// Drains all buffered bytes into the encoder on every call.
				while ((val = nextByte()) != -1)
					this.encoder.write(val);
			}
			return 0;
		}
		catch (Exception ex)
		{
			throw new ProtocolException(104,"Error encoding data.");
		}
	}

	@Override
	public void setParent(ByteArrayWriter parent)
	{
		this.listener = parent;
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count)
	{
		if (listener != null)
		{
			try
			{
				// Listener failures are swallowed, so the output can lose data while totalBytes
				// still counts it.
				listener.write(buffer, offset, count);
			}
			catch(Exception ex)
			{
				//ignore this error and continue...
			}
		}
		totalBytes += count;
	}	
}
