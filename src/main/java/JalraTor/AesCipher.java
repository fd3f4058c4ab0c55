/*
 * Provides AES in two ways: as an AEAD cipher whose engines gather every byte handed to them and
 * run CCM once at the final block, and as a streaming cipher over the Java providers through
 * processBlocks and encryptBlocks. The AEAD path builds an Encryptor or Decryptor per call, each
 * owning a buffer and a Params holder that goes to CcmCipher.processCcm. The streaming path keeps
 * one Cipher in stream between calls, so a message's pieces must arrive in order and end with a
 * call whose last flag is set. That call clears stream, so the next call opens a new message.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AEAD cipher whose engines buffer all input and run CCM in one pass at the final block. Streams
 * of blocks go through the Java providers in the block mode and padding that are set.
 */
public class AesCipher extends AeadCipherBase {

    private boolean includeIv;
    /**
     * Provider cipher for the message in progress; null between messages, after the last piece and
     * after any failure.
     */
    private Cipher stream;
    /**
     * Holds the leading bytes of a message being decrypted until its 16-byte IV is complete.
     */
    private final ByteArrayOutputStream pendingIv = new ByteArrayOutputStream();

    public AesCipher() throws CryptoException {
        legalBlockSizes = new KeySize[]{new KeySize(128, 128, 0)};
        legalKeySizes = new KeySize[]{new KeySize(128, 256, 64)};
        validTagRanges = new KeySize[]{new KeySize(8, 128, 8)};



        // Defaults are a 256-bit key, 128-bit blocks and feedback, and a 128-bit tag, which the
        // engines turn into 16 tag bytes.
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
        // keySize is in bits, so the default of 256 gives 32 random bytes.
        setKey(CryptoUtils.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        // The AEAD IV is 11 random bytes, unlike the 16-byte IV that processStream makes for
        // IncludeIV.
        setIv(CryptoUtils.randomBytes(11));
    }

    /**
     * "IncludeIV=true": the IV travels ahead of the data, made at random when encrypting and read
     * from the first block when decrypting.
     */
    public void applyOption(String option) {
        // Text without '=' is read as a bare name, which turns IncludeIV off; any value other than
        // "true", ignoring case and surrounding spaces, also turns it off. Example: " includeiv =
        // TRUE " turns it on.
        int eq = option.indexOf('=');
        String name = (eq < 0 ? option : option.substring(0, eq)).trim();
        if (!name.equalsIgnoreCase("IncludeIV")) {
            throw new ProtocolException("Unknown cipher option: " + name);
        }
        includeIv = eq >= 0 && option.substring(eq + 1).trim().equalsIgnoreCase("true");
    }

    /**
     * Decrypts one piece of a longer message in the block mode and padding that are set; the
     * last piece strips the padding and finishes the message.
     */
    public byte[] processBlocks(byte[] data, boolean last) {
        return processStream(Cipher.DECRYPT_MODE, data, last);
    }

    public byte[] encryptBlocks(byte[] data, boolean last) {
        return processStream(Cipher.ENCRYPT_MODE, data, last);
    }

    private byte[] processStream(int direction, byte[] data, boolean last) {
        byte[] head = new byte[0];
        try {
            // Setup runs only on the first piece of a message; later pieces reuse stream with its
            // running state.
            if (stream == null) {
                byte[] streamIv = iv;
                if (includeIv && direction == Cipher.DECRYPT_MODE) {
                    // Pieces are gathered until 16 bytes are in hand. Example: pieces of 10 and
                    // then 30 bytes give an empty result first, then a 16-byte IV and 24 bytes of
                    // cipher text.
                    pendingIv.write(data, 0, data.length);
                    if (pendingIv.size() < 16 && !last) {
                        return new byte[0];
                    }
                    byte[] all = pendingIv.toByteArray();
                    pendingIv.reset();
                    // A last piece arriving before 16 bytes have been gathered means the message
                    // cannot hold its IV.
                    if (all.length < 16) {
                        throw new ProtocolException("The data is shorter than its IV.");
                    }
                    streamIv = Arrays.copyOf(all, 16);
                    data = Arrays.copyOfRange(all, 16, all.length);
                } else if (includeIv) {
                    // The fresh IV goes ahead of the first piece of output, so the decrypting side
                    // can read it back from the first block.
                    streamIv = CryptoUtils.randomBytes(16);
                    head = streamIv;
                }
                stream = Cipher.getInstance("AES/" + CipherAlgorithm.getModeName(mode) + "/"
                        + CipherAlgorithm.getPaddingName(padding, null));
                SecretKeySpec spec = new SecretKeySpec(key, "AES");
                // When mode is 2, the provider is initialised without an IV parameter.
                if (mode == 2) {
                    stream.init(direction, spec);
                } else {
                    stream.init(direction, spec, new IvParameterSpec(streamIv));
                }
            }
            byte[] body;
            // doFinal handles the padding and ends the message. update may return null when the
            // provider holds back a partial block, and that null becomes an empty array.
            if (last) {
                body = stream.doFinal(data);
                stream = null;
            } else {
                body = stream.update(data);
            }
            if (body == null) {
                body = new byte[0];
            }
            // head is empty except on the first encrypted piece under IncludeIV.
            byte[] result = Arrays.copyOf(head, head.length + body.length);
            System.arraycopy(body, 0, result, head.length, body.length);
            return result;
        } catch (GeneralSecurityException | CryptoException e) {
            // Clearing stream makes the next call start a new message instead of continuing a
            // broken one.
            stream = null;
            throw new ProtocolException(e);
        }
    }

    // Collects the input and checks it against the given tag when finished
    class Decryptor extends BlockCipherMode implements ByteBuffered {
        private ByteArrayBuilder buffer
                = new ByteArrayBuilder();
        private Params params = new Params();

        Decryptor(byte[] iv, byte[] key, byte[] associatedData, byte[] tag, int tagSizeBits, int feedbackSize) {
            super(key, 16, 16, 1, 1, feedbackSize);

            // Input handed to transformOneShot is only buffered, and the real work happens once in
            // transformFinalBlock, so cipherBlock is left empty.
            canReuseTransform = true;
            canTransformMultipleBlocks = true;
            oneShot = true;

            params.key = key;
            params.iv = iv;
            params.aad = associatedData;
            // The tag length is stored in bytes: 128 bits gives 16.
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
            buffer.write(input, inputOffset, length);
        }

        @Override
        public byte[] transformFinalBlock(byte[] input, int inputOffset, int length)
                throws Exception {
            buffer.write(input, inputOffset, length);
            // processCcm is handed the buffer's own array, and the result is read back from that
            // same buffer afterwards. reset then empties the buffer so the engine can take another
            // message.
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
            // Each message gets a fresh tag array of tagLength bytes, which processCcm receives
            // through params; getBytes returns it afterwards.
            params.tag = new byte[params.tagLength];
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
         * This is only a default; both engine constructors overwrite it from the tag size.
         */
        public int tagLength = 12;
    }
}
