/*
 * Supplies the block-mode loops for a cipher whose subclass transforms the shared block array in
 * place through cipherBlock. The loops read and write the iv and block fields of
 * SymmetricCipherTransform, and the feedback modes copy their final register back into iv so that
 * a following call continues the same stream. transformFinalBlock picks the path: the one-shot
 * transform, cipher text stealing for mode 5, or the general mode dispatch followed by removal of
 * padding.
 */
package JalraTor;

abstract class BlockCipherMode extends SymmetricCipherTransform {

    protected BlockCipherMode(byte[] iv, int blockSize, int outputBlockSize, int mode, int padding, int feedbackSize) {
        super(iv, blockSize, outputBlockSize, mode, padding, feedbackSize);
    }

    // ECB: every block is transformed on its own
    @Override
    protected void processEcb(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
            throws Exception {
        // length must be a multiple of blockSize, because each pass consumes exactly one block.
        while (length > 0) {
            System.arraycopy(input, inputOffset, block, 0, blockSize);
            inputOffset += blockSize;
            cipherBlock();
            System.arraycopy(block, 0, output, outputOffset, blockSize);
            outputOffset += blockSize;
            length -= blockSize;
        }
    }

    // CBC decryption: the transformed block is xored with the previous cipher block
    @Override
    protected void processCbc(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
            throws Exception {
        while (length > 0) {
            System.arraycopy(input, inputOffset, block, 0, blockSize);
            cipherBlock();
            for (int i = 0; i < blockSize; i++) {
                // The previous cipher block, held in iv, is xored in, and the current cipher block
                // is kept as iv for the next pass. Example: with blocks C1 and C2, P2 is the
                // transform of C2 xored with C1, and after the loop iv holds C2.
                block[i] ^= iv[i];
                iv[i] = input[inputOffset++];
            }
            System.arraycopy(block, 0, output, outputOffset, blockSize);
            outputOffset += blockSize;
            length -= blockSize;
        }
    }

    // OFB: the key stream is fed back block by block
    @Override
    protected void processOfb(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
            throws Exception {
        // Each cipherBlock call transforms the previous key stream block. A final partial block
        // uses only its first n bytes of key stream.
        System.arraycopy(iv, 0, block, 0, blockSize);
        while (length > 0) {
            cipherBlock();
            int n = Math.min(length, blockSize);
            for (int i = 0; i < n; i++) {
                output[outputOffset++] = (byte) (block[i] ^ input[inputOffset++]);
                length--;
            }
        }
        // Storing the last key stream block lets the next call go on from the same register.
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    // 8-bit OFB: the register is shifted by one byte and refilled with the key stream byte
    @Override
    protected void processOfb8(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
            throws Exception {
        System.arraycopy(iv, 0, block, 0, blockSize);
        // register keeps the block as it was before cipherBlock, so that its bytes from index 1
        // onward can be shifted down.
        byte[] register = new byte[blockSize];
        while (length > 0) {
            System.arraycopy(block, 0, register, 0, blockSize);
            cipherBlock();
            output[outputOffset++] = (byte) (block[0] ^ input[inputOffset++]);
            length--;
            // block[0] must be moved to the end before the arraycopy overwrites it. For a 16-byte
            // block, the new register is old bytes 1 to 15 followed by the key stream byte.
            block[blockSize - 1] = block[0];
            System.arraycopy(register, 1, block, 0, blockSize - 1);
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    // 8-bit CFB decryption: the register is shifted by one byte and refilled with the cipher byte
    @Override
    protected void processCfb8(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
            throws Exception {
        System.arraycopy(iv, 0, block, 0, blockSize);
        byte[] register = new byte[blockSize];
        while (length > 0) {
            System.arraycopy(block, 0, register, 0, blockSize);
            cipherBlock();
            byte c = (byte) (block[0] ^ input[inputOffset]);
            // The cipher text byte, taken from the input, becomes the last register byte, so the
            // feedback follows the cipher text.
            block[blockSize - 1] = input[inputOffset++];
            output[outputOffset++] = c;
            length--;
            System.arraycopy(register, 1, block, 0, blockSize - 1);
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    // CFB decryption: the cipher text is fed back block by block
    @Override
    protected void processCfb(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
            throws Exception {
        System.arraycopy(iv, 0, block, 0, blockSize);
        while (length > 0) {
            cipherBlock();
            int n = Math.min(length, blockSize);
            for (int i = 0; i < n; i++) {
                byte c = (byte) (block[i] ^ input[inputOffset]);
                // Each cipher text byte replaces the key stream byte it was combined with, so the
                // next cipherBlock transforms the previous cipher block.
                block[i] = input[inputOffset++];
                output[outputOffset++] = c;
                length--;
            }
        }
        System.arraycopy(block, 0, iv, 0, blockSize);
    }

    // Transforms the whole input as a single block
    @Override
    protected void transformOneShot(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
        // block is resized to the input length, so cipherBlock sees the whole input at once.
        if (block == null || block.length != length)
            block = new byte[length];

        System.arraycopy(input, inputOffset, block, 0, length);
        cipherBlock();
        System.arraycopy(block, 0, output, outputOffset, length);
    }

    protected abstract void cipherBlock()
            throws Exception;

    public void init(byte key[], byte[] aad, byte[] nonce, int aad_type) throws CryptoException {
    }

    // Cipher text stealing: finishes the last two blocks
    @Override
    protected byte[] processCts(byte[] input, int inputOffset, int length) throws Exception {
        // cnt is the number of bytes transformBlock wrote into data; everything after those bytes
        // comes from lastBlock and its lastBlockLength bytes.
        byte data[] = new byte[lastBlockLength + length];
        int cnt = transformBlock(input, inputOffset, length, data, 0);

        // Stealing needs one full block plus at least one more byte in lastBlock.
        if (lastBlockLength <= blockSize)
            throw new Exception("CTS require the cipher text to be longer than one block.");

        byte savedIv[] = new byte[blockSize];
        System.arraycopy(iv, 0, savedIv, 0, blockSize);

        // The bytes past the first block, padded with zeros, act as the IV for the first block of
        // lastBlock. Example: with 16-byte blocks and lastBlockLength 20, this IV is 4 tail bytes
        // followed by 12 zeros.
        System.arraycopy(lastBlock, blockSize, iv, 0, lastBlockLength - blockSize);

        for (int k = lastBlockLength - blockSize; k < blockSize; k++)
            iv[k] = (byte) 0;

        byte decryptedBlock[] = new byte[blockSize];

        processCbc(lastBlock, 0, blockSize, decryptedBlock, 0);
        // processCbc leaves its input block in iv, so the saved chaining value is put back before
        // the second call.
        System.arraycopy(savedIv, 0, iv, 0, blockSize);

        byte in[] = new byte[blockSize];

        System.arraycopy(lastBlock, blockSize, in, 0, lastBlockLength - blockSize);
        // in is rebuilt as the tail bytes followed by the bytes of decryptedBlock from the same
        // offset on. In the example, that is 4 tail bytes and then decryptedBlock bytes 4 to 15.
        System.arraycopy(decryptedBlock, lastBlockLength - blockSize, in, lastBlockLength - blockSize, 2 * blockSize - lastBlockLength);

        byte lastCipherBlock[] = new byte[blockSize];
        processCbc(in, 0, blockSize, lastCipherBlock, 0);

        // The output is cnt bytes, then one full block, then the first lastBlockLength minus
        // blockSize bytes of decryptedBlock: cnt + 16 + 4 bytes in the example.
        byte result[] = new byte[cnt + lastBlockLength];
        System.arraycopy(data, 0, result, 0, cnt);
        System.arraycopy(lastCipherBlock, 0, result, cnt, lastCipherBlock.length);

        System.arraycopy(decryptedBlock, 0, result, cnt + lastCipherBlock.length, lastBlockLength - blockSize);
        return result;
    }

    // Counter mode: the counter in iv is transformed and incremented after every block
    @Override
    protected void processCtr(byte input[], int inputOffset, int length, byte output[], int outputOffset)
            throws Exception {
        while (length > 0) {
            // Only the transformed copy of the counter in block is xored with the data; the
            // counter itself is not.
            System.arraycopy(iv, 0, block, 0, blockSize);
            cipherBlock();

            int n = blockSize;

            if (length < blockSize)
                n = length;

            for (int i = 0; i < n; i++)
                output[outputOffset++] = (byte) (block[i] ^ input[inputOffset++]);

            length -= n;
            // The counter advances after every block, a partial one included, so iv is ready for
            // the next call.
            incrementCounter(iv);
        }
    }

    @Override
    public byte[] transformFinalBlock(byte[] input, int inputOffset, int length) throws Exception {
        byte result[];
        boolean checkLen = true;

        // Only the end of the range is checked against the array length.
        if ((inputOffset + length) > input.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");

        if (oneShot) {
            result = new byte[length];
            transformOneShot(input, inputOffset, length, result, 0);
        } else if (mode == 5) {
            result = processCts(input, inputOffset, length);
        } else {
            // Mode 3, and modes 4 and 6 under padding mode 1, accept a length that is not a
            // multiple of blockSize.
            if (mode == 3)
                checkLen = false;
            else if (mode == 4 && paddingMode == 1)
                checkLen = false;
            else if (mode == 6 && paddingMode == 1)
                checkLen = false;


            if (checkLen && length % blockSize != 0)
                throw new Exception("Length must be a multiple of InputBlockSize.");

            result = new byte[length];
            transformByMode(input, inputOffset, length, result, 0);


            // Mode 3 output keeps every byte; other modes remove padding according to paddingMode.
            if (mode != 3) {
                int count = 0;
                switch (paddingMode) {

                    case 3:
                        // strip trailing zero bytes
                        while (result.length > count) {
                            if (result[result.length - (1 + count)] == 0)
                                count++;
                            else
                                break;
                        }
                        break;

                    case 2:
                        //  falls through
                    case 4:
                        //  falls through
                    case 5:
                        // the last byte holds the padding length
                        count = result[result.length - 1];
                        break;
                    default:
                        break;
                }
                // The last byte is read as a signed count, so a value of 0x80 or more is negative
                // and rejected, as is a count larger than the output. Only this range is checked.
                // Example: 16 bytes ending in 0x04 give 12 bytes.
                if (count < 0 || count > result.length)
                    throw new CryptoException("Invalid padding. This may be an indication that the key is incorrect.");

                // A count of zero returns result unchanged, which includes paddingMode 3 when
                // there are no trailing zeros.
                if (count > 0) {
                    byte data2[] = new byte[result.length - count];
                    System.arraycopy(result, 0, data2, 0, data2.length);
                    result = data2;
                }
            }
        }

        return result;
    }
}
