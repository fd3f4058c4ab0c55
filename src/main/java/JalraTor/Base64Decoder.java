/*
 * Turns Base64 text, given as bytes, into raw bytes using a 128-entry lookup table that the static
 * block fills once. decode collects four valid symbol values into a buffer and skips any byte that
 * maps to -1 or lies outside 0..127. It converts each full group into one, two or three bytes
 * depending on the padding markers and appends them to a ByteQueue, which it returns as an array.
 * The buffer and its fill position are instance fields, so a partial group left at the end of one
 * call is finished by the next call on the same instance.
 */
package JalraTor;

class Base64Decoder {

	/**
	 * Indexed by input byte value. -1 marks a byte to skip, 99 marks the pad character, and 0..63
	 * are the 6-bit values of real symbols.
	 */
	static final private byte[] decodeTable  = new byte[128];
	/**
	 * Bounds the lookup so negative bytes and values of 128 or more never index the table.
	 */
	static final private int decodeTableLength = decodeTable.length;

	// Table for Base64 decoding
	static {
		// Entries are written strictly in index order, so each slot's position equals the
		// character code in its trailing comment; inserting or removing a line would shift every
		// later mapping.
		int i = 0;

		decodeTable[i++] = -1; //   0 (NUL)
		decodeTable[i++] = -1; //   1 (SOH)
		decodeTable[i++] = -1; //   2 (STX)
		decodeTable[i++] = -1; //   3 (ETX)
		decodeTable[i++] = -1; //   4 (EOT)
		decodeTable[i++] = -1; //   5 (ENQ)
		decodeTable[i++] = -1; //   6 (ACK)
		decodeTable[i++] = -1; //   7 (BEL)
		decodeTable[i++] = -1; //   8 (BS)
		decodeTable[i++] = -1; //   9 (HT)
		decodeTable[i++] = -1; //  10 (LF)
		decodeTable[i++] = -1; //  11 (VT)
		decodeTable[i++] = -1; //  12 (FF)
		decodeTable[i++] = -1; //  13 (CR)
		decodeTable[i++] = -1; //  14 (SO)
		decodeTable[i++] = -1; //  15 (SI)
		decodeTable[i++] = -1; //  16 (DLE)
		decodeTable[i++] = -1; //  17 (DC1)
		decodeTable[i++] = -1; //  18 (DC2)
		decodeTable[i++] = -1; //  19 (DC3)
		decodeTable[i++] = -1; //  20 (DC4)
		decodeTable[i++] = -1; //  21 (NAK)
		decodeTable[i++] = -1; //  22 (SYN)
		decodeTable[i++] = -1; //  23 (ETB)
		decodeTable[i++] = -1; //  24 (CAN)
		decodeTable[i++] = -1; //  25 (EM)
		decodeTable[i++] = -1; //  26 (SUB)
		decodeTable[i++] = -1; //  27 (ESC)
		decodeTable[i++] = -1; //  28 (FS)
		decodeTable[i++] = -1; //  29 (GS)
		decodeTable[i++] = -1; //  30 (RS)
		decodeTable[i++] = -1; //  31 (US)
		decodeTable[i++] = -1; //  32 (SP)
		decodeTable[i++] = -1; //  33  !
		decodeTable[i++] = -1; //  34  "
		decodeTable[i++] = -1; //  35  #
		decodeTable[i++] = -1; //  36  $
		decodeTable[i++] = -1; //  37  %
		decodeTable[i++] = -1; //  38  &
		decodeTable[i++] = -1; //  39  '
		decodeTable[i++] = -1; //  40  (
		decodeTable[i++] = -1; //  41  )
		decodeTable[i++] = -1; //  42  *
		decodeTable[i++] = 62; //  43  +
		decodeTable[i++] = -1; //  44  ,
		decodeTable[i++] = -1; //  45  -
		decodeTable[i++] = -1; //  46  .
		decodeTable[i++] = 63; //  47  /
		decodeTable[i++] = 52; //  48  0
		decodeTable[i++] = 53; //  49  1
		decodeTable[i++] = 54; //  50  2
		decodeTable[i++] = 55; //  51  3
		decodeTable[i++] = 56; //  52  4
		decodeTable[i++] = 57; //  53  5
		decodeTable[i++] = 58; //  54  6
		decodeTable[i++] = 59; //  55  7
		decodeTable[i++] = 60; //  56  8
		decodeTable[i++] = 61; //  57  9
		decodeTable[i++] = -1; //  58  :
		decodeTable[i++] = -1; //  59  ;
		decodeTable[i++] = -1; //  60  <
		decodeTable[i++] = 99; //  61  = (pad)
		decodeTable[i++] = -1; //  62  >
		decodeTable[i++] = -1; //  63  ?
		decodeTable[i++] = -1; //  64  @
		decodeTable[i++] =  0; //  65  A
		decodeTable[i++] =  1; //  66  B
		decodeTable[i++] =  2; //  67  C
		decodeTable[i++] =  3; //  68  D
		decodeTable[i++] =  4; //  69  E
		decodeTable[i++] =  5; //  70  F
		decodeTable[i++] =  6; //  71  G
		decodeTable[i++] =  7; //  72  H
		decodeTable[i++] =  8; //  73  I
		decodeTable[i++] =  9; //  74  J
		decodeTable[i++] = 10; //  75  K
		decodeTable[i++] = 11; //  76  L
		decodeTable[i++] = 12; //  77  M
		decodeTable[i++] = 13; //  78  N
		decodeTable[i++] = 14; //  79  O
		decodeTable[i++] = 15; //  80  P
		decodeTable[i++] = 16; //  81  Q
		decodeTable[i++] = 17; //  82  R
		decodeTable[i++] = 18; //  83  S
		decodeTable[i++] = 19; //  84  T
		decodeTable[i++] = 20; //  85  U
		decodeTable[i++] = 21; //  86  V
		decodeTable[i++] = 22; //  87  W
		decodeTable[i++] = 23; //  88  X
		decodeTable[i++] = 24; //  89  Y
		decodeTable[i++] = 25; //  90  Z
		decodeTable[i++] = -1; //  91  [
		decodeTable[i++] = -1; //  92  \
		decodeTable[i++] = -1; //  93  ]
		decodeTable[i++] = -1; //  94  ^
		decodeTable[i++] = -1; //  95  _
		decodeTable[i++] = -1; //  96  `
		decodeTable[i++] = 26; //  97  a
		decodeTable[i++] = 27; //  98  b
		decodeTable[i++] = 28; //  99  c
		decodeTable[i++] = 29; // 100  d
		decodeTable[i++] = 30; // 101  e
		decodeTable[i++] = 31; // 102  f
		decodeTable[i++] = 32; // 103  g
		decodeTable[i++] = 33; // 104  h
		decodeTable[i++] = 34; // 105  i
		decodeTable[i++] = 35; // 106  j
		decodeTable[i++] = 36; // 107  k
		decodeTable[i++] = 37; // 108  l
		decodeTable[i++] = 38; // 109  m
		decodeTable[i++] = 39; // 110  n
		decodeTable[i++] = 40; // 111  o
		decodeTable[i++] = 41; // 112  p
		decodeTable[i++] = 42; // 113  q
		decodeTable[i++] = 43; // 114  r
		decodeTable[i++] = 44; // 115  s
		decodeTable[i++] = 45; // 116  t
		decodeTable[i++] = 46; // 117  u
		decodeTable[i++] = 47; // 118  v
		decodeTable[i++] = 48; // 119  w
		decodeTable[i++] = 49; // 120  x
		decodeTable[i++] = 50; // 121  y
		decodeTable[i++] = 51; // 122  z
	}

	/**
	 * Holds the 6-bit values of the group being assembled. It is kept across decode calls.
	 */
	private byte[] buffer       = new byte[4];
	/**
	 * Count of filled slots in buffer. It is reset to 0 only after a complete group of four has
	 * produced output.
	 */
	private int bufferPos = 0;

	public Base64Decoder() {
		super();
	}


	/**
	 * Decodes base64EncodedData from offset up to offset + length. Skipped bytes such as line
	 * breaks or spaces cost nothing, and an empty slice returns an empty array.
	 */
	public byte[] decode(byte[] base64EncodedData, int offset, int length) {

		int limit = length + offset;
		int i = offset;
		ByteQueue resultQueue = new ByteQueue();
		while(i < limit) {
			// Skipped bytes still advance i, so the scan always reaches limit even when the input
			// holds no valid symbols.
			while(bufferPos < 4 && i < limit) {
				if (base64EncodedData[i] >= 0 && base64EncodedData[i] < decodeTableLength && decodeTable[base64EncodedData[i]] >= 0) buffer[bufferPos++] = decodeTable[base64EncodedData[i]];
				i++;
			}
			// Fewer than four symbols remain, so nothing is emitted and they stay in buffer for a
			// later call.
			if (bufferPos < 4) break;
			// Padding picks the output size: two pads give 1 byte, one pad in the last slot gives
			// 2, and none gives 3. For example "TQ==" yields 19, 16, 99, 99, which is case 1: (19
			// << 2) | (16 >>> 4) = 76 | 1 = 77.
			switch (buffer[3]==99 ? (buffer[2]==99 ? 1 : 2) : 3) {
				case 1:
					// The & binds before |, so the mask applies only to the right-shifted part.
					// The byte cast then drops the high bits that the left shift pushed past 8.
					resultQueue.append((byte)(buffer[0] << 2 | buffer[1] >>> 4 & 0xFF));
					break;
				case 2:
					resultQueue.append((byte)(buffer[0] << 2 | buffer[1] >>> 4 & 0xFF));
					resultQueue.append((byte)(buffer[1] << 4 | buffer[2] >>> 2 & 0xFF));
					break;
				case 3:
					resultQueue.append((byte)(buffer[0] << 2 | buffer[1] >>> 4 & 0xFF));
					resultQueue.append((byte)(buffer[1] << 4 | buffer[2] >>> 2 & 0xFF));
					// The low two bits of buffer[2] go to the top of the third byte, and buffer[3]
					// fills the remaining six bits.
					resultQueue.append((byte)(buffer[2] << 6 | buffer[3] & 0xFF));
					break;
			}
			// Clearing the position here lets the next group start at slot 0.
			bufferPos = 0;
		}
		return resultQueue.toByteArray();
	}

}
