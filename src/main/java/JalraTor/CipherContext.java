/*
 * Holds one cipher together with a key version, a started flag and a nonce counter, and passes
 * encrypt, decrypt and getOutput calls on to that cipher. An initCipher overload must run before
 * any of those calls, because cipher starts out null. setEnabled only affects ciphers built
 * afterwards, since initCipher reads the flag when it runs.
 */
package JalraTor;

class CipherContext {
    public CipherParams cipher;
    private int keyVersion;
    private boolean started = false;
    private long nonce = 0;
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void initCipher(int version) throws Exception {
        cipher = CipherParams.create(version, enabled);
    }

    public void initCipher(CipherParams keyParams) throws Exception {
        cipher = keyParams.withEnabled(enabled);
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void reset() {
        this.started = true;
        this.nonce = 0;
    }

    public boolean isStarted() {
        return started;
    }

    public long nextNonce() {
        // Post-increment returns the current value and then advances it, so after reset the calls
        // yield 0, 1, 2 and so on.
        return nonce++;
    }


    public void decrypt(byte[] data) throws MemoryCryptoException {
        cipher.decrypt(data);
    }

    public void decrypt(byte[] data, byte[] additional) throws MemoryCryptoException {
        cipher.decrypt(data, additional);
    }

    public void encrypt(byte[] data) {
        cipher.encrypt(data);
    }

    public byte[] getOutput() {
        return cipher.getOutput();
    }
}
