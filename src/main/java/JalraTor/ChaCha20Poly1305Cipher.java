package JalraTor;

/**
 * ChaCha20 with a Poly1305 tag (RFC 8439): a 256-bit key, a 96-bit nonce and a 128-bit tag. The
 * one-time Poly1305 key is the key stream of block counter n, the data is ciphered from block n + 1;
 * n is 0 unless set. The key stream and the MAC are Bouncy Castle's.
 */
public class ChaCha20Poly1305Cipher extends AeadCipherBase {
    /**
     * Block counter of the Poly1305 key; only ciphers created afterwards take it.
     */
    protected long counter = 0;

    public ChaCha20Poly1305Cipher() throws CryptoException {
        legalKeySizes = new KeySize[]{new KeySize(256, 256, 0)};
        legalBlockSizes = new KeySize[]{new KeySize(512, 512, 0)};
        validTagRanges = new KeySize[]{new KeySize(128, 128, 8)};
        blockSize = 512;
        feedbackSize = 96;
        keySize = 256;
        padding = 1;
        setTagLength(128);
    }

    public void setInitialCounter(long counter) {
        this.counter = counter;
    }

    @Override
    public ByteBuffered createEngineCore(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
        return new Encryptor(key, iv, aad, counter);
    }

    @Override
    public ByteBuffered createEngineCoreAad(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException {
        return new Decryptor(key, iv, aad, tag, counter);
    }

    @Override
    public void generateKey() throws CryptoException {
        setKey(CryptoUtils.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        setIv(CryptoUtils.randomBytes(feedbackSize / 8));
    }

    static org.bouncycastle.crypto.engines.ChaCha7539Engine keyStream(byte[] key, byte[] nonce, long block) throws CryptoException {
        if (key == null || key.length != 32)
            throw new CryptoException("Invalid key.");
        if (nonce == null || nonce.length != 12)
            throw new CryptoException("Invalid nonce.");
        org.bouncycastle.crypto.engines.ChaCha7539Engine engine = new org.bouncycastle.crypto.engines.ChaCha7539Engine();
        engine.init(true, new org.bouncycastle.crypto.params.ParametersWithIV(new org.bouncycastle.crypto.params.KeyParameter(key), nonce));
        engine.seekTo(64 * block);
        return engine;
    }

    // The tag over the AAD and the cipher text, each padded to 16 bytes, then both lengths
    static byte[] computeTag(byte[] key, byte[] nonce, long block, byte[] aad, byte[] data, int length) throws CryptoException {
        byte[] macKey = new byte[32];
        keyStream(key, nonce, block).processBytes(macKey, 0, 32, macKey, 0);
        org.bouncycastle.crypto.macs.Poly1305 mac = new org.bouncycastle.crypto.macs.Poly1305();
        mac.init(new org.bouncycastle.crypto.params.KeyParameter(macKey));
        byte[] zeros = new byte[16];
        mac.update(aad, 0, aad.length);
        mac.update(zeros, 0, (16 - aad.length % 16) % 16);
        mac.update(data, 0, length);
        mac.update(zeros, 0, (16 - length % 16) % 16);
        byte[] lengths = new byte[16];
        for (int i = 0; i < 8; i++) {
            lengths[i] = (byte) ((long) aad.length >>> (8 * i));
            lengths[8 + i] = (byte) ((long) length >>> (8 * i));
        }
        mac.update(lengths, 0, 16);
        byte[] tag = new byte[16];
        mac.doFinal(tag, 0);
        return tag;
    }

    // Collects the input, then ciphers it and makes the tag when finished
    class Encryptor extends BlockCipherMode2 implements ByteBuffered {
        private final ByteArrayBuilder buffer = new ByteArrayBuilder();
        private final byte[] key;
        private final byte[] nonce;
        private final byte[] aad;
        private final long block;
        private byte[] tag;

        Encryptor(byte[] key, byte[] nonce, byte[] aad, long block) {
            super(key, 64, 64, 1, 1, 0);
            canReuseTransform = true;
            canTransformMultipleBlocks = true;
            oneShot = true;
            this.key = key;
            this.nonce = nonce;
            this.aad = aad == null ? new byte[0] : aad;
            this.block = block;
        }

        @Override
        protected void encryptBlock() throws Exception {
        }

        @Override
        public byte[] getBytes() {
            return tag;
        }

        @Override
        public void setBytes(byte[] tag) {
            this.tag = tag;
        }

        @Override
        protected void transformOneShot(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
            buffer.write(input, inputOffset, length);
        }

        @Override
        public byte[] transformFinalBlock(byte[] input, int inputOffset, int length) throws Exception {
            buffer.write(input, inputOffset, length);
            byte[] data = buffer.toByteArray();
            buffer.reset();
            keyStream(key, nonce, block + 1).processBytes(data, 0, data.length, data, 0);
            tag = computeTag(key, nonce, block, aad, data, data.length);
            return data;
        }
    }

    // Collects the input and checks it against the given tag when finished
    class Decryptor extends BlockCipherMode implements ByteBuffered {
        private final ByteArrayBuilder buffer = new ByteArrayBuilder();
        private final byte[] key;
        private final byte[] nonce;
        private final byte[] aad;
        private final long block;
        private byte[] tag;

        Decryptor(byte[] key, byte[] nonce, byte[] aad, byte[] tag, long block) {
            super(key, 64, 64, 1, 1, 0);
            canReuseTransform = true;
            canTransformMultipleBlocks = true;
            oneShot = true;
            this.key = key;
            this.nonce = nonce;
            this.aad = aad == null ? new byte[0] : aad;
            this.tag = tag;
            this.block = block;
        }

        @Override
        protected void cipherBlock() throws Exception {
        }

        @Override
        public byte[] getBytes() {
            return tag;
        }

        @Override
        public void setBytes(byte[] tag) {
            this.tag = tag;
        }

        @Override
        protected void transformOneShot(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
            buffer.write(input, inputOffset, length);
        }

        @Override
        public byte[] transformFinalBlock(byte[] input, int inputOffset, int length) throws Exception {
            buffer.write(input, inputOffset, length);
            byte[] data = buffer.toByteArray();
            buffer.reset();
            byte[] expected = computeTag(key, nonce, block, aad, data, data.length);
            if (tag == null || !java.security.MessageDigest.isEqual(expected, tag))
                throw new CryptoException("Failed to decrypt. Invalid Mac.");
            keyStream(key, nonce, block + 1).processBytes(data, 0, data.length, data, 0);
            return data;
        }
    }
}
