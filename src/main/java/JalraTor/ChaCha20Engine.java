package JalraTor;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ChaCha20 stream cipher (RFC 8439) over the JDK's implementation: init sets the 256-bit key,
 * the 96-bit nonce and the 32-bit block counter; data is XORed with the key stream from there, as
 * QUIC header protection does with a 5-byte mask (RFC 9001, section 5.4.4).
 */
class ChaCha20Engine implements BlockCipher3 {

	private Cipher cipher;

	public void init(byte[] key, byte[] nonce, long counter) throws Exception {
		cipher = Cipher.getInstance("ChaCha20");
		// Decrypt mode gives the same key stream and, unlike encrypt mode, takes a key and nonce
		// seen before, as two packets with the same sample do.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, (int) counter));
	}

	public boolean needsPadding() {
		return false;
	}

	public int getBlockSize() {
		return 1;
	}

	public int getKeySize() {
		return 256;
	}

	public int processBlock(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
		if (cipher == null) {
			throw new CryptoException("ChaCha20 used before init.");
		}
		return cipher.update(in, inOff, inLen, out, outOff);
	}

	public byte[] transform(byte[] data, int offset, int len) throws Exception {
		byte[] out = new byte[len];
		processBlock(data, offset, len, out, 0);
		return out;
	}
}
