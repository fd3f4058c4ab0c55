package JalraTor;

/**
 * A Cipher that xors data with random keystream
 */
public class XorCipher extends CipherBase {

	static void xorKeystream(byte[] buf, KeystreamGenerator random) {
		// The keystream is the same length as buf, so every byte is xored exactly once, in place.
		byte[] cache = new byte[buf.length];

		random.processBytes(cache);
		for (int i = 0; i < buf.length; ++i)
			buf[i] ^= cache[i];
	}

	static void xorKeystreamDelegate(byte[] buf, KeystreamGenerator random) {
		xorKeystream(buf, random);
	}
}
