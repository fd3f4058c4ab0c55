/*
 * Builds the block cipher modes on a single-block encryptBlock, supplied by subclasses, that
 * encrypts the shared block buffer in place. The chained modes seed block from iv and write the
 * final register back to iv, so consecutive calls continue one stream; CTR keeps its place in
 * counterOffset instead. transformFinalBlock checks bounds, routes one-shot and CTS input, and
 * otherwise pads per paddingMode before calling transformByMode.
 */
package JalraTor;

abstract class BlockCipherMode2 extends SymmetricCipherTransform {

    protected BlockCipherMode2(byte[] iv, int blockSize, int outputBlockSize, int mode,
            int padding, int feedbackSize)
    {
        super(iv, blockSize, outputBlockSize, mode, padding, feedbackSize);
    }

    @Override
    protected void processEcb(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) 
        throws Exception 
    {
        // Expects length to be a whole number of blocks; each block is encrypted alone with no
        // chaining.
        while (length > 0) {
            System.arraycopy(src, srcOffset, block, 0, blockSize);
            srcOffset += blockSize;

            encryptBlock();

            System.arraycopy(block, 0, dest, destOffset, blockSize);
            destOffset += blockSize;

            length -= blockSize;
        }
    }

    @Override
    protected void processCbc(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) 
        throws Exception {
        System.arraycopy(iv, 0, block, 0, blockSize);
        while (length > 0) {
            // XORs the plaintext into the previous output, or iv on the first pass, before
            // encrypting.
            for (int i = 0; i < blockSize; i++) block[i] ^= src[srcOffset++];

            encryptBlock();
            System.arraycopy(block, 0, dest, destOffset, blockSize);
            destOffset += blockSize;

            length -= blockSize;
        }
        // The last output block becomes the new iv, so a later call continues the chain.
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void processOfb(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) 
        throws Exception 
    {
        System.arraycopy(iv, 0, block, 0, blockSize);
        while (length > 0) 
        {
            // The register is re-encrypted each pass as keystream; input never feeds back, and a
            // short tail uses only its first bytes.
            encryptBlock();

            int count = Math.min(length, blockSize);
            for (int i = 0; i < count; ++i, --length) 
                dest[destOffset++] = (byte) (block[i] ^ src[srcOffset++]);
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void processOfb8(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) 
        throws Exception 
    {
        System.arraycopy(iv, 0, block, 0, blockSize);
        byte[] part = new byte[blockSize];

        while (length > 0) 
        {
            System.arraycopy(block, 0, part, 0, blockSize);

            encryptBlock();
            dst[dstOffset++] = (byte) (block[0] ^ src[srcOffset++]);
            --length;

            // Shifts the register left one byte, using part (the pre-encryption register), and
            // appends the keystream byte; the last slot is set first so the copy leaves it alone.
            block[blockSize - 1] = block[0];
            System.arraycopy(part, 1, block, 0, blockSize - 1);
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void processCfb8(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) 
        throws Exception 
    {
        System.arraycopy(iv, 0, block, 0, blockSize);
        byte[] part = new byte[blockSize];

        while (length > 0) 
        {
            System.arraycopy(block, 0, part, 0, blockSize);
            encryptBlock();

            // Unlike OFB8, the byte fed back into the register is the output byte.
            block[blockSize - 1] = (byte) (block[0] ^ src[srcOffset++]);
            dst[dstOffset++] = block[blockSize - 1];
            --length;

            System.arraycopy(part, 1, block, 0, blockSize - 1);
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void processCfb(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) 
        throws Exception 
    {
        System.arraycopy(iv, 0, block, 0, blockSize);
        while (length > 0) 
        {
            encryptBlock();

            int count = Math.min(length, blockSize);
            for (int i = 0; i < count; ++i, --length) 
            {
                // Output overwrites the keystream in block, so the next encryption runs on the
                // previous output.
                block[i] = (byte) (block[i] ^ src[srcOffset++]);
                dst[dstOffset++] = block[i];
            }

        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    @Override
    protected void transformOneShot(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) 
        throws Exception 
    {
        // The input is encrypted as one block of the given length, so the buffer is resized to
        // match.
        if (block == null || block.length != length)
            block = new byte[length];

        System.arraycopy(src, srcOffset, block, 0, length);
        encryptBlock();
        System.arraycopy(block, 0, dst, dstOffset, length);
    }

    @Override
    protected byte[] processCts(byte[] src, int srcOffset, int length) throws Exception {
        byte[] pad = new byte[length + lastBlockLength];

        int off = transformBlock(src, srcOffset, length, pad, 0);

        if (lastBlockLength <= blockSize)
            throw new Exception("CTS require the plaintext to be longer than one block.");

        byte[] encBuff = new byte[blockSize];
        // Worked case, 16-byte blocks and lastBlockLength 20: encBuff encrypts lastBlock[0..15];
        // bytes from 20 on are zeroed; lastBuff encrypts lastBlock[16..31], chained from encBuff
        // via iv; the output ends with all 16 bytes of lastBuff, then the first 4 of encBuff.
        processCbc(lastBlock, 0, blockSize, encBuff, 0);

        for (int i = lastBlockLength; i < lastBlock.length; ++i)
            lastBlock[i] = 0;

        byte[] lastBuff = new byte[blockSize];
        processCbc(lastBlock, blockSize, blockSize, lastBuff, 0);

        byte[] dst = new byte[off + lastBlockLength];

        System.arraycopy(pad, 0, dst, 0, off);
        System.arraycopy(lastBuff, 0, dst, off, lastBuff.length);
        System.arraycopy(encBuff, 0, dst, off + lastBuff.length, lastBlockLength - blockSize);

        return dst;
    }

    @Override
    protected void processCtr(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) 
        throws Exception 
    {
        while (length > 0) 
        {
            // counterOffset survives between calls, so a new keystream block is made from iv,
            // which holds the counter, only at a block boundary.
            if (counterOffset == 0) 
            {
                System.arraycopy(iv, 0, block, 0, blockSize);
                encryptBlock();
            }

            int start = counterOffset;
            int count = blockSize - counterOffset;

            // With 16-byte blocks, offset 10 and length 4 gives count 6 > 4, so 4 bytes are used
            // and offset becomes 14. When count equals length the else branch runs and the counter
            // advances at once.
            if (count > length) 
            {
                count = length;
                counterOffset += count;
            } 
            else 
            {
                incrementCounter(iv);
                counterOffset = 0;
            }

            for (int i = start; i < start + count; ++i, --length) 
                dst[dstOffset++] = (byte) (block[i] ^ src[srcOffset++]);
        }
    }

    protected abstract void encryptBlock() throws Exception;

    public void checkTag(byte[] authTag, byte[] vector, int vectorSize) throws CryptoException { }

    @Override
    public byte[] transformFinalBlock(byte[] src, int srcOffset, int length) throws Exception
    {
        if (srcOffset + length > src.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");

        if (oneShot) 
        {
            byte[] result = new byte[length];
            transformOneShot(src, srcOffset, length, result, 0);
            return result;
        }
        else if (mode == 5) 
        {
            return processCts(src, srcOffset, length);
        }

        // An aligned length gives remain = blockSize, so a whole extra block is added. With a
        // 16-byte block and length 13, padding 2 adds 03 03 03; padding 4 adds zeros ending in the
        // count; padding 5 adds random bytes ending in the count; padding 3 adds zeros.
        int blockMod = length % blockSize;

        // Mode 3 skips both the alignment check and padding, so its data reaches transformByMode
        // as given.
        if (mode != 3) {
			if (blockMod > 0 && paddingMode == 1) {

				// With paddingMode 1, modes 4 and 6 accept an unaligned length; all others throw.
				if (mode != 4 && mode != 6)
					throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");
			}

			if (paddingMode != 1) {

				int remain = blockSize - blockMod;
				if (remain > 0) {

					byte[] temp = new byte[length + remain];
					System.arraycopy(src, srcOffset, temp, 0, length);

					byte additional = 0;

					switch (paddingMode) {
						case 2:
						case 4:
						case 5:
							additional = (byte) remain;
							break;
						case 3:
							additional = 0;
							break;
					}

					byte[] random = null;
					if (paddingMode == 5) {
						if (SettingsBase.allowWeakAlgorithms == false)
							throw new ProtocolException(702, "ISO10126 is deprecated.");

						random = CryptoUtils.randomBytes(blockSize);
					}

					for (int i = length; i < length + remain; i++) {

						byte val = additional;

						// Only bytes before the last are changed here, so the final pad byte keeps
						// additional; paddingMode 5 takes random[i % blockSize], the value at the
						// byte's position within its block.
						if (i < length + remain - 1) {
							if (paddingMode == 4)
								val = 0;

							if (paddingMode == 5) // ISO10126
								val = random[i % blockSize];
						}

						temp[i] = val;
					}

					src = temp;
					srcOffset = 0;
					length = length + remain;
				}
			}
		}

        byte[] result = new byte[length];
        transformByMode(src, srcOffset, length, result, 0);
        return result;
    }

}
