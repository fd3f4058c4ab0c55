package JalraTor;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TLS 1.3 cipher suite and its AEAD (AES-GCM or ChaCha20-Poly1305, 16-byte tag, 12-byte nonce),
 * plus HKDF-Expand-Label (RFC 8446, section 7.1) over the suite's hash: 3 SHA-256, 4 SHA-384,
 * 5 SHA-512.
 */
class CipherParams {
    private static final int TAG_LENGTH = 16;

    private final String name;
    private final int cipherId;
    private final int hashAlgorithm;
    private final int keyBits;
    private boolean gcm = false;
    private byte[] key = null;
    private Cipher aead = null;
    private byte[] tag = null;

    /**
     * The key exchange, cipher mode and MAC columns of the suite table (keyExchange, cipherMode,
     * macAlgorithm), the cipher's display name and the protocol version play no part in TLS 1.3
     * record protection.
     */
    public CipherParams(String name, int cipherId, int keyExchange, int hashAlgorithm, String cipherName, int keyBits,
            int cipherMode, int macAlgorithm, int version) {
        this.name = name;
        this.cipherId = cipherId;
        this.hashAlgorithm = hashAlgorithm;
        this.keyBits = keyBits;
    }

    public String getName() {
        return name;
    }

    public int getCipherId() {
        return cipherId;
    }

    public int getHashAlgorithm() {
        return hashAlgorithm;
    }

    public int getKeyLength() {
        return keyBits / 8;
    }

    public int getIvLength() {
        return 12;
    }

    /**
     * The PRF under the given protocol version: 0 MD5+SHA-1 before TLS 1.2 (771), then 2 for a
     * SHA-384 suite and 1 for the others (SHA-256).
     */
    public int getPrfAlgorithm(int version) {
        if (version < 771) {
            return 0;
        }
        return hashAlgorithm == 4 ? 2 : 1;
    }

    /**
     * An export suite, whose RSA key exchange is limited to 512-bit keys.
     */
    public boolean isKeyLimited() {
        return name.indexOf("_EXPORT") >= 0;
    }

    /**
     * True for AES-GCM, false for ChaCha20-Poly1305.
     */
    public void setGcm(boolean gcm) {
        this.gcm = gcm;
    }

    /**
     * The AEAD key. TLS 1.3 forms each nonce from the record's own IV, so iv is not kept.
     */
    public void setKey(byte[] key, byte[] iv) {
        this.key = key;
    }

    /**
     * Starts one record: with a tag it is opened (processWithTag), without one it is sealed
     * (process).
     */
    public void initAead(byte[] nonce, byte[] aad, byte[] tag) throws Exception {
        if (key == null) {
            throw new CryptoException("No key set for " + name + ".");
        }
        int mode = tag == null ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (gcm) {
            aead = Cipher.getInstance("AES/GCM/NoPadding");
            aead.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        } else {
            aead = Cipher.getInstance("ChaCha20-Poly1305");
            aead.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        }
        if (aad != null && aad.length > 0) {
            aead.updateAAD(aad);
        }
        this.tag = tag;
    }

    /**
     * Seals the record: its ciphertext followed by the 16-byte tag.
     */
    public byte[] process(byte[] record) throws Exception {
        return aead.doFinal(record);
    }

    /**
     * Opens the record with the tag given to initAead; a wrong tag throws.
     */
    public byte[] processWithTag(byte[] record) throws Exception {
        byte[] sealed = new byte[record.length + tag.length];
        System.arraycopy(record, 0, sealed, 0, record.length);
        System.arraycopy(tag, 0, sealed, record.length, tag.length);
        return aead.doFinal(sealed);
    }

    private static String macName(int hash) {
        switch (hash) {
        case 3:
            return "HmacSHA256";
        case 4:
            return "HmacSHA384";
        case 5:
            return "HmacSHA512";
        default:
            throw new ProtocolException(202, "Unsupported hash algorithm: " + hash);
        }
    }

    /**
     * HKDF-Expand(secret, HkdfLabel, length), where HkdfLabel is the 2-byte length, the
     * 1-byte-prefixed prefix + label, and the 1-byte-prefixed context.
     */
    public static byte[] expandLabel(int hash, byte[] secret, byte[] label, byte[] context, int length, String prefix) {
        try {
            byte[] fullLabel = ByteUtil.concat(ByteUtil.toBytes(prefix), label);
            byte[] info = new byte[4 + fullLabel.length + context.length];
            info[0] = (byte) (length >> 8);
            info[1] = (byte) length;
            info[2] = (byte) fullLabel.length;
            System.arraycopy(fullLabel, 0, info, 3, fullLabel.length);
            info[3 + fullLabel.length] = (byte) context.length;
            System.arraycopy(context, 0, info, 4 + fullLabel.length, context.length);

            Mac mac = Mac.getInstance(macName(hash));
            mac.init(new SecretKeySpec(secret, mac.getAlgorithm()));
            byte[] out = new byte[length];
            byte[] block = new byte[0];
            for (int done = 0, i = 1; done < length; i++) {
                mac.update(block);
                mac.update(info);
                mac.update((byte) i);
                block = mac.doFinal();
                int count = Math.min(block.length, length - done);
                System.arraycopy(block, 0, out, done, count);
                done += count;
            }
            return out;
        } catch (java.security.GeneralSecurityException e) {
            throw new ProtocolException(e);
        }
    }
}
