package JalraTor;

/**
 * A hash computed over blocks of input: subclasses feed bytes through update and produce the
 * value in finishBytes; size is the length of that value in bits.
 */
public abstract class ByteTransform implements Cloneable
{
	protected int size;
	protected byte[] output;

	public abstract void reset() throws CryptoException;

	protected abstract void update(byte[] data, int offset, int length) throws CryptoException;

	protected abstract byte[] finishBytes() throws CryptoException;

	/**
	 * Starts the hash over; a failure to reset comes as a ProtocolException, since constructors
	 * call this.
	 */
	public void initialize()
	{
		try {
			reset();
		}
		catch (CryptoException ex) {
			throw new ProtocolException(ex);
		}
	}

	public void update(byte[] data) throws CryptoException
	{
		update(data, 0, data.length);
	}

	/**
	 * Hashes what the stream holds, to its end.
	 */
	public void update(java.io.InputStream stream) throws CryptoException, java.io.IOException
	{
		byte[] buffer = new byte[4096];
		int count;
		while ((count = stream.read(buffer, 0, buffer.length)) > 0)
			update(buffer, 0, count);
	}

	/**
	 * Hashes the bytes and copies them to outputBuffer when one is given; returns the count.
	 */
	public int transformBlock(byte[] inputBuffer, int inputOffset, int inputCount, byte[] outputBuffer, int outputOffset) throws CryptoException
	{
		update(inputBuffer, inputOffset, inputCount);
		if (outputBuffer != null && (outputBuffer != inputBuffer || outputOffset != inputOffset))
			System.arraycopy(inputBuffer, inputOffset, outputBuffer, outputOffset, inputCount);
		return inputCount;
	}

	public int transformInto(byte[] inputBuffer, int inputOffset, int inputCount, byte[] outputBuffer, int outputOffset) throws CryptoException
	{
		return transformBlock(inputBuffer, inputOffset, inputCount, outputBuffer, outputOffset);
	}

	/**
	 * Hashes the last bytes and finishes the value, kept for getOutput; the state starts over.
	 * Returns a copy of the last bytes.
	 */
	public byte[] transformFinalBlock(byte[] inputBuffer, int inputOffset, int inputCount) throws CryptoException
	{
		update(inputBuffer, inputOffset, inputCount);
		output = finishBytes();
		reset();
		byte[] last = new byte[inputCount];
		System.arraycopy(inputBuffer, inputOffset, last, 0, inputCount);
		return last;
	}

	public byte[] transform(byte[] inputBuffer, int inputOffset, int inputCount) throws CryptoException
	{
		return transformFinalBlock(inputBuffer, inputOffset, inputCount);
	}

	/**
	 * Hashes the last bytes and returns the finished value.
	 */
	public byte[] finishTransform(byte[] inputBuffer, int inputOffset, int inputCount) throws CryptoException
	{
		transformFinalBlock(inputBuffer, inputOffset, inputCount);
		return getOutput();
	}

	public byte[] computeHash(byte[] data) throws CryptoException
	{
		return finishTransform(data, 0, data.length);
	}

	public byte[] transform(byte[] data) throws CryptoException
	{
		return computeHash(data);
	}

	public byte[] getOutput()
	{
		return output == null ? null : output.clone();
	}
}
