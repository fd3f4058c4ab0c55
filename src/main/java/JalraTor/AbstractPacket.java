package JalraTor;

import java.nio.charset.StandardCharsets;

/**
 * An OpenPGP signature subpacket: a type, a critical flag and a body. A body handed in through
 * setData is decoded into the subclass's fields on the first read (ensureDecoded); a changed field
 * makes getData encode the body again.
 */
abstract class AbstractPacket {
	protected TextBuffer text = new TextBuffer();

	private int type;

	private boolean critical;

	private byte[] body = new byte[0];

	private int readPosition;

	private boolean decoded = true;

	private boolean changed = true;

	protected void configure(int type, boolean critical) {
		this.type = type;
		this.critical = critical;
	}

	public int getType() {
		return type;
	}

	public boolean isCritical() {
		return critical;
	}

	protected abstract void encode(TextBuffer output) throws ProtocolException;

	protected abstract void decode() throws ProtocolException;

	public void setData(byte[] data, int length) {
		body = new byte[length];
		System.arraycopy(data, 0, body, 0, length);
		decoded = false;
		changed = false;
	}

	public byte[] getData() {
		if (changed) {
			TextBuffer output = new TextBuffer();
			encode(output);
			body = output.getBytes();
			changed = false;
		}
		return body;
	}

	public int getLength() {
		return getData().length;
	}

	protected void ensureDecoded() {
		if (decoded)
			return;
		decoded = true;
		readPosition = 0;
		decode();
	}

	protected void markChanged() {
		ensureDecoded();
		changed = true;
	}

	/** Writes value big-endian in the given number of bytes. */
	protected void writeBits(TextBuffer output, int value, int bytes) {
		for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
			output.append((byte) (value >>> shift));
	}

	protected void writeText(TextBuffer output, String value) {
		output.append(value.getBytes(StandardCharsets.UTF_8));
	}

	protected void writeBytes(TextBuffer output, byte[] value, int length) {
		output.append(value, length);
	}

	protected int readBits(int bytes) throws ProtocolException {
		requireBytes(bytes);
		int value = 0;
		for (int i = 0; i < bytes; i++)
			value = (value << 8) | (body[readPosition++] & 0xFF);
		return value;
	}

	protected void readBytes(TextBuffer target, int length) throws ProtocolException {
		requireBytes(length);
		for (int i = 0; i < length; i++)
			target.append(body[readPosition++]);
	}

	/** Reads length bytes of UTF-8 text into target; -1 reads to the end of the body. */
	protected void readText(TextBuffer target, int length) throws ProtocolException {
		int count = length < 0 ? body.length - readPosition : length;
		requireBytes(count);
		target.append(new String(body, readPosition, count, StandardCharsets.UTF_8));
		readPosition += count;
	}

	private void requireBytes(int count) throws ProtocolException {
		if (readPosition + count > body.length)
			throw new ProtocolException(108, "Unexpected end of subpacket data.");
	}

	@Override
	public String toString() {
		text.clear();
		text.append("\t\tSubpacket Type: ");
		text.append(type);
		text.append(critical ? ", Critical" : "");
		return text.getText();
	}
}
