package JalraTor;

public class CryptoWrapper implements CryptoProcessor2 {
    RsaProvider engine = new RsaProvider();
    CryptoKey params = new CryptoKey();

    @Override
    public void setKey(CryptoKey csp) throws CryptoException {
        // A new engine is created for each key change so no state from the previous key
        // survives.
        this.engine = new RsaProvider();
        this.engine.setKey(csp);
        this.params = csp;
    }

    @Override
    public CryptoKey getKey() {
        return this.params;
    }

    public CryptoKey generateKey(int mode) throws CryptoException {
        return this.engine.generateKey(mode);
    }

    @Override
    public void clear() {
        this.engine.clear();
    }

    @Override
    public byte[] encrypt(byte[] data, boolean lb, byte[] aad, String tag, String protocol) throws CryptoException {
        return this.engine.encrypt(data, lb, aad, tag, protocol);
    }

    @Override
    public byte[] decrypt(byte[] data, boolean lb, byte[] aad, String tag, String protocol) throws CryptoException {
        return this.engine.decrypt(data, lb, aad, tag, protocol);
    }

    @Override
    public byte[] sign(byte[] data, String protocol, boolean pkcs7, String digestAlgo, int depth) throws CryptoException {
        return this.engine.sign(data, protocol, pkcs7, digestAlgo, depth);
    }

    @Override
    public boolean verify(byte[] data, byte[] tag, String digestAlgo, boolean multi, String protocol, int margin, boolean trustDirect) throws CryptoException {
        return this.engine.verify(data, tag, digestAlgo, multi, protocol, margin, trustDirect);
    }
}
