package JalraTor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * UMAC (RFC 4418) over AES-128: init takes the 16-byte key and the tag size (32, 64, 96 or 128
 * bits), update collects the message, and finish hashes it with UHASH and masks the result with
 * the pad made from the nonce; getTag then gives the tag.
 */
class UmacEngine {

	private static final BigInteger P36 = BigInteger.ONE.shiftLeft(36).subtract(BigInteger.valueOf(5));
	private static final BigInteger P64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.valueOf(59));
	private static final BigInteger P128 = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.valueOf(159));
	private static final BigInteger RANGE64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE.shiftLeft(32));
	private static final BigInteger RANGE128 = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE.shiftLeft(96));

	private Cipher aes;
	private int tagBytes;
	private ByteArrayOutputStream message = new ByteArrayOutputStream();
	private byte[] tag;

	public void init(byte[] key, int tagBits) throws CryptoException {
		if (tagBits != 32 && tagBits != 64 && tagBits != 96 && tagBits != 128)
			throw new CryptoException("Invalid UMAC tag size.");
		try {
			aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		tagBytes = tagBits / 8;
		message.reset();
		tag = null;
	}

	public void update(byte[] data, int offset, int length) {
		message.write(data, offset, length);
	}

	public void finish(byte[] nonce) throws CryptoException {
		try {
			byte[] hash = uhash(message.toByteArray());
			byte[] pad = pdf(nonce);
			tag = new byte[tagBytes];
			for (int i = 0; i < tagBytes; i++)
				tag[i] = (byte) (hash[i] ^ pad[i]);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		} finally {
			message.reset();
		}
	}

	public byte[] getTag() {
		return tag;
	}

	private byte[] kdf(Cipher cipher, int index, int count) throws Exception {
		byte[] out = new byte[count];
		byte[] block = new byte[16];
		for (int i = 1, done = 0; done < count; i++, done += 16) {
			putLong(block, 0, index);
			putLong(block, 8, i);
			byte[] t = cipher.doFinal(block);
			System.arraycopy(t, 0, out, done, Math.min(16, count - done));
		}
		return out;
	}

	private byte[] pdf(byte[] nonce) throws Exception {
		byte[] n = new byte[16];
		System.arraycopy(nonce, 0, n, 0, nonce.length);
		int index = 0;
		if (tagBytes == 4 || tagBytes == 8) {
			int mask = 16 / tagBytes - 1;
			index = n[nonce.length - 1] & mask;
			n[nonce.length - 1] &= (byte) ~mask;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kdf(aes, 0, 16), "AES"));
		byte[] t = cipher.doFinal(n);
		byte[] pad = new byte[tagBytes];
		System.arraycopy(t, tagBytes <= 8 ? index * tagBytes : 0, pad, 0, tagBytes);
		return pad;
	}

	private byte[] uhash(byte[] m) throws Exception {
		int iters = tagBytes / 4;
		byte[] l1Key = kdf(aes, 1, 1024 + (iters - 1) * 16);
		byte[] l2Key = kdf(aes, 2, iters * 24);
		byte[] l3Key1 = kdf(aes, 3, iters * 64);
		byte[] l3Key2 = kdf(aes, 4, iters * 4);
		byte[] y = new byte[tagBytes];
		for (int i = 0; i < iters; i++) {
			byte[] a = l1Hash(l1Key, i * 16, m);
			byte[] b;
			if (m.length <= 1024) {
				b = new byte[16];
				System.arraycopy(a, 0, b, 8, 8);
			} else {
				b = l2Hash(l2Key, i * 24, a);
			}
			int c = l3Hash(l3Key1, i * 64, b) ^ (int) getUint(l3Key2, i * 4, 4);
			putInt(y, i * 4, c);
		}
		return y;
	}

	private static byte[] l1Hash(byte[] key, int keyOffset, byte[] m) {
		int t = Math.max((m.length + 1023) / 1024, 1);
		byte[] y = new byte[8 * t];
		for (int i = 0; i < t; i++) {
			int start = i * 1024;
			int length = Math.min(1024, m.length - start);
			int padded = Math.max((length + 31) / 32 * 32, 32);
			long sum = nh(key, keyOffset, m, start, length, padded) + 8L * length;
			putLong(y, i * 8, sum);
		}
		return y;
	}

	private static long nh(byte[] key, int keyOffset, byte[] m, int start, int length, int padded) {
		long y = 0;
		for (int i = 0; i < padded; i += 32) {
			for (int j = 0; j < 16; j += 4) {
				long a = (littleWord(m, start, length, i + j) + (int) getUint(key, keyOffset + i + j, 4)) & 0xFFFFFFFFL;
				long b = (littleWord(m, start, length, i + j + 16) + (int) getUint(key, keyOffset + i + j + 16, 4)) & 0xFFFFFFFFL;
				y += a * b;
			}
		}
		return y;
	}

	private static int littleWord(byte[] m, int start, int length, int at) {
		int w = 0;
		for (int k = 3; k >= 0; k--)
			w = (w << 8) | (at + k < length ? m[start + at + k] & 0xFF : 0);
		return w;
	}

	private static byte[] l2Hash(byte[] key, int keyOffset, byte[] m) {
		BigInteger k64 = new BigInteger(1, slice(key, keyOffset, 8)).and(new BigInteger("01ffffff01ffffff", 16));
		BigInteger k128 = new BigInteger(1, slice(key, keyOffset + 8, 16)).and(new BigInteger("01ffffff01ffffff01ffffff01ffffff", 16));
		BigInteger y;
		if (m.length <= (1 << 17)) {
			y = poly(8, RANGE64, P64, k64, m, 0, m.length, BigInteger.ONE);
		} else {
			y = poly(8, RANGE64, P64, k64, m, 0, 1 << 17, BigInteger.ONE);
			int rest = m.length - (1 << 17);
			byte[] m2 = new byte[(rest + 1 + 15) / 16 * 16];
			System.arraycopy(m, 1 << 17, m2, 0, rest);
			m2[rest] = (byte) 0x80;
			y = poly(16, RANGE128, P128, k128, m2, 0, m2.length, poly(16, RANGE128, P128, k128, fixed(y, 16), 0, 16, BigInteger.ONE));
		}
		return fixed(y, 16);
	}

	private static BigInteger poly(int wordBytes, BigInteger range, BigInteger p, BigInteger k, byte[] m, int start, int length,
			BigInteger y) {
		BigInteger offset = BigInteger.ONE.shiftLeft(wordBytes * 8).subtract(p);
		BigInteger marker = p.subtract(BigInteger.ONE);
		for (int i = start; i < start + length; i += wordBytes) {
			BigInteger word = new BigInteger(1, slice(m, i, wordBytes));
			if (word.compareTo(range) >= 0) {
				y = k.multiply(y).add(marker).mod(p);
				y = k.multiply(y).add(word.subtract(offset)).mod(p);
			} else {
				y = k.multiply(y).add(word).mod(p);
			}
		}
		return y;
	}

	private static int l3Hash(byte[] key, int keyOffset, byte[] m) {
		BigInteger y = BigInteger.ZERO;
		for (int i = 0; i < 8; i++) {
			BigInteger k = new BigInteger(1, slice(key, keyOffset + i * 8, 8)).mod(P36);
			y = y.add(BigInteger.valueOf(getUint(m, i * 2, 2)).multiply(k));
		}
		return y.mod(P36).intValue();
	}

	private static byte[] slice(byte[] data, int offset, int length) {
		byte[] out = new byte[length];
		System.arraycopy(data, offset, out, 0, length);
		return out;
	}

	private static byte[] fixed(BigInteger value, int length) {
		byte[] raw = value.toByteArray();
		byte[] out = new byte[length];
		int count = Math.min(raw.length, length);
		System.arraycopy(raw, raw.length - count, out, length - count, count);
		return out;
	}

	private static long getUint(byte[] data, int offset, int length) {
		long v = 0;
		for (int i = 0; i < length; i++)
			v = (v << 8) | (data[offset + i] & 0xFF);
		return v;
	}

	private static void putLong(byte[] data, int offset, long value) {
		for (int i = 7; i >= 0; i--, value >>>= 8)
			data[offset + i] = (byte) value;
	}

	private static void putInt(byte[] data, int offset, int value) {
		for (int i = 3; i >= 0; i--, value >>>= 8)
			data[offset + i] = (byte) value;
	}
}
