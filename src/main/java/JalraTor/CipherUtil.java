package JalraTor;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The key expansion of each protocol version: the secret, the label and seed joined, and the
 * number of bytes wanted. SSL 3.0 chains MD5 over SHA-1 (RFC 6101, 6.2.2), TLS 1.0 and 1.1 XOR
 * P_MD5 with P_SHA1, and TLS 1.2 runs P_SHA256 or P_SHA384 (RFC 5246, 5).
 */
class CipherUtil {
	private CipherUtil() {
	}

	public static byte[] computeMd5Sha1(byte[] secret, byte[] seed, int length) throws CryptoException {
		return TlsPrf.compute(secret, seed, length);
	}

	public static byte[] computeSha256(byte[] secret, byte[] seed, int length) throws CryptoException {
		return TlsPrf.expand("HmacSHA256", secret, seed, length);
	}

	public static byte[] computeSha384(byte[] secret, byte[] seed, int length) throws CryptoException {
		return TlsPrf.expand("HmacSHA384", secret, seed, length);
	}

	/**
	 * MD5(secret + SHA1("A" + secret + seed)) + MD5(secret + SHA1("BB" + secret + seed)) + ...,
	 * cut to length; the letters run out at 26 rounds, 416 bytes.
	 */
	public static byte[] computeSsl3(byte[] secret, byte[] seed, int length) throws CryptoException {
		if (length > 26 * 16)
			throw new CryptoException("SSL 3.0 key expansion is limited to 416 bytes.");
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] out = new byte[length];
			for (int i = 0, pos = 0; pos < length; i++) {
				for (int j = 0; j <= i; j++)
					sha1.update((byte)('A' + i));
				sha1.update(secret);
				sha1.update(seed);
				md5.update(secret);
				byte[] block = md5.digest(sha1.digest());
				int n = Math.min(block.length, length - pos);
				System.arraycopy(block, 0, out, pos, n);
				pos += n;
			}
			return out;
		}
		catch (GeneralSecurityException ex) {
			throw new CryptoException("Could not compute the SSL 3.0 key expansion: " + ex.getMessage());
		}
	}
}
