package JalraTor;

/**
 * A growable byte array that is written at its end and read from a cursor, big-endian.
 */
class Buffer {

	protected byte[] data;
	protected int position = 0;
	protected int length = 0;

	public Buffer() {
		this.data = new byte[64];
	}

	public Buffer(byte[] array) {
		this.data = array == null ? new byte[0] : array;
		this.length = this.data.length;
	}

	private void ensureCapacity(int extra) {
		if (length + extra > data.length) {
			byte[] grown = new byte[Math.max(data.length * 2, length + extra)];
			System.arraycopy(data, 0, grown, 0, length);
			data = grown;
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

	public void seek(int position) {
		this.position = position;
	}

	public void reset() {
		position = 0;
		length = 0;
	}

	/**
	 * Drops the bytes before the cursor: what is left unread starts at 0.
	 */
	public void discardRead() {
		System.arraycopy(data, position, data, 0, length - position);
		length -= position;
		position = 0;
	}

	public void writeByte(int value) {
		ensureCapacity(1);
		data[length++] = (byte) value;
	}

	public void writeShortValue(int value) {
		writeByte(value >> 8);
		writeByte(value);
	}

	public void writeUInt24(int value) {
		writeByte(value >> 16);
		writeShortValue(value);
	}

	public void writeInt(int value) {
		writeShortValue(value >> 16);
		writeShortValue(value);
	}

	public void writeBytes(byte[] bytes) {
		writeBytesRange(bytes, 0, bytes.length);
	}

	public void writeBytesRange(byte[] bytes, int offset, int count) {
		ensureCapacity(count);
		System.arraycopy(bytes, offset, data, length, count);
		length += count;
	}

	public byte readByte() {
		checkReadable(1);
		return data[position++];
	}

	public short readShort() {
		return (short) readNumber(2);
	}

	public int readMedium() {
		return (int) readNumber(3);
	}

	public int readInt() {
		return (int) readNumber(4);
	}

	public long readNumber(int count) {
		checkReadable(count);
		long value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << 8) | (data[position++] & 0xFF);
		}
		return value;
	}

	public byte[] readBytes(int count) {
		checkReadable(count);
		byte[] bytes = new byte[count];
		System.arraycopy(data, position, bytes, 0, count);
		position += count;
		return bytes;
	}

	public byte[] readRemaining() {
		return readBytes(remaining());
	}

	public byte getByte(int index) {
		return data[index];
	}

	public void setByte(int index, byte value) {
		data[index] = value;
	}

	public int getIntAt(int index) {
		return (data[index] & 0xFF) << 24 | (data[index + 1] & 0xFF) << 16 | (data[index + 2] & 0xFF) << 8 | data[index + 3] & 0xFF;
	}

	public byte[] getBytes(int index, int count) {
		byte[] bytes = new byte[count];
		System.arraycopy(data, index, bytes, 0, count);
		return bytes;
	}

	/**
	 * The backing array itself: only its first getLength() bytes hold data.
	 */
	public byte[] getBuffer() {
		return data;
	}

	public byte[] toByteArray() {
		byte[] bytes = new byte[length];
		System.arraycopy(data, 0, bytes, 0, length);
		return bytes;
	}
}
