/*
 * Signs and verifies with DSA through a SignatureEngine that each setKey or generateKey call
 * rebuilds with the current provider name. Until one of them runs the engine is null, so reset,
 * sign and verify need one of them first.
 */
package JalraTor;

public class DsaSigner implements DsaEngine {
    SignatureEngine engine = null;
    /**
     * Returned by getKey; it starts as an empty DsaKey and changes only in setKey.
     */
    DsaKey keyPair = new DsaKey();
    private String providerName = "";

    public DsaSigner() {
    }

    /**
     * Takes effect only for engines created afterwards by setKey or generateKey.
     */
    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    @Override
    public void setKey(DsaKey key) throws CryptoException {
        this.engine = new SignatureEngine("DSA", this.providerName);
        this.engine.setKey(key);
        this.keyPair = key;
    }

    @Override
    public DsaKey getKey() {
        return this.keyPair;
    }

    /**
     * Replaces the engine with one set up for key generation; set the key again before
     * signing.
     */
    public DsaKey generateKey(int keySize) throws CryptoException {
        this.engine = new SignatureEngine("DSA", this.providerName);
        this.engine.initialize(keySize);
        // The generated pair is returned but not stored, so getKey still gives the previous key.
        return this.engine.generateKeyPair(true);
    }

    @Override
    public void reset() {
        this.engine.reset();
    }

    @Override
    public byte[] sign(byte[] data, String hashAlgorithm, int signatureFormat) throws CryptoException {
        return this.engine.sign(data, hashAlgorithm);
    }

    @Override
    public boolean verify(byte[] signature, byte[] hash, String hashAlgorithm) throws CryptoException {
        return this.engine.verify(hash, hashAlgorithm, signature);
    }
}
