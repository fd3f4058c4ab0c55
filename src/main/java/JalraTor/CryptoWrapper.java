package JalraTor;

public class CryptoWrapper implements CryptoProcessor2 {
    CryptoEngine engine = new CryptoEngine();
    CryptoKey params = new CryptoKey();

    @Override
    public void setSettings(CryptoKey csp) throws CryptoException {
        // A new engine is created for each settings change so no state from the previous settings
        // survives.
        this.engine = new CryptoEngine();
        this.engine.init(csp);
        this.params = csp;
    }

    @Override
    public CryptoKey getSettings() {
        return this.params;
    }

    public CryptoKey resultForMode(int mode) throws CryptoException {
        this.engine.setMode(mode);
        return this.engine.buildSettings(true, false);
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
        // The engine takes the tag before the digest algorithm and the data, unlike this method's
        // own parameter order.
        return this.engine.verify(tag, digestAlgo, data, multi, protocol, margin, trustDirect);
    }
}
