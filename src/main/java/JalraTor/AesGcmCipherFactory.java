/*
 * Encrypts and decrypts with an authentication tag under one key. The constructor fixes the
 * accepted block, key and tag size ranges and the defaults, generateKey and generateIv fill key
 * and nonce with random bytes, and createEngineCore or createEngineCoreAad builds an encrypting or
 * a decrypting inner object over key, iv and additional data. Each inner object keeps its own
 * GcmState: GaloisCipher.initState fills it, processEcb streams data through processBlocks, and
 * transformFinalBlock ends with finishGcm. The encryptor makes the tag at the end and exposes it
 * through getBytes. The decryptor is given the expected tag up front and checks it before
 * returning any data.
 */
package JalraTor;

public class AesGcmCipherFactory extends AeadCipherBase {
    public AesGcmCipherFactory() throws CryptoException {
        this.legalBlockSizes = new KeySize[]{new KeySize(128, 128, 0)};
        this.legalKeySizes = new KeySize[]{new KeySize(128, 256, 64)};
        this.validTagRanges = new KeySize[]{new KeySize(8, 128, 8)};
        this.keySize = 256;
        this.blockSize = 128;
        this.feedbackSize = 128;
        // The tag length is set through the base's setter, and the inner objects read it back with
        // getTagLength only when they are built, so changing it later affects only objects created
        // afterwards.
        this.setTagLength(96);
    }

    @Override
    public ByteBuffered createEngineCore(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
        return new AesGcmCipherFactory.GcmEncryptor(key, iv, aad, this.getTagLength(), this.feedbackSize);
    }

    @Override
    public ByteBuffered createEngineCoreAad(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException {
        // The decryptor receives the expected tag now, before any data, because
        // transformFinalBlock checks against it.
        return new AesGcmCipherFactory.GcmDecryptor(key, iv, aad, tag, this.getTagLength(), this.feedbackSize);
    }

    @Override
    public void generateKey() throws CryptoException {
        // keySize is 256, so this draws 32 random bytes.
        this.setKey(CryptoUtils.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        // Draws an 11-byte random nonce, shorter than the 128 bits set in blockSize.
        this.setNonce(CryptoUtils.randomBytes(11));
    }

    class GcmDecryptor extends BlockCipherMode implements ByteBuffered {
        private final byte[] key;
        private final AesGcmCipherFactory.GcmState state = new AesGcmCipherFactory.GcmState();

        GcmDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagLength, int blockBits) {
            super(iv, 16, 16, 1, 1, blockBits);
            this.streamMode = true;
            this.noPadding = true;
            this.customCipher = true;
            this.key = key;
            this.state.tag = tag;
            // initState gets false here and true in the encryptor; that flag is the only
            // difference in how the two sides start the state.
            GaloisCipher.initState(this.state, false, key, iv, aad, tagLength);
        }

        @Override
        public void init(byte[] iv, byte[] aad, byte[] tag, int tagLength) throws CryptoException {
            this.state.tag = tag;
            GaloisCipher.initState(this.state, false, this.key, iv, aad, tagLength);
        }

        @Override
        protected void cipherBlock() throws Exception {
        }

        @Override
        protected void processEcb(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception {
            GaloisCipher.processBlocks(this.state, input, offset, length, output, outputOffset);
        }

        @Override
        public byte[] transformFinalBlock(byte[] input, int offset, int length) throws Exception {
            // A missing tag is an error only when a tag is expected: with tagLength 0 an empty tag
            // passes on to the length check. A tag of any other length than tagLength, for example
            // 16 bytes given where 12 are expected, fails with code 2001 and the same message as a
            // wrong tag.
            if (this.state.tag.length <= 0 && this.state.tagLength != 0) {
                throw new ProtocolException("Tag must be specified.");
            } else {
                String message = "Failed to decrypt: invalid cipher/tag.";
                if (this.state.tagLength != this.state.tag.length) {
                    throw new ProtocolException(2001, message);
                } else {
                    // The final input is copied so finishGcm works on a private array, and that
                    // copy is what is returned once the tag matches.
                    byte[] data = new byte[length];
                    byte[] computedTag = new byte[this.state.tagLength];
                    System.arraycopy(input, offset, data, 0, length);
                    GaloisCipher.finishGcm(this.state, data, computedTag);

                    // Every byte of the tag is compared; any difference fails decryption and
                    // no plaintext is returned.
                    int diff = 0;
                    for (int i = 0; i < this.state.tagLength; ++i) {
                        diff |= computedTag[i] ^ this.state.tag[i];
                    }
                    if (diff != 0) {
                        throw new ProtocolException(2001, message);
                    }

                    return data;
                }
            }
        }

        @Override
        public byte[] getBytes() {
            return this.state.tag;
        }

        @Override
        public void setBytes(byte[] tag) {
            this.state.tag = tag;
        }
    }

    /**
     * Encrypting side: transformFinalBlock finishes the cipher and stores a fresh tag of tagLength bytes,
     * readable afterwards through getBytes.
     */
    class GcmEncryptor extends BlockCipherMode2 implements ByteBuffered {
        private final byte[] key;
        private final AesGcmCipherFactory.GcmState state = new AesGcmCipherFactory.GcmState();

        GcmEncryptor(byte[] key, byte[] iv, byte[] aad, int tagLength, int blockBits) {
            super(iv, 16, 16, 1, 1, blockBits);
            this.streamMode = true;
            this.noPadding = true;
            this.customCipher = true;
            this.key = key;
            GaloisCipher.initState(this.state, true, key, iv, aad, tagLength);
        }

        @Override
        public void checkTag(byte[] iv, byte[] aad, int tagLength) throws CryptoException {
            // Restarts the state with a new iv and aad under the kept key; no tag is passed
            // because the encryptor makes its own.
            GaloisCipher.initState(this.state, true, this.key, iv, aad, tagLength);
        }

        @Override
        protected void encryptBlock() throws Exception {
        }

        @Override
        protected void processEcb(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception {
            GaloisCipher.processBlocks(this.state, input, offset, length, output, outputOffset);
        }

        @Override
        public byte[] transformFinalBlock(byte[] input, int offset, int length) throws Exception {
            byte[] data = new byte[length];
            // A new tag array is allocated on every final call, so an array read earlier through
            // getBytes is not overwritten.
            this.state.tag = new byte[this.state.tagLength];
            System.arraycopy(input, offset, data, 0, length);
            GaloisCipher.finishGcm(this.state, data, this.state.tag);
            return data;
        }

        @Override
        public byte[] getBytes() {
            return this.state.tag;
        }

        @Override
        public void setBytes(byte[] tag) {
        }
    }

    /**
     * Per-message working state passed to every GaloisCipher call; each inner object owns its own
     * instance. transformFinalBlock sizes and compares tags by tagLength, which starts at 12.
     */
    class GcmState {
        public boolean initialized = false;
        public byte[] tag = null;
        public int tagLength = 12;
        public int[] hashTable = null;
        public int[] powerTable = null;
        public int blockCount = 0;
        public byte[] counterBlock = null;
        public byte[] hashSubkey = new byte[16];
        public ByteQueue engine = null;
        public byte[] buffer = new byte[24];
        public byte[] keyStream = new byte[16];
        public byte[] ghashState = new byte[16];
        public byte[] aadBuffer = null;
        public byte[] dataBuffer = null;
        public byte[] macBuffer = null;
        public byte[] ciphertext = null;
        public byte[] nonce = new byte[16];
        public int position = 0;
        public long aadLength = 0L;
        public long dataLength = 0L;
    }
}
