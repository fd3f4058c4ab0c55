package JalraTor;

/**
 * AEAD cipher whose engines buffer all input and run CCM in one pass at the final block.
 */
public class AesCipher extends AeadCipherBase {

    public AesCipher() throws CryptoException {
        legalBlockSizes = new KeySize[]{new KeySize(128, 128, 0)};
        legalKeySizes = new KeySize[]{new KeySize(128, 256, 64)};
        validTagRanges = new KeySize[]{new KeySize(8, 128, 8)};



        // Defaults are 256-bit keys, 128-bit blocks and a 128-bit tag, within the legal ranges
        // above.
        keySize = 256;
        blockSize = 128;
        feedbackSize = 128;
        setTagLength(128);
    }

    @Override
    public ByteBuffered createEngineCore(byte[] iv, byte[] key, byte[] associatedData)
            throws CryptoException {
        return new Encryptor(iv, key, associatedData, getTagLength(), feedbackSize);
    }

    @Override
    public ByteBuffered createEngineCoreAad(byte[] iv, byte[] key, byte[] associatedData, byte[] tag)
            throws CryptoException {
        return new Decryptor(iv, key, associatedData, tag, getTagLength(), feedbackSize);
    }

    @Override
    public void generateKey() throws CryptoException {
        setKey(CryptoUtils.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        // Eleven random bytes are used as the nonce.
        setIv(CryptoUtils.randomBytes(11));
    }

    // Collects the input and checks it against the given tag when finished
    class Decryptor extends BlockCipherMode implements ByteBuffered {
        private ByteArrayBuilder buffer
                = new ByteArrayBuilder();
        private Params params = new Params();

        Decryptor(byte[] iv, byte[] key, byte[] associatedData, byte[] tag, int tagSizeBits, int feedbackSize) {
            // Fixed 16-byte blocks; oneShot below routes every call to transformOneShot, so
            // cipherBlock is never used.
            super(key, 16, 16, 1, 1, feedbackSize);

            canReuseTransform = true;
            canTransformMultipleBlocks = true;
            oneShot = true;

            params.key = key;
            params.iv = iv;
            params.aad = associatedData;
            params.tagLength = tagSizeBits / 8;
            params.tag = tag;
        }

        @Override
        protected void cipherBlock()
                throws Exception {
        }

        @Override
        public byte[] getBytes() {
            return params.tag;
        }

        @Override
        public void setBytes(byte[] tag) {
            params.tag = tag;
        }

        @Override
        protected void transformOneShot(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
                throws Exception {
            // Input is only buffered; output is produced at the final block after the tag check.
            buffer.write(input, inputOffset, length);
        }

        @Override
        public byte[] transformFinalBlock(byte[] input, int inputOffset, int length)
                throws Exception {
            buffer.write(input, inputOffset, length);
            CcmCipher.processCcm(params, buffer.getBuffer(), 0, buffer.size(), false);
            byte[] result = buffer.toByteArray();
            buffer.reset();
            return result;
        }
    }

    // Collects the input and produces the tag when finished
    class Encryptor extends BlockCipherMode2 implements ByteBuffered {
        private ByteArrayBuilder buffer
                = new ByteArrayBuilder();
        private Params params = new Params();

        Encryptor(byte[] iv, byte[] key, byte[] associatedData, int tagSizeBits, int feedbackSize) {
            super(key, 16, 16, 1, 1, feedbackSize);

            canReuseTransform = true;
            canTransformMultipleBlocks = true;
            oneShot = true;

            params.key = key;
            params.iv = iv;
            params.aad = associatedData;
            params.tagLength = tagSizeBits / 8;
        }

        @Override
        protected void encryptBlock()
                throws Exception {
        }

        @Override
        public byte[] getBytes() {
            return params.tag;
        }

        @Override
        public void setBytes(byte[] tag) {
            params.tag = tag;
        }

        @Override
        protected void transformOneShot(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
                throws Exception {
            buffer.write(input, inputOffset, length);
        }

        @Override
        public byte[] transformFinalBlock(byte[] input, int inputOffset, int length)
                throws Exception {
            buffer.write(input, inputOffset, length);
            // A fresh tag array of tagLength bytes is filled in by processCcm and read back
            // through getBytes.
            params.tag = new byte[params.tagLength];
            // Processes the whole buffered input together with this final piece.
            CcmCipher.processCcm(params, buffer.getBuffer(), 0, buffer.size(), true);
            byte[] result = buffer.toByteArray();
            buffer.reset();
            return result;
        }
    }

    class Params {
        public byte[] iv = null;

        public byte[] key = null;

        public byte[] aad = null;

        public byte[] tag = null;

        /**
         * Default of 12 bytes, replaced by the constructors from the tag size in bits.
         */
        public int tagLength = 12;
    }
}
