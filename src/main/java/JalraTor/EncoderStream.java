package JalraTor;

/**
 * Base of the streaming encoders. Input is handed in with setInput and read back by the encoder
 * one byte at a time; each call to deflate (or readOutput) lets the encoder fill the caller's
 * array with the output it has ready.
 *
 * The state runs 0 (nothing encoded yet), 3 (encoding), 1 (finish asked for) and 2 (finished);
 * subclasses move it inside encode.
 */
abstract class EncoderStream
{
	protected int state = 0;
	protected BitBuffer2 bitBuffer = null;
	protected long bytesIn = 0L;
	protected long totalBytes = 0L;
	protected byte[] buffer = null;
	protected int bufferPos = 0;
	protected int bufferLimit = 0;

	private byte[] input = null;
	private int inputPos = 0;
	private int inputEnd = 0;
	private boolean flushPending = false;

	/**
	 * Encodes from the pending input and copies up to length bytes of output into out, returning
	 * how many were copied.
	 */
	public abstract int encode(byte[] out, int offset, int length) throws ProtocolException;

	protected void init()
	{
		input = null;
		inputPos = 0;
		inputEnd = 0;
		flushPending = false;
	}

	protected void initialize()
	{
		init();
	}

	public void setInput(byte[] data, int offset, int length)
	{
		input = data;
		inputPos = offset;
		inputEnd = offset + length;
	}

	public boolean needsInput()
	{
		return inputPos >= inputEnd;
	}

	protected boolean isEmpty()
	{
		return needsInput();
	}

	/**
	 * The next input byte (0-255), or -1 when all input has been read.
	 */
	protected int nextByte()
	{
		if (inputPos >= inputEnd)
			return -1;
		bytesIn++;
		return input[inputPos++] & 0xFF;
	}

	/**
	 * Moves encoded bytes held in the bit buffer into out.
	 */
	protected int copyOut(byte[] out, int offset, int length)
	{
		if (bitBuffer == null)
			return 0;
		return bitBuffer.readInto(out, offset, length);
	}

	public int deflate(byte[] out, int offset, int length) throws ProtocolException
	{
		return encode(out, offset, length);
	}

	public int readOutput(byte[] out, int offset, int length) throws ProtocolException
	{
		return encode(out, offset, length);
	}

	/**
	 * Output that is still held after the input has been encoded, such as the last partial byte.
	 */
	public int readPending(byte[] out, int offset, int length)
	{
		if (bitBuffer != null)
			bitBuffer.flushBits();
		return copyOut(out, offset, length);
	}

	public int readRemaining(byte[] out, int offset, int length)
	{
		return readPending(out, offset, length);
	}

	/**
	 * Asks for all input given so far to be encoded and handed out before more is accepted.
	 */
	public void flush()
	{
		flushPending = true;
	}

	public boolean isFlushed()
	{
		if (flushPending && needsInput() && (bitBuffer == null || bitBuffer.isEmpty()))
			flushPending = false;
		return !flushPending;
	}

	public void finish()
	{
		if (state != 2)
			state = 1;
	}

	public boolean finished()
	{
		return state == 2 && (bitBuffer == null || bitBuffer.isEmpty());
	}

	public boolean isFinished()
	{
		return finished();
	}
}
