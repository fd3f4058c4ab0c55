package JalraTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A growable packet buffer over an array slice: written at its end, read from a cursor that starts
 * at the slice start. Numbers go through the encoder that createEncoder returns (big-endian by
 * default); strings are a 4-byte length followed by their bytes.
 */
class PacketBuffer3 {

	private final BinaryStreamAccessor encoder;
	private byte[] data;
	private int start = 0;
	private int position = 0;
	private int length = 0;

	public PacketBuffer3() {
		this.encoder = createEncoder();
		this.data = new byte[64];
	}

	public PacketBuffer3(byte[] array) {
		this(array, 0, array.length);
	}

	public PacketBuffer3(byte[] array, int offset, int count) {
		this.encoder = createEncoder();
		setBufferSlice(array, offset, count);
	}

	protected BinaryStreamAccessor createEncoder() {
		return new LongCodec();
	}

	/**
	 * Wraps count bytes of the array from offset: they are the content, read from their first byte.
	 */
	protected void setBufferSlice(byte[] array, int offset, int count) {
		this.data = array;
		this.start = offset;
		this.position = 0;
		this.length = count;
	}

	private void ensureCapacity(int extra) {
		if (start + length + extra > data.length) {
			byte[] grown = new byte[Math.max(data.length * 2, length + extra)];
			System.arraycopy(data, start, grown, 0, length);
			data = grown;
			start = 0;
		}
	}

	private void checkReadable(int count) {
		if (count < 0 || position + count > length) {
			throw new ProtocolException(-1, "Buffer underflow: " + count + " bytes wanted, " + remaining() + " left.");
		}
	}

	public int getLength() {
		return length;
	}

	public int remaining() {
		return length - position;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Empties the buffer for writing.
	 */
	public void reset() {
		position = 0;
		length = 0;
	}

	/**
	 * Turns what was written into what is read next, from its first byte.
	 */
	public void flip() {
		position = 0;
	}

	public void rewind() {
		position = 0;
	}

	public byte getByteAt(int index) {
		return data[start + index];
	}

	private void writeNumber(long value, int count) {
		ensureCapacity(count);
		encoder.writeBytes(value, data, start + length, count);
		length += count;
	}

	private long readNumber(int count) {
		checkReadable(count);
		long value = encoder.readBytes(data, start + position, count);
		position += count;
		return value;
	}

	public void writeByte(int value) {
		ensureCapacity(1);
		data[start + length++] = (byte) value;
	}

	public void writeByteValue(int value) {
		writeByte(value);
	}

	public void writeShort(int value) {
		writeNumber(value, 2);
	}

	public void writeShortValue(int value) {
		writeNumber(value, 2);
	}

	public void writeMedium(int value) {
		writeNumber(value, 3);
	}

	public void writeInt(int value) {
		writeNumber(value, 4);
	}

	public void writeLong(long value) {
		writeNumber(value, 8);
	}

	public void writeBytes(byte[] bytes) {
		writeBytesRange(bytes, 0, bytes.length);
	}

	public void writeBytesRange(byte[] bytes, int offset, int count) {
		ensureCapacity(count);
		System.arraycopy(bytes, offset, data, start + length, count);
		length += count;
	}

	public void writeString(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		writeBytes(bytes);
	}

	/**
	 * Overwrites three bytes at index, as in a length field reserved before the content was known.
	 */
	public void putMediumAt(int index, int value) {
		encoder.writeBytes(value, data, start + index, 3);
	}

	public byte readByte() {
		checkReadable(1);
		return data[start + position++];
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public short readShort() {
		return (short) readNumber(2);
	}

	public int readUnsignedShort() {
		return (int) readNumber(2) & 0xFFFF;
	}

	public int readMedium() {
		return (int) readNumber(3) & 0xFFFFFF;
	}

	public int readInt() {
		return (int) readNumber(4);
	}

	public long readLong() {
		return readNumber(8);
	}

	public byte[] readBytes(int count) {
		checkReadable(count);
		byte[] bytes = new byte[count];
		System.arraycopy(data, start + position, bytes, 0, count);
		position += count;
		return bytes;
	}

	/**
	 * A 4-byte length, then that many bytes.
	 */
	public byte[] readBytes() {
		return readBytes(readInt());
	}

	public byte[] readData() {
		return readBytes();
	}

	public byte[] readRemaining() {
		return readBytes(remaining());
	}

	public String readString() {
		return new String(readBytes(), StandardCharsets.UTF_8);
	}

	public String readString(String charset) {
		return new String(readBytes(), Charset.forName(charset));
	}

	public String readStringWithCharset(String charset) {
		return readString(charset);
	}

	/**
	 * A length-prefixed string taken byte for char, for names that are plain ASCII on the wire.
	 */
	public String readRawString() {
		return new String(readBytes(), StandardCharsets.ISO_8859_1);
	}

	public byte[] toArray() {
		byte[] bytes = new byte[length];
		System.arraycopy(data, start, bytes, 0, length);
		return bytes;
	}

	public byte[] toByteArray() {
		return toArray();
	}
}
