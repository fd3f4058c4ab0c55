/*
 * Computes the MD4 digest. Input is gathered in a 64-byte buffer, and each full block is mixed
 * into four 32-bit chaining registers. finishBytes pads the last block, appends the message length
 * and writes the registers out as 16 bytes. finishBytes leaves the registers zeroed, so reset must
 * run before the instance digests another message.
 */
package JalraTor;

public class Md4Digest extends ByteTransform {
	/* Chaining registers of the digest */
	private int[] registers = new int[4];

	/* Accumulation buffer */
	private byte[] buffer = new byte[64];
	/**
	 * The current block as sixteen 32-bit words, refilled from the buffer at the start of each
	 * transform.
	 */
	private int[] words = new int[16];
	/**
	 * Next free slot in buffer; transform sets it back to 0.
	 */
	private int bufferPos = 0;
	/**
	 * Total bytes fed since reset; finishBytes turns it into a bit count.
	 */
	private long byteCount = 0;
    
	public Md4Digest() {
		super();
		// The 16-byte digest is 128 bits.
		size = 128;
		reset();
	}
    
	@Override
	public void reset() {
		bufferPos = 0;
		byteCount = 0;
		// Standard MD4 starting values for the four chaining registers.
		registers[0] = 0x67452301;
		registers[1] = 0xEFCDAB89;
		registers[2] = 0x98BADCFE;
		registers[3] = 0x10325476;
	}
    
	@Override
	protected void update(final byte[] bytes, int idx, int count) {
		while(count > 0) {
			// Only what fits in the buffer is copied per pass. With 60 bytes pending and 10
			// arriving, 4 complete the block, transform runs, and the other 6 start the next
			// block.
			int available = Math.min(count, buffer.length - bufferPos);
			System.arraycopy(bytes, idx, buffer, bufferPos, available);
			count -= available;
			idx += available;
			byteCount += available;
			bufferPos += available;
			if(bufferPos == buffer.length) {
                transform();
            }
        }
	}

	@Override
	protected byte[] finishBytes() {
		// update never leaves the buffer full, so there is always room for the 0x80 marker byte.
		buffer[bufferPos++] = (byte)0x80;
		// The last 8 bytes of a block hold the length. If the marker pushed past 56, this block is
		// zero-filled and processed, and the length goes in a fresh block. With 55 message bytes
		// pending, the marker lands at index 55 and everything fits in one block.
		if(bufferPos > 56) {
			while (bufferPos < buffer.length) {
                buffer[bufferPos++] = 0;
            }
			transform();
        }
		while(bufferPos < 56) {
            buffer[bufferPos++] = 0;
        }

		byteCount *= 8L;
		// The loop runs twice, writing the low and then the high 32 bits of the bit length, lowest
		// byte first. For example, 3 message bytes give 24 bits, so byte 56 is 0x18 and bytes
		// 57-63 are 0.
		while(bufferPos < 64) {
			buffer[bufferPos++] = (byte)((byteCount >> 0) & 0xFF);
			buffer[bufferPos++] = (byte)((byteCount >> 8) & 0xFF);
			buffer[bufferPos++] = (byte)((byteCount >> 16) & 0xFF);
			buffer[bufferPos++] = (byte)((byteCount >> 24) & 0xFF);
			byteCount = (byteCount >>> 32);
		}
		transform();

		output = new byte[16];
		int offset = 0;
		// Each register is written lowest byte first and then cleared.
		for(int i = 0; i < registers.length; i++) {
			output[offset++] = (byte)((registers[i] >> 0) & 0xFF);
			output[offset++] = (byte)((registers[i] >> 8) & 0xFF);
			output[offset++] = (byte)((registers[i] >> 16) & 0xFF);
			output[offset++] = (byte)((registers[i] >> 24) & 0xFF);
			registers[i] = 0;
		}
		return output;
	}

	/**
	 * Takes each bit from y where x has a 1, and from z where x has a 0.
	 */
	private static int F(int x, int y, int z) {
		return (x & y) | (~x & z);
	}

	/**
	 * Sets each bit that is 1 in at least two of the three inputs.
	 */
	private static int G(int x, int y, int z) {
		return (x & y) | (x & z) | (y & z);
	}

	/**
	 * Bitwise parity of the three inputs.
	 */
	private static int H(int x, int y, int z) {
		return x ^ y ^ z;
	}

	/**
	 * Rotates left by n bits; round 3 uses it, while rounds 1 and 2 spell the same rotation out
	 * inline.
	 */
	private static int RotateL(int x, int n) {
		return (x << n) | (x >>> (32 - n));
	}

	private void transform() {
		int a = registers[0];
		int b = registers[1];
		int c = registers[2];
		int d = registers[3];

		int bOff = 0;
		for(int i = 0; i < words.length; i++) {
			// Words are read lowest byte first, and the masks drop the sign extension of each
			// promoted byte, so bytes 01 02 03 04 give 0x04030201.
			words[i] = (((buffer[bOff++] << 0) & 0x000000FF)
					| ((buffer[bOff++] << 8) & 0x0000FF00)
					| ((buffer[bOff++] << 16) & 0x00FF0000)
					| ((buffer[bOff++] << 24) & 0xFF000000));
		}

		int tmp;
		// round 1
		tmp = a + F(b,c,d) + words[0];
		// Round 1 takes the words in order 0 to 15, with shifts cycling 3, 7, 11, 19 while the
		// target register steps a, d, c, b.
		a = ((tmp << 3) | (tmp >>> 29));
		tmp = d + F(a,b,c) + words[1];
		d = ((tmp << 7) | (tmp >>> 25));
		tmp = c + F(d,a,b) + words[2];
		c = ((tmp << 11) | (tmp >>> 21));
		tmp = b + F(c,d,a) + words[3];
		b = ((tmp << 19) | (tmp >>> 13));
		tmp = a + F(b,c,d) + words[4];
		a = ((tmp << 3) | (tmp >>> 29));
		tmp = d + F(a,b,c) + words[5];
		d = ((tmp << 7) | (tmp >>> 25));
		tmp = c + F(d,a,b) + words[6];
		c = ((tmp << 11) | (tmp >>> 21));
		tmp = b + F(c,d,a) + words[7];
		b = ((tmp << 19) | (tmp >>> 13));
		tmp = a + F(b,c,d) + words[8];
		a = ((tmp << 3) | (tmp >>> 29));
		tmp = d + F(a,b,c) + words[9];
		d = ((tmp << 7) | (tmp >>> 25));
		tmp = c + F(d,a,b) + words[10];
		c = ((tmp << 11) | (tmp >>> 21));
		tmp = b + F(c,d,a) + words[11];
		b = ((tmp << 19) | (tmp >>> 13));
		tmp = a + F(b,c,d) + words[12];
		a = ((tmp << 3) | (tmp >>> 29));
		tmp = d + F(a,b,c) + words[13];
		d = ((tmp << 7) | (tmp >>> 25));
		tmp = c + F(d,a,b) + words[14];
		c = ((tmp << 11) | (tmp >>> 21));
		tmp = b + F(c,d,a) + words[15];
		b = ((tmp << 19) | (tmp >>> 13));

		// round 2
		tmp = a + G(b,c,d) + words[0] + 0x5A827999;
		// Round 2 adds 0x5A827999 and reads the words column-wise (0, 4, 8, 12, then 1, 5, 9, 13
		// and so on), with shifts 3, 5, 9, 13.
		a = ((tmp << 3) | (tmp >>> 29));
		tmp = d + G(a,b,c) + words[4] + 0x5A827999;
		d = ((tmp << 5) | (tmp >>> 27));
		tmp = c + G(d,a,b) + words[8] + 0x5A827999;
		c = ((tmp << 9) | (tmp >>> 23));
		tmp = b + G(c,d,a) + words[12] + 0x5A827999;
		b = ((tmp << 13) | (tmp >>> 19));

		tmp = a + G(b,c,d) + words[1] + 0x5A827999;
		a = ((tmp << 3) | (tmp >>> 29));
		tmp = d + G(a,b,c) + words[5] + 0x5A827999;
		d = ((tmp << 5) | (tmp >>> 27));
		tmp = c + G(d,a,b) + words[9] + 0x5A827999;
		c = ((tmp << 9) | (tmp >>> 23));
		tmp = b + G(c,d,a) + words[13] + 0x5A827999;
		b = ((tmp << 13) | (tmp >>> 19));

		tmp = a + G(b,c,d) + words[2] + 0x5A827999;
		a = ((tmp << 3) | (tmp >>> 29));
		tmp = d + G(a,b,c) + words[6] + 0x5A827999;
		d = ((tmp << 5) | (tmp >>> 27));
		tmp = c + G(d,a,b) + words[10] + 0x5A827999;
		c = ((tmp << 9) | (tmp >>> 23));
		tmp = b + G(c,d,a) + words[14] + 0x5A827999;
		b = ((tmp << 13) | (tmp >>> 19));

		tmp = a + G(b,c,d) + words[3] + 0x5A827999;
		a = ((tmp << 3) | (tmp >>> 29));
		tmp = d + G(a,b,c) + words[7] + 0x5A827999;
		d = ((tmp << 5) | (tmp >>> 27));
		tmp = c + G(d,a,b) + words[11] + 0x5A827999;
		c = ((tmp << 9) | (tmp >>> 23));
		tmp = b + G(c,d,a) + words[15] + 0x5A827999;
		b = ((tmp << 13) | (tmp >>> 19));

		// round 3
		int aa = H(b,c,d);
		// Round 3 adds 0x6ED9EBA1 and reads words 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11,
		// 7, 15, with shifts 3, 9, 11, 15.
		aa += a;
		aa += words[0];
		aa += 0x6ED9EBA1;
		a = RotateL(aa, 3);

		aa = H(a,b,c);
		aa += d;
		aa += words[8];
		aa += 0x6ED9EBA1;
		d = RotateL(aa, 9);

		aa = H(d,a,b);
		aa += c;
		aa += words[4];
		aa += 0x6ED9EBA1;
		c = RotateL(aa, 11);

		aa = H(c,d,a);
		aa += b;
		aa += words[12];
		aa += 0x6ED9EBA1;
		b = RotateL(aa, 15);

		aa = H(b,c,d);
		aa += a;
		aa += words[2];
		aa += 0x6ED9EBA1;
		a = RotateL(aa, 3);

		aa = H(a,b,c);
		aa += d;
		aa += words[10];
		aa += 0x6ED9EBA1;
		d = RotateL(aa, 9);

		aa = H(d,a,b);
		aa += c;
		aa += words[6];
		aa += 0x6ED9EBA1;
		c = RotateL(aa, 11);

		aa = H(c,d,a);
		aa += b;
		aa += words[14];
		aa += 0x6ED9EBA1;
		b = RotateL(aa, 15);

		aa = H(b,c,d);
		aa += a;
		aa += words[1];
		aa += 0x6ED9EBA1;
		a = RotateL(aa, 3);

		aa = H(a,b,c);
		aa += d;
		aa += words[9];
		aa += 0x6ED9EBA1;
		d = RotateL(aa, 9);

		aa = H(d,a,b);
		aa += c;
		aa += words[5];
		aa += 0x6ED9EBA1;
		c = RotateL(aa, 11);

		aa = H(c,d,a);
		aa += b;
		aa += words[13];
		aa += 0x6ED9EBA1;
		b = RotateL(aa, 15);

		aa = H(b,c,d);
		aa += a;
		aa += words[3];
		aa += 0x6ED9EBA1;
		a = RotateL(aa, 3);

		aa = H(a,b,c);
		aa += d;
		aa += words[11];
		aa += 0x6ED9EBA1;
		d = RotateL(aa, 9);

		aa = H(d,a,b);
		aa += c;
		aa += words[7];
		aa += 0x6ED9EBA1;
		c = RotateL(aa, 11);

		aa = H(c,d,a);
		aa += b;
		aa += words[15];
		aa += 0x6ED9EBA1;
		b = RotateL(aa, 15);

		// The round results are added to the registers with 32-bit wraparound, and bufferPos
		// returns to 0 so update and finishBytes can fill the next block.
		registers[0] += a;
		registers[1] += b;
		registers[2] += c;
		registers[3] += d;
		bufferPos = 0;
	}
}
