/*
 * Wraps a single EciesCipher instance and forwards each key, signing, verification and derivation
 * call to it unchanged. setKey swaps in a new cipher before installing the key, so a mode or curve
 * set on the previous instance is not carried over, and setMode must follow setKey.
 */
package JalraTor;

/**
 * Delegates every operation to an EciesCipher.
 */
public class CryptoDelegate implements EcEngine {
    /**
     * Replaced on every setKey; reset and getKey act on whichever instance is current.
     */
    EciesCipher engine = new EciesCipher();

    @Override
    public void setKey(final AsymmetricKey key) throws CryptoException {
        engine = new EciesCipher();
        engine.setKeyPair(key);
    }

    @Override
    public void reset() {
        // Clears the key pair in place rather than replacing the cipher, so the current instance
        // stays in use.
        engine.getKeyPair().clear();
    }

    @Override
    public AsymmetricKey getKey() {
        return engine.getKeyPair();
    }

    public AsymmetricKey generateKey(final int keySize) throws CryptoException {
        // keySize is handed to setCurveId, so this value selects the curve before keys are
        // generated.
        engine.setCurveId(keySize);
        return engine.generateKeys(true);
    }

    @Override
    public void setMode(final int mode) {
        engine.setMode(mode);
    }

    @Override
    public byte[] sign(byte[] user) throws CryptoException {
        return engine.sign(user);
    }

    @Override
    public boolean verify(byte[] user, byte[] sig) throws CryptoException {
        return engine.verifySignature(user,sig);
    }

    @Override
    public byte[] signMessage(byte[] user, boolean biometric, byte[] catalog) throws CryptoException {
        return engine.signMessage(user, biometric, catalog);
    }

    @Override
    public boolean verifyMessage(byte[] user, byte[] catalog, boolean biometric, byte[] nameSpace) throws CryptoException {
        return engine.verifyMessage(user,catalog, biometric, nameSpace);
    }

    @Override
    public byte[] deriveKey(AsymmetricKey key, int size, byte[] user, byte[] catalog, byte[] nameSpace)
            throws CryptoException
    {
        return engine.deriveKey(key,size,user,catalog,nameSpace);
    }

    @Override
    public byte[] deriveKeyWithLabel(AsymmetricKey key, String label, byte[] user, byte[] catalog, byte[] nameSpace, byte[] contextType, byte[] context)
            throws CryptoException
    {
        // Maps to the cipher's deriveKdfKey with the label and context arguments in the same
        // order.
        return engine.deriveKdfKey(key,label,user,catalog,nameSpace,contextType,context);
    }
}
