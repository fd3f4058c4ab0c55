/*
 * Cipher wrapper that fixes the base settings and delegates encrypt and decrypt with a false flag.
 */
package JalraTor;

public class CipherEngine extends CipherBase {

	public CipherEngine(Object key, Object iv) {
        super(key, iv, 6);
        setKeySize(2048);
    }
	
    public byte[] encrypt(byte[] data) {
        return encryptData(data, false);
    }

    public byte[] decrypt(byte[] data) {
        return decryptData(data, false);
    }
}
