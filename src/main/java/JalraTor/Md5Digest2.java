/*
 * Computes an MD5 digest incrementally. update feeds bytes into a 64-byte buffer and compresses
 * each full block into the four-word state. finishBytes appends the standard padding and the
 * 64-bit bit length, then serialises the state as the 16-byte result. count holds the message
 * length in bits, and both the buffer position and the padding length are derived from it. Both
 * entry points throw a ProtocolException with code 702 unless SettingsBase.allowWeakAlgorithms is
 * set. Reusing the object after finishing needs reset, because finishBytes runs the padding
 * through update and leaves state and count advanced.
 */
package JalraTor;

public class Md5Digest2 extends ByteTransform{
	/**
	 * Four 32-bit chaining words, carried from block to block and emitted little-endian as the
	 * digest.
	 */
	private int[] state = new int[4];
	/**
	 * Message length in bits: count[0] is the low word, and when it wraps past 2^32 bits the carry
	 * goes into count[1].
	 */
	private int[] count = new int[2];
	/**
	 * Holds the current partial block; its number of valid bytes is the byte count mod 64 and is
	 * not tracked separately.
	 */
	private byte[] buffer = new byte[64];

	public Md5Digest2() {
		// 128 bits matches the 16 bytes that finishBytes returns.
		size = 128;
		reset();
	}
		
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Copies the three arrays element by element into a fresh instance, so the clone continues
		// hashing independently of this one.
		Md5Digest2 n = new Md5Digest2();
		for(int i = 0; i < state.length; i++) {
			n.state[i] = state[i];
		}
		for(int i = 0; i < count.length; i++) {
			n.count[i] = count[i];
		}
		for(int i = 0; i < buffer.length; i++) {
			n.buffer[i] = buffer[i];
		}
		
		return n;
	}
	
	@Override
	public void reset() {
		count[1] = count[0] = 0;
		// Loads the standard MD5 starting values into the chaining words.
		state[0] = 0x67452301;
	    state[1] = 0xefcdab89;
	    state[2] = 0x98badcfe;
	    state[3] = 0x10325476;
	    for(int i = 0; i < buffer.length; i++) {
	    	buffer[i] = 0;
	    }
	}

	@Override
	protected void update(byte[] b, int startIndex, int endIndex) {
		// Checked on every update call, including the two calls that finishBytes makes for padding
		// and length.
		if(!SettingsBase.allowWeakAlgorithms) {
			throw new ProtocolException(702, "MD5 is deprecated.");
        }
		
		// endIndex is used as the number of bytes taken from b, starting at startIndex. Example:
		// with 100 bytes already hashed, count[0] is 800, 800>>>3 is 100, and 100 & 0x3F gives
		// index 36, so 28 more bytes complete the buffered block.
		int i, index, partLen;
		byte[] block = new byte[64];
		
		// Compute number of bytes mod 64
		index = (count[0] >>> 3) & 0x3F;
	
		// add the inputLen to count for finalization
		if(((count[0] += (endIndex << 3)) & 0xffffFFFFL) < (endIndex << 3))
			count[1]++;
	
		// The test above detects wraparound of the low word by comparing its unsigned value with
		// the bits just added. endIndex>>>29 then adds the high bits of the length that
		// endIndex<<3 shifted out.
		count[1] += (endIndex >>> 29);
		
		// Transform as many times as possible
		partLen = 64 - index;
		
		// If input is long enough to process
		if(endIndex >= partLen) {
			// Fills the free tail of the buffer and compresses it first, then hashes whole 64-byte
			// blocks straight from the input through the scratch array.
			System.arraycopy(b, startIndex, buffer, index, partLen);
			processBlock(buffer);
			
			// i counts input bytes already consumed, and the loop stops once fewer than 64 remain.
			// Example with index 36 and 200 new bytes: 28 bytes complete the buffer, i=28 and i=92
			// each give a block, and 200-156=44 bytes are left over.
			for(i = partLen; i + 63 < endIndex; i += 64) {
				System.arraycopy(b, i + startIndex, block, 0, block.length);
				processBlock(block);
			}
			
			// The leftover bytes go to the start of the buffer, which is now empty.
			index = 0;
		} else {
			// Too few bytes to complete a block, so the whole input is appended after the bytes
			// already buffered.
			i = 0;
		}
		
		// Buffer the remaining input
		System.arraycopy(b, startIndex + i, buffer, index, endIndex - i);	
	}

	@Override
	protected byte[] finishBytes() {
		if(!SettingsBase.allowWeakAlgorithms) {
			throw new ProtocolException(702, "MD5 is deprecated.");
        }
		
		int index, padLen;
	    byte padding[];
	    
	    // Save number of bits
	    byte[] bits = toBytes(count);
	   
	    // Pad out to 56 mod 64
	    index = (count[0] >>> 3) & 0x3f;
	    // Padding brings the length to 56 mod 64, leaving 8 bytes for the bit count. Index 36
	    // gives 20 bytes; index 60 is already past 56, so it gives 120-60=60 bytes and spills into
	    // an extra block.
	    padLen = (index < 56) ? (56 - index) : (120 - index);
	    padding = new byte[padLen];
	    // The first padding byte has only its top bit set, and all the bytes after it are zero.
	    padding[0] = (byte)0x80;
	   
	    for(int i =1; i < padLen; i++) {
	    	padding[i] = 0;
	    }

	    // The length was captured before padding because update increases count. The trailing 8
	    // length bytes then end exactly on a block boundary and trigger the final compression.
	    update(padding, 0, padding.length);
	    update(bits, 0, bits.length);
	    
	    // Store state in digest
	    output = toBytes(state);
	    
	    // Returns the 16-byte digest, which is also stored in the inherited output field.
	    return output;
	}
		
	/**
	 * Runs the 64 MD5 steps over one 64-byte block in four rounds of 16. Each step mixes one
	 * message word with a round function, an additive constant and a left rotation. The four
	 * results are then added into state.
	 */
	private void processBlock(byte[] block) {
		int a, b, c, d;
		int[] x;
		
		a = state[0];
		b = state[1];
		c = state[2];
		d = state[3];

		 // Message words are read little-endian, as MD5 specifies.
		 x = toWords(block);
		 

		// Each step writes the rotation as (t << s | t >>> (32 - s)), with t computed twice, and
		// then adds b. Round one uses (b&c)|(~b&d) with shifts 7, 12, 17 and 22, over words 0 to
		// 15 in order.
		a = b + ( ( a + ( ( b & c | ~b & d ) + x[0] + 0xd76aa478 ) << 7 | ( a + ( ( b & c | ~b & d ) + x[0] + 0xd76aa478 ) ) >>> 25 ) );
		d = a + ( ( d + ( ( a & b | ~a & c ) + x[1] + 0xe8c7b756 ) << 12 | ( d + ( ( a & b | ~a & c ) + x[1] + 0xe8c7b756 ) ) >>> 20 ) ) ;
		c = d + ( ( c + ( ( d & a | ~d & b ) + x[2] + 0x242070db ) << 17 | ( c + ( ( d & a | ~d & b ) + x[2] + 0x242070db ) ) >>> 15 ) );
		b = c + ( ( b + ( ( c & d | ~c & a ) + x[3] + 0xc1bdceee ) << 22 | ( b + ( ( c & d | ~c & a ) + x[3] + 0xc1bdceee ) ) >>> 10 ) );
		a = b + ( ( a + ( ( b & c | ~b & d ) + x[4] + 0xf57c0faf ) << 7 | ( a + ( ( b & c | ~b & d ) + x[4] + 0xf57c0faf ) ) >>> 25 ) );
		d = a + ( ( d + ( ( a & b | ~a & c ) + x[5] + 0x4787c62a ) << 12 | ( d + ( ( a & b | ~a & c ) + x[5] + 0x4787c62a ) ) >>> 20 ) ) ;
		c = d + ( ( c + ( ( d & a | ~d & b ) + x[6] + 0xa8304613 ) << 17 | ( c + ( ( d & a | ~d & b ) + x[6] + 0xa8304613 ) ) >>> 15 ) );
		b = c + ( ( b + ( ( c & d | ~c & a ) + x[7] + 0xfd469501 ) << 22 | ( b + ( ( c & d | ~c & a ) + x[7] + 0xfd469501 ) ) >>> 10 ) );
		a = b + ( ( a + ( ( b & c | ~b & d ) + x[8] + 0x698098d8 ) << 7 | ( a + ( ( b & c | ~b & d ) + x[8] + 0x698098d8 ) ) >>> 25 ) );
		d = a + ( ( d + ( ( a & b | ~a & c ) + x[9] + 0x8b44f7af ) << 12 | ( d + ( ( a & b | ~a & c ) + x[9] + 0x8b44f7af ) ) >>> 20 ) ) ;
		c = d + ( ( c + ( ( d & a | ~d & b ) + x[10] + 0xffff5bb1 ) << 17 | ( c + ( ( d & a | ~d & b ) + x[10] + 0xffff5bb1 ) ) >>> 15 ) );
		b = c + ( ( b + ( ( c & d | ~c & a ) + x[11] + 0x895cd7be ) << 22 | ( b + ( ( c & d | ~c & a ) + x[11] + 0x895cd7be ) ) >>> 10 ) );
		a = b + ( ( a + ( ( b & c | ~b & d ) + x[12] + 0x6b901122 ) << 7 | ( a + ( ( b & c | ~b & d ) + x[12] + 0x6b901122 ) ) >>> 25 ) );
		d = a + ( ( d + ( ( a & b | ~a & c ) + x[13] + 0xfd987193 ) << 12 | ( d + ( ( a & b | ~a & c ) + x[13] + 0xfd987193 ) ) >>> 20 ) ) ;
		c = d + ( ( c + ( ( d & a | ~d & b ) + x[14] + 0xa679438e ) << 17 | ( c + ( ( d & a | ~d & b ) + x[14] + 0xa679438e ) ) >>> 15 ) );
		b = c + ( ( b + ( ( c & d | ~c & a ) + x[15] + 0x49b40821 ) << 22 | ( b + ( ( c & d | ~c & a ) + x[15] + 0x49b40821 ) ) >>> 10 ) );
		// Round two uses (b&d)|(c&~d) with shifts 5, 9, 14 and 20, taking words in steps of 5 mod
		// 16 starting at 1.
		a = b + ( ( a + ( ( b & d | c & ~d ) + x[1] + 0xf61e2562 ) << 5 | ( a + ( ( b & d | c & ~d ) + x[1] + 0xf61e2562 ) ) >>> 27 ) ) ;
		d = a + ( ( d + ( ( a & c | b & ~c ) + x[6] + 0xc040b340 ) << 9 | ( d + ( ( a & c | b & ~c ) + x[6] + 0xc040b340 ) ) >>> 23 ) );
		c = d + ( ( c + ( ( d & b | a & ~b ) + x[11] + 0x265e5a51 ) << 14 | ( c + ( ( d & b | a & ~b ) + x[11] + 0x265e5a51 ) ) >>> 18 ) );
		b = c + ( ( b + ( ( c & a | d & ~a ) + x[0] + 0xe9b6c7aa ) << 20 | ( b + ( ( c & a | d & ~a ) + x[0] + 0xe9b6c7aa ) ) >>> 12 ) );
		a = b + ( ( a + ( ( b & d | c & ~d ) + x[5] + 0xd62f105d ) << 5 | ( a + ( ( b & d | c & ~d ) + x[5] + 0xd62f105d ) ) >>> 27 ) );
		d = a + ( ( d + ( ( a & c | b & ~c ) + x[10] + 0x02441453 ) << 9 | ( d + ( ( a & c | b & ~c ) + x[10] + 0x02441453 ) ) >>> 23 ) );
		c = d + ( ( c + ( ( d & b | a & ~b ) + x[15] + 0xd8a1e681 ) << 14 | ( c + ( ( d & b | a & ~b ) + x[15] + 0xd8a1e681 ) ) >>> 18 ) );
		b = c + ( ( b + ( ( c & a | d & ~a ) + x[4] + 0xe7d3fbc8 ) << 20 | ( b + ( ( c & a | d & ~a ) + x[4] + 0xe7d3fbc8 ) ) >>> 12 ) );
		a = b + ( ( a + ( ( b & d | c & ~d ) + x[9] + 0x21e1cde6 ) << 5 | ( a + ( ( b & d | c & ~d ) + x[9] + 0x21e1cde6 ) ) >>> 27 ) );
		d = a + ( ( d + ( ( a & c | b & ~c ) + x[14] + 0xc33707d6 ) << 9 | ( d + ( ( a & c | b & ~c ) + x[14] + 0xc33707d6 ) ) >>> 23 ) );
		c = d + ( ( c + ( ( d & b | a & ~b ) + x[3] + 0xf4d50d87 ) << 14 | ( c + ( ( d & b | a & ~b ) + x[3] + 0xf4d50d87 ) ) >>> 18 ) );
		b = c + ( ( b + ( ( c & a | d & ~a ) + x[8] + 0x455a14ed ) << 20 | ( b + ( ( c & a | d & ~a ) + x[8] + 0x455a14ed ) ) >>> 12 ) ) ;
		a = b + ( ( a + ( ( b & d | c & ~d ) + x[13] + 0xa9e3e905 ) << 5 | ( a + ( ( b & d | c & ~d ) + x[13] + 0xa9e3e905 ) ) >>> 27 ) );
		d = a + ( ( d + ( ( a & c | b & ~c ) + x[2] + 0xfcefa3f8 ) << 9 | ( d + ( ( a & c | b & ~c ) + x[2] + 0xfcefa3f8 ) ) >>> 23 ) );
		c = d + ( ( c + ( ( d & b | a & ~b ) + x[7] + 0x676f02d9 ) << 14 | ( c + ( ( d & b | a & ~b ) + x[7] + 0x676f02d9 ) ) >>> 18 ) );
		b = c + ( ( b + ( ( c & a | d & ~a ) + x[12] + 0x8d2a4c8a ) << 20 | ( b + ( ( c & a | d & ~a ) + x[12] + 0x8d2a4c8a ) ) >>> 12 ) );
		// Round three uses b^c^d with shifts 4, 11, 16 and 23, taking words in steps of 3 mod 16
		// starting at 5.
		a = b + ( ( a + ( b ^ c ^ d ) + x[5] + 0xfffa3942) << 4 | ( a + ( b ^ c ^ d ) + x[5] + 0xfffa3942 ) >>> 28 );
		d = a + ( ( d + ( a ^ b ^ c ) + x[8] + 0x8771f681) << 11 | ( d + ( a ^ b ^ c ) + x[8] + 0x8771f681 ) >>> 21 );
		c = d + ( ( c + ( d ^ a ^ b ) + x[11] + 0x6d9d6122) << 16 | ( c + ( d ^ a ^ b ) + x[11] + 0x6d9d6122 ) >>> 16 );
		b = c + ( ( b + ( c ^ d ^ a ) + x[14] + 0xfde5380c) << 23 | ( b + ( c ^ d ^ a ) + x[14] + 0xfde5380c ) >>> 9 ); 
		a = b + ( 	( a + ( b ^ c ^ d ) + x[1] + 0xa4beea44 ) << 4 | ( a + ( b ^ c ^ d ) + x[1] + 0xa4beea44 ) >>> 28 );
		d = a + ( ( d + ( a ^ b ^ c ) +	x[4]  + 0x4bdecfa9 ) << 11 | ( d + ( a ^ b ^ c ) +	x[4]  + 0x4bdecfa9 ) >>> 21 );
		c = d + ( ( c + ( d ^ a ^ b ) + x[7]  + 0xf6bb4b60 ) << 16 | ( c + ( d ^ a ^ b ) + x[7]  + 0xf6bb4b60 ) >>> 16 );
		b = c + ( ( b + ( c ^ d ^ a ) + x[10] + 0xbebfbc70 ) << 23 | ( b + ( c ^ d ^ a ) + x[10] + 0xbebfbc70 ) >>> 9 ); 
		a = b + ( ( a + ( b ^ c ^ d ) + x[13] + 0x289b7ec6 ) << 4 | ( a + ( b ^ c ^ d ) + x[13] + 0x289b7ec6 ) >>> 28 ); 
		d = a + ( ( d + ( a ^ b ^ c ) + x[0]  + 0xeaa127fa ) << 11 | ( d + ( a ^ b ^ c ) + x[0]  + 0xeaa127fa ) >>> 21 );
		c = d + ( ( c + ( d ^ a ^ b ) + x[3]  + 0xd4ef3085 ) << 16 | ( c + ( d ^ a ^ b ) + x[3]  + 0xd4ef3085 ) >>> 16 ); 
		b = c + ( ( b + ( c ^ d ^ a ) + x[6]  + 0x04881d05 ) << 23 | ( b + ( c ^ d ^ a ) + x[6]  + 0x04881d05 ) >>> 9 );
		a = b + ( ( a + ( b ^ c ^ d ) + x[9]  + 0xd9d4d039 ) << 4 | ( a + ( b ^ c ^ d ) + x[9]  + 0xd9d4d039 ) >>> 28 );
		d = a + ( ( d + ( a ^ b ^ c ) + x[12] + 0xe6db99e5 ) << 11 | ( d + ( a ^ b ^ c ) + x[12] + 0xe6db99e5 ) >>> 21 );  
		c = d + ( ( c + ( d ^ a ^ b ) + x[15] + 0x1fa27cf8 ) << 16 | ( c + ( d ^ a ^ b ) + x[15] + 0x1fa27cf8 ) >>> 16 ); 
		b = c + ( ( b + ( c ^ d ^ a ) + x[2]  + 0xc4ac5665 ) << 23 | ( b + (c ^ d ^ a ) + x[2]  + 0xc4ac5665 ) >>> 9 );  
		// Round four uses c^(b|~d) with shifts 6, 10, 15 and 21, taking words in steps of 7 mod 16
		// starting at 0.
		a = b + ( ( a + ( c ^ (b | ~d ) ) + x[0]  + 0xf4292244 ) << 6 | ( a + ( c ^ ( b | ~ d ) ) + x[0]  + 0xf4292244 ) >>> 26 );
		d = a + ( ( d + ( b ^ ( a | ~c ) ) + x[7]  + 0x432aff97 ) << 10 | ( d + ( b ^ ( a | ~c ) ) + x[7]  + 0x432aff97 ) >>> 22 ); 
		c = d + ( ( c + ( a ^ ( d | ~b ) ) + x[14] + 0xab9423a7 ) << 15 | ( c + ( a ^ ( d | ~b ) ) + x[14] + 0xab9423a7 ) >>> 17 );
		b = c + ( ( b + ( d ^ ( c | ~a ) ) + x[5]  + 0xfc93a039 ) << 21 | ( b + ( d ^ ( c | ~a ) ) + x[5]  + 0xfc93a039 ) >>> 11 ); 
		a = b + ( ( a + ( c ^ (b | ~d ) ) + x[12] + 0x655b59c3 ) << 6 | ( a + ( c ^ ( b | ~ d ) ) + x[12] + 0x655b59c3 ) >>> 26 );
		d = a + ( ( d + ( b ^ ( a | ~c ) ) + x[3]  + 0x8f0ccc92 ) << 10 | ( d + ( b ^ ( a | ~c ) ) + x[3]  + 0x8f0ccc92 ) >>> 22 );	
		c = d + ( ( c + ( a ^ ( d | ~b ) ) + x[10] + 0xffeff47d ) << 15 | ( c + ( a ^ ( d | ~b ) ) + x[10] + 0xffeff47d ) >>> 17 ); 
		b = c + ( ( b + ( d ^ ( c | ~a ) ) + x[1]  + 0x85845dd1 ) << 21 | ( b + ( d ^ ( c | ~a ) ) + x[1]  + 0x85845dd1 ) >>> 11 ); 
		a = b + ( ( a + ( c ^ (b | ~d ) ) + x[8] + 0x6fa87e4f ) << 6 | ( a + ( c ^ ( b | ~ d ) ) + x[8] + 0x6fa87e4f ) >>> 26 ); 
		d = a + ( ( d + ( b ^ ( a | ~c ) ) + x[15]  + 0xfe2ce6e0 ) << 10 | ( d + ( b ^ ( a | ~c ) ) + x[15]  + 0xfe2ce6e0 ) >>> 22 ); 	
		c = d + ( ( c + ( a ^ ( d | ~b ) ) + x[6] + 0xa3014314 ) << 15 | ( c + ( a ^ ( d | ~b ) ) + x[6] + 0xa3014314 ) >>> 17 );
		b = c + ( ( b + ( d ^ ( c | ~a ) ) + x[13]  + 0x4e0811a1 ) << 21 | ( b + ( d ^ ( c | ~a ) ) + x[13]  + 0x4e0811a1 ) >>> 11 );
		a = b + ( ( a + ( c ^ (b | ~d ) ) + x[4] + 0xf7537e82 ) << 6 | ( a + ( c ^ ( b | ~ d ) ) + x[4] + 0xf7537e82 ) >>> 26 );
		d = a + ( ( d + ( b ^ ( a | ~c ) ) + x[11]  + 0xbd3af235 ) << 10 | ( d + ( b ^ ( a | ~c ) ) + x[11]  + 0xbd3af235 ) >>> 22 ); 
		c = d + ( ( c + ( a ^ ( d | ~b ) ) + x[2] + 0x2ad7d2bb ) << 15 | ( c + ( a ^ ( d | ~b ) ) + x[2] + 0x2ad7d2bb ) >>> 17 );
		b = c + ( ( b + ( d ^ ( c | ~a ) ) + x[9]  + 0xeb86d391 ) << 21 | ( b + ( d ^ ( c | ~a ) ) + x[9]  + 0xeb86d391 ) >>> 11 );
		// Adds the block result to the previous chaining value; int wraparound gives the required
		// sum mod 2^32.
		state[0] += a; 
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	/**
	 * Serialises ints little-endian, four bytes each, so 0x12345678 becomes 78 56 34 12. For the
	 * bit count this puts the low word first.
	 */
	private byte[] toBytes(int[] ints) {
		int i, j, len;
		byte[] bytes;
		
		len = ints.length * 4;
		bytes = new byte[len];
		for(i = 0, j = 0; j < len; i++) {
			bytes[j++] = (byte)(ints[i]);
			bytes[j++] = (byte)(ints[i] >>> 8);
			bytes[j++] = (byte)(ints[i] >>> 16);
			bytes[j++] = (byte)(ints[i] >>> 24);
		}
	     
	    return bytes;
	}
	
	/**
	 * Reverses toBytes. Masking each shifted byte stops sign extension, so a byte 0x80 contributes
	 * 0x80 rather than 0xFFFFFF80.
	 */
	private int[] toWords(byte[] bytes) {
		int i,j,len;
		int[] ints;
		
		len = bytes.length / 4;
		ints = new int[len];
		for(i = 0, j = 0; j < len; j++) {
			ints[j] = (bytes[i++] & 0xff) |
			(bytes[i++] << 8 & 0xff00) |
			(bytes[i++] << 16 & 0xff0000) |
			(bytes[i++] << 24 & 0xff000000);
		}
		
		return ints;
	}
}
