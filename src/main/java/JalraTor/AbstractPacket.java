package JalraTor;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * An OpenPGP packet: a tag, the header format and a body. A loaded body is parsed into the
 * subclass's fields on first use (readBody), and written again from them (writeBody) once a
 * setter has marked the packet modified. The read and write helpers work on the body at a read
 * position, big-endian as the format has it.
 */
public class AbstractPacket {
	/**
	 * The text that toString fills; subclasses append their fields to it under any of these names.
	 */
	protected TextBuffer output = new TextBuffer();
	protected TextBuffer text = output;
	protected TextBuffer description = output;
	protected TextBuffer out = output;

	private int tag;
	private boolean newFormat = true;
	private TextBuffer body = new TextBuffer();
	private boolean parsed = true;
	private boolean modified = true;
	private int position;

	public AbstractPacket() {
	}

	// ---- tag and header ----

	public int getTag() {
		return tag;
	}

	public int getPacketTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * newFormat picks the header: the new one (tag in six bits, variable length) or the old one
	 * (tag in four bits, length of one, two or four bytes).
	 */
	public void setTag(int tag, boolean newFormat) {
		this.tag = tag;
		this.newFormat = newFormat;
	}

	public void setPacketTag(int tag) {
		setTag(tag);
	}

	public void setType(int tag) {
		setTag(tag);
	}

	public void setHeader(int tag, boolean newFormat) {
		setTag(tag, newFormat);
	}

	public void setStructureType(int tag, boolean newFormat) {
		setTag(tag, newFormat);
	}

	public void configure(int tag, boolean newFormat) {
		setTag(tag, newFormat);
	}

	public void initialize(int tag, boolean newFormat) {
		setTag(tag, newFormat);
	}

	public void setNewFormat(boolean newFormat) {
		this.newFormat = newFormat;
	}

	// ---- body, parsed on demand ----

	/**
	 * Loads a whole packet, header and body; the fields are parsed from the body on first use.
	 */
	public void load(byte[] data, int length) throws ProtocolException {
		if (data == null || length < 2) {
			throw new ProtocolException(101, "The packet is too short.");
		}
		int first = data[0] & 0xFF;
		if ((first & 0x80) == 0) {
			throw new ProtocolException(101, "Invalid packet header.");
		}
		int pos = 1;
		int bodyLength;
		newFormat = (first & 0x40) != 0;
		if (newFormat) {
			tag = first & 0x3F;
			int b = data[pos++] & 0xFF;
			if (b < 192) {
				bodyLength = b;
			} else if (b < 224) {
				bodyLength = ((b - 192) << 8) + (data[pos++] & 0xFF) + 192;
			} else if (b == 255) {
				bodyLength = (int)readNumber(data, pos, 4);
				pos += 4;
			} else {
				throw new ProtocolException(101, "Partial body lengths are not supported.");
			}
		} else {
			tag = (first >> 2) & 0x0F;
			switch (first & 0x03) {
				case 0:
					bodyLength = data[pos++] & 0xFF;
					break;
				case 1:
					bodyLength = (int)readNumber(data, pos, 2);
					pos += 2;
					break;
				case 2:
					bodyLength = (int)readNumber(data, pos, 4);
					pos += 4;
					break;
				default:
					bodyLength = length - pos;
			}
		}
		if (bodyLength < 0 || pos + bodyLength > length) {
			throw new ProtocolException(101, "The packet is shorter than its header says.");
		}
		byte[] bodyBytes = new byte[bodyLength];
		System.arraycopy(data, pos, bodyBytes, 0, bodyLength);
		setInput(bodyBytes, bodyLength);
	}

	/**
	 * Takes the body alone, to be parsed on first use or read through the helpers.
	 */
	public void setInput(byte[] data, int length) {
		body.setBytes(data, length);
		position = 0;
		parsed = false;
		modified = false;
	}

	public void ensureParsed() throws ProtocolException {
		if (!parsed) {
			parsed = true;
			position = 0;
			readBody();
		}
	}

	public void ensureDecoded() throws ProtocolException {
		ensureParsed();
	}

	/**
	 * Writes the body again from the fields when a setter has changed one.
	 */
	public void ensureEncoded() throws ProtocolException {
		ensureParsed();
		if (modified) {
			TextBuffer encoded = new TextBuffer();
			writeBody(encoded);
			body = encoded;
			modified = false;
		}
	}

	public void markModified() {
		modified = true;
	}

	public void markDirty() {
		markModified();
	}

	public void markChanged() {
		markModified();
	}

	/**
	 * The fields were set from elsewhere than the body: they stand, and the body is written anew.
	 */
	public void markLoaded() {
		parsed = true;
		modified = true;
	}

	public boolean isModified() {
		return modified;
	}

	public void reset() {
		body.clear();
		position = 0;
		parsed = true;
		modified = true;
	}

	/**
	 * Reads the fields from the body; a plain packet keeps its body as it is.
	 */
	protected void readBody() throws ProtocolException {
		position = body.length();
	}

	/**
	 * Writes the fields as the body; a plain packet writes the body it holds.
	 */
	protected void writeBody(TextBuffer target) throws ProtocolException {
		target.appendBuffer(body);
	}

	public byte[] getBodyBytes() throws ProtocolException {
		ensureEncoded();
		return body.getBytes();
	}

	public int computeBodyLength() throws ProtocolException {
		ensureEncoded();
		return body.length();
	}

	public int getBodyLength() throws ProtocolException {
		return computeBodyLength();
	}

	public int getValueLength() {
		return body.length();
	}

	public void setValue(byte[] value, int length) {
		body.setBytes(value, length);
		position = 0;
	}

	/**
	 * Copies tag and format; for bodyLength 0 or more, the first bodyLength bytes of the source's
	 * body (the public part of a secret-key packet), else its whole body.
	 */
	public void copyHeaderFrom(AbstractPacket src, int bodyLength) throws ProtocolException {
		tag = src.tag;
		newFormat = src.newFormat;
		byte[] bytes = src.getBodyBytes();
		body.setBytes(bytes, bodyLength >= 0 ? Math.min(bodyLength, bytes.length) : bytes.length);
		position = 0;
		parsed = true;
		modified = false;
	}

	public void copyBaseFrom(AbstractPacket src) {
		tag = src.tag;
		newFormat = src.newFormat;
		body.copyFrom(src.body);
		position = src.position;
		parsed = true;
		modified = src.modified;
	}

	// ---- the whole packet ----

	public void writeTo(TextBuffer target) throws ProtocolException {
		ensureEncoded();
		int length = body.length();
		if (newFormat) {
			target.append((byte)(0xC0 | (tag & 0x3F)));
			if (length < 192) {
				target.append((byte)length);
			} else if (length < 8384) {
				target.append((byte)(((length - 192) >> 8) + 192));
				target.append((byte)((length - 192) & 0xFF));
			} else {
				target.append((byte)0xFF);
				writeInt(target, length, 4);
			}
		} else if (length < 256) {
			target.append((byte)(0x80 | ((tag & 0x0F) << 2)));
			writeInt(target, length, 1);
		} else if (length < 65536) {
			target.append((byte)(0x80 | ((tag & 0x0F) << 2) | 1));
			writeInt(target, length, 2);
		} else {
			target.append((byte)(0x80 | ((tag & 0x0F) << 2) | 2));
			writeInt(target, length, 4);
		}
		target.appendBuffer(body);
	}

	public byte[] getData() throws ProtocolException {
		TextBuffer packet = new TextBuffer();
		writeTo(packet);
		return packet.getBytes();
	}

	public int getLength() throws ProtocolException {
		return getData().length;
	}

	/**
	 * Writes each packet of the list in turn, its whole description when verbose, else its tag
	 * and body length.
	 */
	public static void dump(TextBuffer target, Vector packets, boolean verbose) throws ProtocolException {
		for (int i = 0; i < packets.size(); i++) {
			AbstractPacket packet = (AbstractPacket)packets.get(i);
			if (verbose) {
				target.append(packet.toString());
			} else {
				target.append("Tag: ");
				target.append(packet.getTag());
				target.append(", Length: ");
				target.append(packet.getBodyLength());
			}
			target.append("\r\n");
		}
	}

	@Override
	public String toString() {
		output.clear();
		output.append("Tag: ");
		output.append(tag);
		output.append(newFormat ? " (new format)" : " (old format)");
		output.append(", Length: ");
		output.append(computeBodyLength());
		return output.getText();
	}

	// ---- reading the body ----

	public int getPosition() {
		return position;
	}

	public void resetRead() {
		ensureParsed();
		position = 0;
	}

	public boolean hasMoreData() {
		return position < body.length();
	}

	private void require(int count) throws ProtocolException {
		if (count < 0 || position + count > body.length()) {
			throw new ProtocolException(102, "Unexpected end of packet data.");
		}
	}

	private static long readNumber(byte[] data, int pos, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (data[pos + i] & 0xFF);
		}
		return value;
	}

	/**
	 * An unsigned big-endian number of size bytes.
	 */
	public int readInt(int size) throws ProtocolException {
		require(size);
		int value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (body.charAt(position++) & 0xFF);
		}
		return value;
	}

	public int readUnsigned(int size) throws ProtocolException {
		return readInt(size);
	}

	public int readInteger(int size) throws ProtocolException {
		return readInt(size);
	}

	public int readBits(int size) throws ProtocolException {
		return readInt(size);
	}

	/**
	 * A time as the format stores it: four bytes of seconds since 1970.
	 */
	public long readTime() throws ProtocolException {
		return readInt(4) & 0xFFFFFFFFL;
	}

	/**
	 * Appends count bytes to target; -1 reads to the end of the body.
	 */
	public void readBytes(TextBuffer target, int count) throws ProtocolException {
		if (count == -1) {
			count = body.length() - position;
		}
		require(count);
		for (int i = 0; i < count; i++) {
			target.append((byte)body.charAt(position++));
		}
	}

	/**
	 * An eight-byte key ID.
	 */
	public void readInto(TextBuffer target) throws ProtocolException {
		readBytes(target, 8);
	}

	/**
	 * Appends count bytes of UTF-8 text to target as characters; -1 reads to the end.
	 */
	public void readString(TextBuffer target, int count) throws ProtocolException {
		TextBuffer raw = new TextBuffer();
		readBytes(raw, count);
		target.append(new String(raw.getBytes(), StandardCharsets.UTF_8));
	}

	public void readText(TextBuffer target, int count) throws ProtocolException {
		readString(target, count);
	}

	/**
	 * A multiprecision integer: a two-byte bit count, then its bytes. The bit count is kept in
	 * target too when withHeader is set.
	 */
	public void readMpiValue(TextBuffer target, boolean withHeader) throws ProtocolException {
		int bits = readInt(2);
		if (withHeader) {
			writeInt(target, bits, 2);
		}
		readBytes(target, (bits + 7) / 8);
	}

	public void readMpi(TextBuffer target) throws ProtocolException {
		readMpiValue(target, false);
	}

	/**
	 * An object identifier: a length byte, then the identifier's bytes.
	 */
	public void readOid(TextBuffer target) throws ProtocolException {
		readBytes(target, readInt(1));
	}

	public void readS2k(StringToKey s2k) throws ProtocolException {
		try {
			int used = s2k.parse(body.getBytes(), position);
			require(used);
			position += used;
		} catch (DriverException2 e) {
			throw new ProtocolException(e);
		}
	}

	// ---- writing ----

	public void writeInt(TextBuffer target, int value, int size) {
		for (int i = size - 1; i >= 0; i--) {
			target.append((byte)(value >>> (8 * i)));
		}
	}

	public void writeInteger(TextBuffer target, int value, int size) {
		writeInt(target, value, size);
	}

	public void writeBits(TextBuffer target, int value, int size) {
		writeInt(target, value, size);
	}

	public void writeLong(TextBuffer target, long time) {
		writeInt(target, (int)time, 4);
	}

	public void writeTime(TextBuffer target, long time) {
		writeLong(target, time);
	}

	public void writeBytes(TextBuffer target, byte[] bytes, int length) {
		target.appendBytes(bytes, length);
	}

	public void writeString(TextBuffer target, String value) {
		target.appendBytes(value.getBytes(StandardCharsets.UTF_8));
	}

	public void writeText(TextBuffer target, String value) {
		writeString(target, value);
	}

	/**
	 * The two-byte bit count of a multiprecision integer, leading zero bytes and bits left out.
	 */
	public void writeMpiHeader(TextBuffer target, byte[] value, int length) {
		int start = 0;
		while (start < length && value[start] == 0) {
			start++;
		}
		int bits = 0;
		if (start < length) {
			bits = (length - start - 1) * 8 + (32 - Integer.numberOfLeadingZeros(value[start] & 0xFF));
		}
		writeInt(target, bits, 2);
	}

	public void writeMpi(TextBuffer target, byte[] value, int length) {
		writeMpiHeader(target, value, length);
		int start = 0;
		while (start < length && value[start] == 0) {
			start++;
		}
		for (int i = start; i < length; i++) {
			target.append(value[i]);
		}
	}

	public void writeOid(TextBuffer target, byte[] oid) {
		writeInt(target, oid.length, 1);
		target.appendBytes(oid);
	}

	public void writeS2k(TextBuffer target, StringToKey s2k) throws ProtocolException {
		try {
			s2k.write(target);
		} catch (DriverException2 e) {
			throw new ProtocolException(e);
		}
	}
}
