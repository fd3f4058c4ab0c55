package JalraTor;

/**
 * One direction of a block cipher in a mode (1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS, 6 CTR) with a
 * padding (1 none, 2 PKCS7, 3 zeros, 4 ANSI X9.23, 5 ISO 10126). Subclasses give the steps of each
 * mode over their block function; transformBlock feeds whole blocks through the mode and, for
 * CTS, holds back the last two blocks for transformFinalBlock.
 */
abstract class SymmetricCipherTransform implements BlockCipher3 {

	protected byte[] block;
	protected int blockSize;
	protected int outputBlockSize;
	protected int keySize;
	protected byte[] iv;
	protected int mode;
	protected int paddingMode;
	/** The feedback size in bits of OFB and CFB; 8 picks their one-byte forms. */
	protected int feedbackSize;

	protected byte[] lastBlock;
	protected int lastBlockLength;
	protected int counterOffset;

	protected boolean oneShot;
	/** A stream engine: every length goes straight through processEcb. */
	protected boolean streamMode;
	protected boolean noPadding;
	protected boolean customCipher;
	protected boolean authenticated;
	protected boolean nativeEngine;
	protected boolean canReuseTransform;
	protected boolean canTransformMultipleBlocks;
	/** Set once the subclass has expanded its key, and its IV where it keeps one. */
	protected boolean keyInitialized;
	protected boolean ivInitialized;
	/** The IV as given, which a reusable transform starts from again after its final block. */
	private final byte[] startIv;

	protected SymmetricCipherTransform(byte[] iv, int blockSize, int outputBlockSize, int mode, int paddingMode,
			int feedbackSize) {
		this.blockSize = blockSize;
		this.outputBlockSize = outputBlockSize;
		this.mode = mode;
		this.paddingMode = paddingMode;
		this.feedbackSize = feedbackSize;
		this.block = new byte[blockSize];
		this.iv = new byte[blockSize];
		if (iv != null)
			System.arraycopy(iv, 0, this.iv, 0, Math.min(iv.length, blockSize));
		this.lastBlock = new byte[2 * blockSize];
		this.startIv = this.iv.clone();
	}

	protected abstract void processEcb(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception;

	protected abstract void processCbc(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception;

	protected abstract void processOfb(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception;

	protected abstract void processOfb8(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception;

	protected abstract void processCfb(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception;

	protected abstract void processCfb8(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception;

	protected abstract void processCtr(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception;

	protected abstract void transformOneShot(byte[] input, int inputOffset, int length, byte[] output,
			int outputOffset) throws Exception;

	protected abstract byte[] processCts(byte[] input, int inputOffset, int length) throws Exception;

	public abstract byte[] transformFinalBlock(byte[] input, int inputOffset, int length) throws Exception;

	/**
	 * Runs the mode over length bytes; CTS chains its whole blocks as CBC does.
	 */
	protected void transformByMode(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception {
		switch (mode) {
			case 1:
			case 5:
				processCbc(input, inputOffset, length, output, outputOffset);
				break;
			case 2:
				processEcb(input, inputOffset, length, output, outputOffset);
				break;
			case 3:
				if (feedbackSize == 8)
					processOfb8(input, inputOffset, length, output, outputOffset);
				else
					processOfb(input, inputOffset, length, output, outputOffset);
				break;
			case 4:
				if (feedbackSize == 8)
					processCfb8(input, inputOffset, length, output, outputOffset);
				else
					processCfb(input, inputOffset, length, output, outputOffset);
				break;
			case 6:
				processCtr(input, inputOffset, length, output, outputOffset);
				break;
			default:
				throw new CryptoException("Specified cipher mode is not valid for this algorithm.");
		}
	}

	/**
	 * Transforms what can be transformed before the final call and returns the count written to
	 * output. Stream engines, OFB, CFB and CTR take any length; CBC and ECB take whole blocks; CTS
	 * keeps back the last blocks (more than one, at most two) in lastBlock.
	 */
	protected int transformBlock(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
			throws Exception {
		if (oneShot) {
			transformOneShot(input, inputOffset, length, output, outputOffset);
			return length;
		}
		if (streamMode) {
			processEcb(input, inputOffset, length, output, outputOffset);
			return length;
		}
		if (mode == 3 || mode == 4 || mode == 6) {
			transformByMode(input, inputOffset, length, output, outputOffset);
			return length;
		}
		if (mode != 5) {
			if (length % blockSize != 0)
				throw new Exception("Length must be a multiple of InputBlockSize.");
			transformByMode(input, inputOffset, length, output, outputOffset);
			return length;
		}

		int total = lastBlockLength + length;
		byte[] data = new byte[total];
		System.arraycopy(lastBlock, 0, data, 0, lastBlockLength);
		System.arraycopy(input, inputOffset, data, lastBlockLength, length);

		int blocks = (total + blockSize - 1) / blockSize - 2;
		int done = blocks > 0 ? blocks * blockSize : 0;
		if (done > 0)
			processCbc(data, 0, done, output, outputOffset);

		lastBlockLength = total - done;
		java.util.Arrays.fill(lastBlock, (byte)0);
		System.arraycopy(data, done, lastBlock, 0, lastBlockLength);
		return done;
	}

	/**
	 * Adds one to the big-endian counter.
	 */
	protected void incrementCounter(byte[] counter) {
		for (int i = counter.length - 1; i >= 0; i--) {
			if (++counter[i] != 0)
				break;
		}
	}

	@Override
	public boolean needsPadding() {
		return !noPadding && !oneShot && !streamMode && (mode == 1 || mode == 2);
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public boolean isReusable() {
		return canReuseTransform;
	}

	@Override
	public int getKeySize() {
		return keySize;
	}

	@Override
	public int processBlock(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
		return transformBlock(in, inOff, inLen, out, outOff);
	}

	/**
	 * The final block; a reusable transform then starts over from its first IV, with no CTS
	 * blocks or key stream held back.
	 */
	@Override
	public byte[] transform(byte[] data, int offset, int length) throws Exception {
		byte[] result = transformFinalBlock(data, offset, length);
		if (canReuseTransform) {
			System.arraycopy(startIv, 0, iv, 0, Math.min(startIv.length, iv.length));
			java.util.Arrays.fill(lastBlock, (byte)0);
			lastBlockLength = 0;
			counterOffset = 0;
		}
		return result;
	}
}
