package JalraTor;

/**
 * The secret values of an openpgp-native key once decrypted: OpenPGP multiprecision integers
 * (a two-byte bit count, then the value's bytes) one after another, read in order.
 */
class MpiReader {
	private byte[] data = new byte[0];
	private int length;
	private int position;

	public void load(byte[] data, int length) {
		this.data = data;
		this.length = length;
		this.position = 0;
	}

	/**
	 * Appends the next value's bytes to target.
	 */
	public void readNext(TextBuffer target) {
		if (position + 2 > length)
			throw new ProtocolException(102, "Unexpected end of the secret key values.");
		int bits = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
		int count = (bits + 7) / 8;
		position += 2;
		if (position + count > length)
			throw new ProtocolException(102, "Unexpected end of the secret key values.");
		byte[] value = new byte[count];
		System.arraycopy(data, position, value, 0, count);
		position += count;
		target.appendBytes(value);
	}
}
