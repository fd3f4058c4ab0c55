/*
 * Static routines for an authenticated block-cipher mode over AesGcmCipherFactory.GcmState, with
 * BlockCipher5 as the block cipher. initState expands the key, builds a table of successive
 * doublings in engine, derives the starting offset from the IV and absorbs any associated data.
 * processBlocks then handles whole 16-byte blocks, masking each one with an offset updated from
 * that table. finishGcm handles the short tail and writes the tag. Calls must follow that order on
 * one state, and finishing changes the checksum in place, so each state serves one message.
 */
package JalraTor;

public class GaloisCipher extends AesGcmCipherFactory {
    public GaloisCipher() throws CryptoException {

    }



    static void initState(AesGcmCipherFactory.GcmState c, boolean forEncryption, byte[] key, byte[] iv, byte[] additionalAuthenticatedData, int macLenBits) {
        // The initialized field holds the direction: true encrypts and false decrypts, and later
        // steps branch on it. tagLength is in bytes, so 128 bits give 16.
        c.initialized = forEncryption;
        c.tagLength = macLenBits / 8;
        c.hashTable = new int[64];
        c.powerTable = new int[64];
        // expandKey fills both 64-entry tables. For encryption the second table is overwritten
        // with the first, so only decryption uses what expandKey wrote there.
        c.blockCount = BlockCipher5.expandKey(key, 0, key.length, c.hashTable, c.powerTable);

        if (forEncryption) {
            System.arraycopy(c.hashTable, 0, c.powerTable, 0, 64);
        }

        // counterBlock is the cipher of a zero block. hashSubkey is its doubling and nonce is the
        // doubling of hashSubkey, which becomes entry 0 of the engine table. hashSubkey, nonce,
        // buffer, keyStream and ghashState are written without being allocated here, so the state
        // must already hold them.
        c.counterBlock = new byte[16];
        BlockCipher5.encryptBlock(c.counterBlock, c.hashTable, c.blockCount);
        gfDouble(c.counterBlock, 0, c.hashSubkey);
        c.engine = new ByteQueue();
        gfDouble(c.hashSubkey, 0, c.nonce);
        c.engine.append(c.nonce);
        computeJ0(iv, c);

        // Needs a non-empty iv: the low six bits of its last byte give a bit shift from 0 to 63
        // into the 24 bytes that computeJ0 leaves in buffer.
        shiftJ0(((iv[(iv.length - 1)]) & 63), c);

        c.macBuffer = new byte[16];
        c.dataBuffer = new byte[16];
        c.aadBuffer = new byte[16];
        c.ciphertext = new byte[16];

        c.position = 0;
        c.aadLength = 0;
        c.dataLength = 0;

        if (additionalAuthenticatedData != null) {
            bufferBytes(additionalAuthenticatedData, c);
        }
    }

    static void bufferBytes(byte[] bytes, AesGcmCipherFactory.GcmState c) {
        for (int i = 0; i < bytes.length; i++) {
            c.ciphertext[c.position] = (bytes[i]);

            if (++c.position == 16) {
                flushBuffer(c);
            }
        }
    }

    static void processBlocks(AesGcmCipherFactory.GcmState c, byte[] buf, int off, int len, byte[] out, int outOff) {

        // Only whole blocks are handled, so for len 40 two blocks are done and the last 8 bytes
        // are left alone. Each block passes through the nonce scratch before output, so buf and
        // out may be the same array, as finishGcm uses them.
        int totalBlocks = len / 16;
        for (int i = 0; i < totalBlocks; i++) {
            System.arraycopy(buf, (off + i * 16), c.nonce, 0, 16);

            processBlock(c, c.nonce);

            System.arraycopy(c.nonce, 0, out, (outOff + i * 16), 16);
        }
    }

    static void processBlock(AesGcmCipherFactory.GcmState c, byte[] block) {
        // When encrypting, the plaintext enters the macBuffer checksum before it is changed; when
        // decrypting, the recovered plaintext enters it afterwards.
        if (c.initialized) {
            xorInto(c.macBuffer, block, 0);
        }
        ++c.dataLength;


        // The offset for block n is xored with table entry countTrailingZeros(n), so blocks 1, 2,
        // 3 and 4 use entries 0, 1, 0 and 2. The index is computed before getBuffer is read, so
        // the entry already exists.
        int m = ghashPadTo(countTrailingZeros(c.dataLength), c);

        xorInto(c.ghashState, c.engine.getBuffer(), m);

        xorInto(block, c.ghashState, 0);

        if (c.initialized) {
            BlockCipher5.encryptBlock(block, c.powerTable, c.blockCount);
            xorInto(block, c.ghashState, 0);
        } else {
            BlockCipher5.decryptBlock(block, c.powerTable, c.blockCount);
            xorInto(block, c.ghashState, 0);
            xorInto(c.macBuffer, block, 0);
        }
    }

    static void finishGcm(AesGcmCipherFactory.GcmState c, byte[] data, byte[] extraInput) throws CryptoException {
        int extra = 0;
        // Input of 16 bytes or more is split. The whole blocks are processed in place, and the
        // remainder goes through a recursive call that finishes the message and writes the tag,
        // then is copied back. For 37 bytes, 32 are processed and 5 finish.
        if (data.length >= 16) {
            extra = data.length % 16;
            int len = data.length - extra;
            processBlocks(c, data, 0, len, data, 0);

            byte[] buffer = new byte[extra];

            System.arraycopy(data, len, buffer, 0, extra);

            finishGcm(c, buffer, extraInput);

            System.arraycopy(buffer, 0, data, len, extra);

            return;
        }

        // Associated data left over from initState is padded and hashed with counterBlock in place
        // of a table entry.
        if (c.position > 0) {
            padBlock(c.ciphertext, c.position);

            ghashBlock(c.counterBlock, 0, c);
        }

        int inputLength = data.length;

        if (inputLength > 0) {

            // The tail is xored with the cipher of the offset after counterBlock is mixed in, and
            // only inputLength bytes are written back. The checksum always takes the padded
            // plaintext: before the xor when encrypting and after it when decrypting.
            byte[] ctrBlock = new byte[16];
            if (inputLength >= 16) {
                throw new CryptoException("Invalid arg: data");
            }

            System.arraycopy(data, 0, ctrBlock, 0, inputLength);


            if (c.initialized) {
                padBlock(ctrBlock, inputLength);
                xorInto(c.macBuffer, ctrBlock, 0);
            }
            xorInto(c.ghashState, c.counterBlock, 0);
            byte[] S = new byte[16];
            System.arraycopy(c.ghashState, 0, S, 0, S.length);
            BlockCipher5.encryptBlock(S, c.hashTable, c.blockCount);
            xorInto(ctrBlock, S, 0);
            System.arraycopy(ctrBlock, 0, data, 0, inputLength);

            if (!c.initialized) {
                padBlock(ctrBlock, inputLength);
                xorInto(c.macBuffer, ctrBlock, 0);
            }
        }

        // The tag is the cipher of checksum, offset and hashSubkey xored together, then xored with
        // the associated-data sum in dataBuffer. Its first tagLength bytes go to extraInput, which
        // must be at least that long.
        xorInto(c.macBuffer, c.ghashState, 0);
        xorInto(c.macBuffer, c.hashSubkey, 0);
        BlockCipher5.encryptBlock(c.macBuffer, c.hashTable, c.blockCount);
        xorInto(c.macBuffer, c.dataBuffer, 0);

        System.arraycopy(c.macBuffer, 0, extraInput, 0, c.tagLength);
    }



    private static void flushBuffer(AesGcmCipherFactory.GcmState c) {
        ++c.aadLength;
        // Associated-data block n uses table entry countTrailingZeros(n); that index is found
        // before ghashAt reads the buffer, so the entry exists by then.
        ghashAt(ghashPadTo(countTrailingZeros(c.aadLength), c), c);
        c.position = 0;
    }

    private static void ghashAt(int abp, AesGcmCipherFactory.GcmState c) {
        ghashBlock(c.engine.getBuffer(), abp, c);
    }

    private static void ghashBlock(byte[] y, int bp, AesGcmCipherFactory.GcmState c) {

        // aadBuffer carries the running associated-data offset. It masks the pending block in
        // ciphertext, which is then enciphered in place and summed into dataBuffer.
        xorInto(c.aadBuffer, y, bp);


        xorInto(c.ciphertext, c.aadBuffer, 0);


        BlockCipher5.encryptBlock(c.ciphertext, c.hashTable, c.blockCount);


        xorInto(c.dataBuffer, c.ciphertext, 0);
    }

    private static int ghashPadTo(int bp, AesGcmCipherFactory.GcmState c) {
        // Entries are 16 bytes, so the entry count is the length shifted right by four, and each
        // missing entry up to bp is the doubling of the one before it. With one entry and bp 2,
        // entries 1 and 2 are added and 32, the byte offset of entry 2, is returned.
        int bpos = c.engine.getLength() >> 4;

        byte[] tmp = new byte[16];
        for (int i = bpos; i <= bp; i++) {
            gfDouble(c.engine.getBuffer(), (i << 4) - 16, tmp);
            c.engine.append(tmp);
        }

        return bp << 4;
    }

    private static void shiftJ0(int n, AesGcmCipherFactory.GcmState c) {
        int bitPos = n % 8;
        int bytePos = n / 8;

        // A shift by whole bytes is a plain copy; otherwise each output byte joins two neighbours.
        // For n 10, bitPos is 2 and bytePos is 1, so keyStream[0] = buffer[1] << 2 | buffer[2] >>>
        // 6, and the largest shift reads buffer[23].
        if (bitPos == 0) {
            System.arraycopy(c.buffer, bytePos, c.keyStream, 0, 16);
        } else {
            for (int i = 0; i < 16; i++) {
                int b1 = c.buffer[(bytePos++)] & 255;
                int b2 = c.buffer[bytePos] & 255;
                c.keyStream[i] = ((byte)(b1 << bitPos | b2 >>> 8 - bitPos));
            }
        }

        System.arraycopy(c.keyStream, 0, c.ghashState, 0, 16);
    }

    private static void computeJ0(byte[] iv, AesGcmCipherFactory.GcmState c) {

        byte[] ctrBlock = new byte[16];

        // The IV is right-aligned in the block, with a 1 just before it and the tag length in the
        // high bits of byte 0. The iv must therefore be 1 to 14 bytes: 15 puts the 1 over the
        // tag-length byte, and 16 indexes -1.
        System.arraycopy(iv, 0, ctrBlock, ctrBlock.length - iv.length, iv.length);

        ctrBlock[0] = ((byte)(c.tagLength << 4));

        ctrBlock[15 - iv.length] = 1;

        ctrBlock[15] &= 192;

        BlockCipher5.encryptBlock(ctrBlock, c.hashTable, c.blockCount);

        System.arraycopy(ctrBlock, 0, c.buffer, 0, 16);


        // Bytes 16 to 23 extend buffer with the xor of neighbouring bytes 0 to 8 of the enciphered
        // block, giving shiftJ0 the 24 bytes it may read.
        for (int i = 0; i < 8; i++) {
            c.buffer[(16 + i)] = ((byte)(ctrBlock[i] ^ ctrBlock[(i + 1)]));
        }
    }

    private static void padBlock(byte[] buf, int bytesDone) {
        // bytesDone must be below 16; for a 5-byte tail, byte 5 becomes 0x80 and bytes 6 to 15
        // become 0.
        buf[bytesDone] = (byte)128;
        bytesDone++;
        for (; bytesDone < 16; bytesDone++) {
            buf[bytesDone] = 0;
        }
    }

    // Doubles a 128-bit block in GF(2^128), reducing with 0x87.
    private static void gfDouble(byte[] x, int xOff, byte[] z) {
        int c = shiftRight1(x, xOff, z);

        // When the carried-out bit c is 1 the shift amount is 0 and 135 is xored into the last
        // byte. When c is 0 the shift is 8, 135 >>> 8 is 0, and nothing changes.
        z[15] = ((byte)(z[15] ^ 135 >>> (1 - c << 3)));
    }

    private static int shiftRight1(byte[] x, int xOff, byte[] z) {
        // Shifts the 16 bytes left by one bit, walking from byte 15 down to 0 so that each byte
        // takes the top bit of the byte after it. The bit shifted out of byte 0 is returned.
        int c = 0;
        for (int i = 15; i >= 0; i--) {
            int b = x[(xOff+i)] & 0xFF;
            z[i] = ((byte)(b << 1 | c));
            c = b >>> 7 & 0x1;
        }
        return c;
    }

    private static void xorInto(byte[] z, byte[] x, int xOff) {
        for (int i = 15; i >= 0; i--) {
            z[i] = ((byte)(z[i] ^ x[(xOff+i)]));
        }
    }

    private static int countTrailingZeros(long l) {
        // Zero would loop forever below, so it is answered with 64. Otherwise, 12 (binary 1100)
        // gives 2.
        if (l == 0L) {
            return 64;
        }

        int count = 0;
        while ((l & 1L) == 0L) {
            count++;
            l >>>= 1;
        }
        return count;
    }
}
