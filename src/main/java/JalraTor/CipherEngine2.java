package JalraTor;

import java.math.BigInteger;

/**
 * Blowfish: the factory that BlowfishCipherFactory describes, and the block function on 8-byte blocks
 * in place. expandKey fills the 18 subkeys and the four S-boxes from the key, starting from the
 * hexadecimal digits of the fraction of pi as Blowfish's design takes them.
 */
public class CipherEngine2 extends BlowfishCipherFactory {

	private static final int[] PI_WORDS = new int[18 + 4 * 256];

	static {
		// pi = 16 atan(1/5) - 4 atan(1/239), in fixed point with 64 guard bits
		int bits = 32 * PI_WORDS.length + 64;
		BigInteger one = BigInteger.ONE.shiftLeft(bits);
		BigInteger pi = atanInverse(5, one).shiftLeft(4).subtract(atanInverse(239, one).shiftLeft(2));
		BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
		for (int i = 0; i < PI_WORDS.length; i++)
			PI_WORDS[i] = fraction.shiftRight(32 * (PI_WORDS.length - 1 - i)).intValue();
	}

	private static BigInteger atanInverse(int x, BigInteger one) {
		BigInteger xx = BigInteger.valueOf((long) x * x);
		BigInteger term = one.divide(BigInteger.valueOf(x));
		BigInteger sum = term;
		for (int n = 1; term.signum() != 0; n++) {
			term = term.divide(xx);
			BigInteger t = term.divide(BigInteger.valueOf(2L * n + 1));
			sum = (n & 1) == 1 ? sum.subtract(t) : sum.add(t);
		}
		return sum;
	}

	private static int f(int x, int[] s1, int[] s2, int[] s3, int[] s4) {
		return ((s1[x >>> 24] + s2[(x >>> 16) & 0xFF]) ^ s3[(x >>> 8) & 0xFF]) + s4[x & 0xFF];
	}

	private static void cipher(int[] lr, int[] subkeys, int[] s1, int[] s2, int[] s3, int[] s4, boolean forward) {
		int l = lr[0];
		int r = lr[1];
		for (int i = 0; i < 16; i++) {
			l ^= subkeys[forward ? i : 17 - i];
			r ^= f(l, s1, s2, s3, s4);
			int t = l;
			l = r;
			r = t;
		}
		lr[0] = r ^ subkeys[forward ? 17 : 0];
		lr[1] = l ^ subkeys[forward ? 16 : 1];
	}

	static void expandKey(byte[] key, int[] subkeys, int[] s1, int[] s2, int[] s3, int[] s4) {
		System.arraycopy(PI_WORDS, 0, subkeys, 0, 18);
		System.arraycopy(PI_WORDS, 18, s1, 0, 256);
		System.arraycopy(PI_WORDS, 18 + 256, s2, 0, 256);
		System.arraycopy(PI_WORDS, 18 + 512, s3, 0, 256);
		System.arraycopy(PI_WORDS, 18 + 768, s4, 0, 256);
		for (int i = 0, k = 0; i < 18; i++) {
			int w = 0;
			for (int j = 0; j < 4; j++, k++)
				w = (w << 8) | (key[k % key.length] & 0xFF);
			subkeys[i] ^= w;
		}
		int[] lr = new int[2];
		int[][] boxes = { subkeys, s1, s2, s3, s4 };
		for (int[] box : boxes) {
			for (int i = 0; i < box.length; i += 2) {
				cipher(lr, subkeys, s1, s2, s3, s4, true);
				box[i] = lr[0];
				box[i + 1] = lr[1];
			}
		}
	}

	private static void run(byte[] block, int[] subkeys, int[] s1, int[] s2, int[] s3, int[] s4, boolean forward) {
		int[] lr = { PgpUtil.readBigEndian(block, 0, 4), PgpUtil.readBigEndian(block, 4, 4) };
		cipher(lr, subkeys, s1, s2, s3, s4, forward);
		for (int i = 0; i < 4; i++) {
			block[i] = (byte) (lr[0] >>> (24 - 8 * i));
			block[4 + i] = (byte) (lr[1] >>> (24 - 8 * i));
		}
	}

	static void encipher(byte[] block, int[] subkeys, int[] s1, int[] s2, int[] s3, int[] s4) {
		run(block, subkeys, s1, s2, s3, s4, true);
	}

	static void decipher(byte[] block, int[] subkeys, int[] s1, int[] s2, int[] s3, int[] s4) {
		run(block, subkeys, s1, s2, s3, s4, false);
	}
}
