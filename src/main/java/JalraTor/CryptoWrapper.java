/*
 * Implements RsaEngine by forwarding each encryption, decryption, signing and verification call to
 * the RsaProvider held in engine, while params remembers the key last passed to setKey. setKey
 * swaps in a fresh provider before loading the key, so clear() and every later call act on that
 * new provider.
 */
package JalraTor;

public class CryptoWrapper implements RsaEngine {
    RsaProvider engine = new RsaProvider();
    CryptoKey params = new CryptoKey();

    @Override
    public void setKey(CryptoKey csp) throws CryptoException {
        // A new engine is created for each key change so no state from the previous key
        // survives.
        this.engine = new RsaProvider();
        this.engine.setKey(csp);
        // Stored only after engine.setKey returns; if that call throws, engine is already the
        // fresh provider but getKey still reports the older key.
        this.params = csp;
    }

    @Override
    public CryptoKey getKey() {
        return this.params;
    }

    /**
     * The generated key is neither loaded into engine nor stored in params.
     */
    public CryptoKey generateKey(int mode) throws CryptoException {
        return this.engine.generateKey(mode);
    }

    @Override
    public void clear() {
        this.engine.clear();
    }

    @Override
    public byte[] encrypt(byte[] data, boolean oaep, byte[] label, String oaepHash, String mgfHash) throws CryptoException {
        return this.engine.encrypt(data, oaep, label, oaepHash, mgfHash);
    }

    @Override
    public byte[] decrypt(byte[] data, boolean oaep, byte[] label, String oaepHash, String mgfHash) throws CryptoException {
        return this.engine.decrypt(data, oaep, label, oaepHash, mgfHash);
    }

    @Override
    public byte[] sign(byte[] hash, String hashType, boolean pss, String mgfHash, int saltSize) throws CryptoException {
        return this.engine.sign(hash, hashType, pss, mgfHash, saltSize);
    }

    @Override
    public boolean verify(byte[] signature, byte[] hash, String hashType, boolean pss, String mgfHash, int saltSize, boolean recovery) throws CryptoException {
        return this.engine.verify(signature, hash, hashType, pss, mgfHash, saltSize, recovery);
    }
}
