package JalraTor;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pseudorandom function of TLS 1.0 and 1.1 (RFC 2246, section 5): P_MD5 over the first half
 * of the secret XORed with P_SHA1 over the second half; for an odd length the halves share their
 * middle byte. The label, when there is one, leads the seed.
 */
class TlsPrf {
	private TlsPrf() {
	}

	public static byte[] compute(byte[] secret, byte[] seed, int length) throws CryptoException {
		int half = (secret.length + 1) / 2;
		byte[] first = new byte[half];
		byte[] second = new byte[half];
		System.arraycopy(secret, 0, first, 0, half);
		System.arraycopy(secret, secret.length - half, second, 0, half);
		byte[] md5 = expand("HmacMD5", first, seed, length);
		byte[] sha1 = expand("HmacSHA1", second, seed, length);
		for (int i = 0; i < length; i++)
			md5[i] ^= sha1[i];
		return md5;
	}

	/**
	 * P_hash: HMAC(secret, A(i) + seed) for A(1) = HMAC(secret, seed), A(i+1) = HMAC(secret, A(i)),
	 * until length bytes are out.
	 */
	static byte[] expand(String algorithm, byte[] secret, byte[] seed, int length) throws CryptoException {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
			byte[] out = new byte[length];
			byte[] a = mac.doFinal(seed);
			int pos = 0;
			while (pos < length) {
				mac.update(a);
				mac.update(seed);
				byte[] block = mac.doFinal();
				int n = Math.min(block.length, length - pos);
				System.arraycopy(block, 0, out, pos, n);
				pos += n;
				a = mac.doFinal(a);
			}
			return out;
		}
		catch (GeneralSecurityException ex) {
			throw new CryptoException("Could not compute the TLS PRF: " + ex.getMessage());
		}
	}
}
