/*
 * Encodes and decodes non-negative variable-length integers. The top two bits of the first byte
 * give the total width (00, 01, 10, 11 for 1, 2, 4, 8 bytes), and the remaining 6, 14, 30 or 62
 * bits hold the value, big-endian. On top of this it writes sized integers (a width varint, then
 * the value), parameter/value pairs, and length-prefixed byte arrays. Each sized read goes back
 * through readVarIntWithWidth.
 */
package JalraTor;

class VarIntBuffer extends Buffer {

	public VarIntBuffer() {
	}

	public VarIntBuffer(byte[] array) {
		super(array);
	}

	/**
	 * Negative values throw. Values above 0x3fffffffffffffff return -1 instead of throwing.
	 */
	public static int varIntSize(long x) {
		if (x < 0) {
			throw new ProtocolException(-1, "Failed to write variable length integer: " + x);
		} else if (x <= 0x3fL) { // 63
			return 1;
		} else if (x <= 0x3fffL) { // 16383
			return 2;
		} else if (x <= 0x3fffffffL) { // 1073741823
			return 4;
		} else if (x <= 0x3fffffffffffffffL) { // 4611686018427387903
			return 8;
		}
		return -1;
	}

	public void writeVarInt(long value) {
		if (value >= 0 && value <= 0x3fL) { // 63
			writeByte((byte) value);
		} else if (value >= 0 && value <= 0x3fffL) { // 16383
			// In the two-byte form, 0x40 tags the high byte: 300 = 0x012C is written as 0x41 0x2C.
			writeByte((((int) value) >> 8) | 0x40);
			writeByte((int) value & 0xff);
		} else if (value >= 0 && value <= 0x3fffffffL) { // 1073741823
			// In the four-byte form, 0x80 is set on the most significant byte.
			writeByte((int) (value >> 24 & 0xffL) | 0x80);
			writeByte((int) (value >> 16 & 0xffL));
			writeByte((int) (value >> 8 & 0xffL));
			writeByte((int) (value & 0xffL));
		} else if (value >= 0 && value <= 0x3fffffffffffffffL) { // 4611686018427387903
			// In the eight-byte form, 0xc0 is set on the most significant byte. Negative values
			// and values above 2^62-1 reach the throw below.
			writeByte((int) (value >> 56 & 0xffL) | 0xc0);
			writeByte((int) (value >> 48 & 0xffL));
			writeByte((int) (value >> 40 & 0xffL));
			writeByte((int) (value >> 32 & 0xffL));
			writeByte((int) (value >> 24 & 0xffL));
			writeByte((int) (value >> 16 & 0xffL));
			writeByte((int) (value >> 8 & 0xffL));
			writeByte((int) (value & 0xffL));
		} else {
			throw new ProtocolException(-1, "Failed to write variable length integer.");
		}
	}

	public void writeSizedVarInt(long value) {
		int size = 0;
		if (value >= 0 && value <= 0x3fL) {// 63
			size = 1;
		} else if (value >= 0 && value <= 0x3fffL) { // 16383
			size = 2;
		} else if (value >= 0 && value <= 0x3fffffffL) { // 1073741823
			size = 4;
		} else if (value >= 0L && value <= 0x3fffffffffffffffL) { // 4611686018427387903
			size = 8;
		} else {
			throw new ProtocolException(-1, "Invalid variable length integer.");
		}
		// The width (1, 2, 4 or 8, all at most 63) is written as a one-byte varint before the
		// value: 300 becomes 0x02 0x41 0x2C.
		writeVarInt(size);
		writeVarInt(value);
	}

	public long readVarIntWithWidth(int[] width)
	{
		long value = (long)readByte() & 0xff;
		// The tag bits select the width: 0x41 & 0xc0 is 0x40, shifted gives 1, so w = 1 << 1 = 2.
		// The six payload bits 0x01 then combine with the next byte 0x2C to give 300.
		int w = 1 << (((int)value & 0xc0) >> 6);
		value &= 0x3f;
		if (width != null && width.length > 0) {
			width[0] = w;
		}
		if (w == 1) {
			return value;
		} else if (w == 2) {
			value = (value << 8) | (long)readByte() & 0xff;
		} else if (w == 4) {
			value = (value << 24) | readMedium();
		} else if (w == 8) {
			value = (value << 56) | readNumber(7);
		} else {
			throw new ProtocolException(-1, "Failed to decode variable length integer.");
		}
		return value;
	}

	public long readVarInt()
	{
		return readVarIntWithWidth(null);
	}

	public long readSizedVarInt()
	{
		// The width prefix must match the tag width of the value that follows, or decoding fails.
		int width = (int)readVarInt();
		int[] w = {0};
		long value = readVarIntWithWidth(w);
		if (width != w[0]) {
			throw new ProtocolException(-1, "Failed to decode length and variable length integer.");
		}
		return value;
	}

	public void writePair(long param, long value)
	{
		// The parameter is a plain varint, while the value carries its own width prefix.
		writeVarInt(param);
		writeSizedVarInt(value);
	}

	public void writeBytes2(byte[] array)
	{
		// The array length is written first. An empty array writes only a single zero byte.
		writeVarInt(array.length);
		if (array.length > 0) {
			writeBytes(array);
		}
	}

	@Override
	public void reset()
	{
		position = 0;
		length = 0;
	}
}
