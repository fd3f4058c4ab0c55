package JalraTor;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;
import java.util.Vector;

/**
 * An AMQP 1.0 typed value (AMQP 1.0 part 1, types): its format code, the bytes of a primitive
 * value, an optional descriptor that makes it a described type, and the items of a list, map or
 * array. encode and decode write and read the wire form; toJson and loadJson a JSON form of
 * {"descriptor": ..., "type": ..., "value": ...} objects, where the simplified form leaves the
 * type out and gives plain JSON values.
 */
class AmqpValue {

	private int typeCode = 0x40;
	private byte[] rawValue = new byte[0];
	private AmqpValue descriptor = null;
	private Vector<AmqpValue> children = new Vector<>();

	public AmqpValue() {
	}

	// ---- format code, raw bytes, descriptor ----

	public int getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode & 0xFF;
	}

	public int getTag() {
		return typeCode;
	}

	public byte[] getRawValue() {
		return rawValue;
	}

	public void setRawValue(byte[] rawValue) {
		this.rawValue = rawValue == null ? new byte[0] : rawValue;
	}

	public AmqpValue getDescriptor() {
		return descriptor;
	}

	/**
	 * A numeric descriptor is always a ulong, as the wire form requires.
	 */
	public void setDescriptor(AmqpValue descriptor) {
		if (descriptor != null && (descriptor.isUInt() || descriptor.isInt() || descriptor.isLong()))
			descriptor = createULong(descriptor.signed());
		this.descriptor = descriptor;
	}

	public long getDescriptorCode() {
		return descriptor == null ? -1L : descriptor.getULong();
	}

	// ---- items of a list, map or array ----

	public int getCount() {
		return children.size();
	}

	/**
	 * The item at index, or null past the end. An item set from another AmqpValue subclass is
	 * turned into a MessageBase holding the same value.
	 */
	public MessageBase getChild(int index) {
		if (index >= children.size())
			return null;
		AmqpValue item = children.get(index);
		if (!(item instanceof MessageBase)) {
			MessageBase value = new MessageBase();
			value.assign(item);
			children.set(index, value);
			item = value;
		}
		return (MessageBase) item;
	}

	/**
	 * Sets the item at index; the list grows with null items up to it.
	 */
	public void setChild(AmqpValue item, int index) {
		while (children.size() <= index)
			children.add(createNull());
		children.set(index, item == null ? createNull() : item);
	}

	public void addChild(AmqpValue item) {
		children.add(item == null ? createNull() : item);
	}

	public boolean isFieldSet(int index) {
		AmqpValue item = getChild(index);
		return item != null && !item.isNull();
	}

	public void assign(AmqpValue source) {
		typeCode = source.typeCode;
		rawValue = source.rawValue.clone();
		descriptor = source.descriptor == null ? null : source.descriptor.copy();
		children = new Vector<>();
		for (AmqpValue item : source.children)
			children.add(item.copy());
	}

	public MessageBase copy() {
		MessageBase result = new MessageBase();
		result.assign(this);
		return result;
	}

	private boolean isCompound() {
		return typeCode == 0x45 || (typeCode >= 0xC0 && typeCode <= 0xD1) || typeCode == 0xE0 || typeCode == 0xF0;
	}

	private boolean isList() {
		return typeCode == 0x45 || typeCode == 0xC0 || typeCode == 0xD0;
	}

	private boolean isMap() {
		return typeCode == 0xC1 || typeCode == 0xD1;
	}

	private boolean isArray() {
		return typeCode == 0xE0 || typeCode == 0xF0;
	}

	// ---- factories ----

	private static MessageBase of(int typeCode, byte[] raw) {
		MessageBase result = new MessageBase();
		result.setTypeCode(typeCode);
		result.setRawValue(raw);
		return result;
	}

	private static byte[] bigEndian(long value, int length) {
		byte[] out = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			out[i] = (byte) value;
			value >>>= 8;
		}
		return out;
	}

	public static MessageBase createNull() {
		return of(0x40, new byte[0]);
	}

	public static MessageBase createBoolean(boolean value) {
		return of(value ? 0x41 : 0x42, new byte[0]);
	}

	public static MessageBase createUByte(int value) {
		return of(0x50, bigEndian(value, 1));
	}

	public static MessageBase createUShort(int value) {
		return of(0x60, bigEndian(value, 2));
	}

	public static MessageBase createUInt(long value) {
		if (value == 0)
			return of(0x43, new byte[0]);
		if (value >= 0 && value < 256)
			return of(0x52, bigEndian(value, 1));
		return of(0x70, bigEndian(value, 4));
	}

	public static MessageBase createULong(long value) {
		if (value == 0)
			return of(0x44, new byte[0]);
		if (value > 0 && value < 256)
			return of(0x53, bigEndian(value, 1));
		return of(0x80, bigEndian(value, 8));
	}

	public static MessageBase createByte(byte value) {
		return of(0x51, bigEndian(value, 1));
	}

	public static MessageBase createShort(short value) {
		return of(0x61, bigEndian(value, 2));
	}

	public static MessageBase createInt(int value) {
		if (value >= -128 && value <= 127)
			return of(0x54, bigEndian(value, 1));
		return of(0x71, bigEndian(value, 4));
	}

	public static MessageBase createLong(long value) {
		if (value >= -128 && value <= 127)
			return of(0x55, bigEndian(value, 1));
		return of(0x81, bigEndian(value, 8));
	}

	public static MessageBase createFloat(float value) {
		return of(0x72, bigEndian(Float.floatToIntBits(value), 4));
	}

	public static MessageBase createDouble(double value) {
		return of(0x82, bigEndian(Double.doubleToLongBits(value), 8));
	}

	/**
	 * The IEEE 754 decimal bytes: 4 make a decimal32, 8 a decimal64 and 16 a decimal128.
	 */
	public static MessageBase createDecimal(byte[] value) {
		if (value.length == 4)
			return of(0x74, value.clone());
		if (value.length == 8)
			return of(0x84, value.clone());
		if (value.length == 16)
			return of(0x94, value.clone());
		throw new ProtocolException(202, "A decimal takes 4, 8 or 16 bytes.");
	}

	public static MessageBase createChar(int codePoint) {
		return of(0x73, bigEndian(codePoint, 4));
	}

	public static MessageBase createTimestamp(long millis) {
		return of(0x83, bigEndian(millis, 8));
	}

	public static MessageBase createUuid(String value) {
		UUID uuid = UUID.fromString(value);
		byte[] raw = new byte[16];
		System.arraycopy(bigEndian(uuid.getMostSignificantBits(), 8), 0, raw, 0, 8);
		System.arraycopy(bigEndian(uuid.getLeastSignificantBits(), 8), 0, raw, 8, 8);
		return of(0x98, raw);
	}

	public static MessageBase createBinary(byte[] value) {
		return of(value.length <= 0xFF ? 0xA0 : 0xB0, value.clone());
	}

	public static MessageBase createString(String value) {
		byte[] raw = value.getBytes(StandardCharsets.UTF_8);
		return of(raw.length <= 0xFF ? 0xA1 : 0xB1, raw);
	}

	public static MessageBase createSymbol(String value) {
		byte[] raw = value.getBytes(StandardCharsets.US_ASCII);
		return of(raw.length <= 0xFF ? 0xA3 : 0xB3, raw);
	}

	public static MessageBase createList() {
		return of(0x45, new byte[0]);
	}

	public static MessageBase createMap() {
		return of(0xC1, new byte[0]);
	}

	// ---- type tests ----

	public boolean isNull() {
		return typeCode == 0x40;
	}

	public boolean isBoolean() {
		return typeCode == 0x41 || typeCode == 0x42 || typeCode == 0x56;
	}

	public boolean isUByte() {
		return typeCode == 0x50;
	}

	public boolean isUShort() {
		return typeCode == 0x60;
	}

	public boolean isUInt() {
		return typeCode == 0x70 || typeCode == 0x52 || typeCode == 0x43;
	}

	public boolean isULong() {
		return typeCode == 0x80 || typeCode == 0x53 || typeCode == 0x44;
	}

	public boolean isByte() {
		return typeCode == 0x51;
	}

	public boolean isShort() {
		return typeCode == 0x61;
	}

	public boolean isInt() {
		return typeCode == 0x71 || typeCode == 0x54;
	}

	public boolean isLong() {
		return typeCode == 0x81 || typeCode == 0x55;
	}

	public boolean isTimestamp() {
		return typeCode == 0x83;
	}

	// ---- values ----

	private long unsigned() {
		long v = 0;
		for (byte b : rawValue)
			v = (v << 8) | (b & 0xFF);
		return v;
	}

	private long signed() {
		if (rawValue.length == 0)
			return 0;
		long v = rawValue[0];
		for (int i = 1; i < rawValue.length; i++)
			v = (v << 8) | (rawValue[i] & 0xFF);
		return v;
	}

	public boolean getBoolean() {
		if (typeCode == 0x56)
			return rawValue.length > 0 && rawValue[0] != 0;
		return typeCode == 0x41;
	}

	public int getUByte() {
		return (int) unsigned();
	}

	public int getUShort() {
		return (int) unsigned();
	}

	public long getUInt() {
		return unsigned();
	}

	public long getULong() {
		return unsigned();
	}

	public byte getByte() {
		return (byte) signed();
	}

	public short getShort() {
		return (short) signed();
	}

	public int getInt() {
		return (int) signed();
	}

	public long getLong() {
		return signed();
	}

	public float getFloat() {
		return Float.intBitsToFloat((int) unsigned());
	}

	public double getDouble() {
		return Double.longBitsToDouble(unsigned());
	}

	public byte[] getDecimal() {
		return rawValue.clone();
	}

	public String getChar() {
		return new String(Character.toChars((int) unsigned()));
	}

	public long getTimestamp() {
		return signed();
	}

	public String getUuid() {
		if (rawValue.length != 16)
			return "";
		long high = 0, low = 0;
		for (int i = 0; i < 8; i++) {
			high = (high << 8) | (rawValue[i] & 0xFF);
			low = (low << 8) | (rawValue[i + 8] & 0xFF);
		}
		return new UUID(high, low).toString();
	}

	public byte[] getBinary() {
		return rawValue.clone();
	}

	public String getString() {
		return new String(rawValue, StandardCharsets.UTF_8);
	}

	public String getSymbol() {
		return new String(rawValue, StandardCharsets.US_ASCII);
	}

	/**
	 * The value as text whatever its type: numbers in decimal, binary as hex, lists and maps as
	 * their JSON.
	 */
	public String getStringValue() {
		if (typeCode == 0xA0 || typeCode == 0xB0)
			return HexFormat.of().formatHex(rawValue);
		if ((typeCode & 0xE0) == 0xA0)
			return new String(rawValue, StandardCharsets.UTF_8);
		if (isNull())
			return "";
		if (isCompound())
			return toJson(true);
		return plainJson(this);
	}

	public String toDisplayString(boolean simplified) {
		return isCompound() ? toJson(simplified) : getStringValue();
	}

	// ---- the names that the performative and section classes use ----

	public void setFlags(int typeCode) { setTypeCode(typeCode); }
	public void setTagClass(int typeCode) { setTypeCode(typeCode); }
	public void setFormat(int typeCode) { setTypeCode(typeCode); }
	public void setOptionMask(int typeCode) { setTypeCode(typeCode); }
	public void setClass(int typeCode) { setTypeCode(typeCode); }
	public void setTag(int typeCode) { setTypeCode(typeCode); }
	public void setTagFlags(int typeCode) { setTypeCode(typeCode); }
	public void writeByte(int typeCode) { setTypeCode(typeCode); }

	public void setIdentifier(AmqpValue descriptor) { setDescriptor(descriptor); }
	public void setHeader(AmqpValue descriptor) { setDescriptor(descriptor); }
	public void setType(AmqpValue descriptor) { setDescriptor(descriptor); }
	public void setTag(AmqpValue descriptor) { setDescriptor(descriptor); }
	public void setValue(AmqpValue descriptor) { setDescriptor(descriptor); }
	public void writeDescriptor(AmqpValue descriptor) { setDescriptor(descriptor); }

	public MessageBase createTag(long code) { return createULong(code); }
	public MessageBase encodeTag(long code) { return createULong(code); }
	public MessageBase createIdentifier(long code) { return createULong(code); }
	public MessageBase tagOf(long code) { return createULong(code); }
	public MessageBase typeFor(long code) { return createULong(code); }
	public MessageBase lookupType(long code) { return createULong(code); }
	public MessageBase encodeValue(long code) { return createULong(code); }
	public MessageBase encodeLongValue(long code) { return createULong(code); }
	public MessageBase encodeDescriptor(long code) { return createULong(code); }
	public MessageBase encodeULong(long value) { return createULong(value); }
	public MessageBase newUnsignedLongElement(long value) { return createULong(value); }

	public MessageBase getField(int index) { return getChild(index); }
	public MessageBase getElement(int index) { return getChild(index); }
	public MessageBase fieldAt(int index) { return getChild(index); }
	public MessageBase valueAt(int index) { return getChild(index); }
	public MessageBase readAt(int index) { return getChild(index); }
	public MessageBase getItem(int index) { return getChild(index); }
	public MessageBase getElementValue(int index) { return getChild(index); }
	public MessageBase readArray(int index) { return getChild(index); }

	public void setField(AmqpValue item, int index) { setChild(item, index); }
	public void setElement(AmqpValue item, int index) { setChild(item, index); }
	public void writeItem(AmqpValue item, int index) { setChild(item, index); }
	public boolean hasField(int index) { return isFieldSet(index); }
	public boolean getFlag(int index) { return isFieldSet(index); }

	public MessageBase encodeBoolean(boolean value) { return createBoolean(value); }
	public MessageBase newBooleanElement(boolean value) { return createBoolean(value); }
	public MessageBase encodeString(String value) { return createString(value); }
	public MessageBase newStringElement(String value) { return createString(value); }
	public MessageBase newString(String value) { return createString(value); }
	public MessageBase textValue(String value) { return createString(value); }
	public MessageBase nameValue(String value) { return createSymbol(value); }
	public MessageBase createName(String value) { return createSymbol(value); }
	public MessageBase createDateString(String value) { return createSymbol(value); }
	public MessageBase encodeUInt(long value) { return createUInt(value); }
	public MessageBase encodeLong(long value) { return createUInt(value); }
	public MessageBase newLongElement(long value) { return createUInt(value); }
	public MessageBase encodeInteger(long value) { return createUInt(value); }
	public MessageBase createInteger(long value) { return createUInt(value); }
	public MessageBase newIntElement(int value) { return createUByte(value); }
	public MessageBase encodeInt(int value) { return createUShort(value); }
	public MessageBase encodeBytes(byte[] value) { return createBinary(value); }
	public MessageBase createOctets(byte[] value) { return createBinary(value); }
	public MessageBase createUnsigned(long millis) { return createTimestamp(millis); }
	public MessageBase newNull() { return createNull(); }

	private static boolean absent(AmqpValue item) {
		return item == null || item.isNull();
	}

	/**
	 * The numeric value of any integral item: unsigned types as unsigned, the others signed.
	 */
	private static long numeric(AmqpValue item) {
		if (item.isBoolean())
			return item.getBoolean() ? 1 : 0;
		return item.isUByte() || item.isUShort() || item.isUInt() || item.isULong() ? item.unsigned() : item.signed();
	}

	private static String text(AmqpValue item) {
		return (item.typeCode & 0xE0) == 0xA0 && item.typeCode != 0xA0 && item.typeCode != 0xB0
				? new String(item.rawValue, StandardCharsets.UTF_8) : item.getStringValue();
	}

	public long toLong(AmqpValue item, long defaultValue) { return absent(item) ? defaultValue : numeric(item); }
	public long readLong(AmqpValue item, long defaultValue) { return absent(item) ? defaultValue : numeric(item); }
	public long getLong(AmqpValue item, long defaultValue) { return absent(item) ? defaultValue : numeric(item); }
	public long readUnsignedLong(AmqpValue item, long defaultValue) { return absent(item) ? defaultValue : numeric(item); }
	public long getUnsigned(AmqpValue item, long defaultValue) { return absent(item) ? defaultValue : numeric(item); }
	public long getInteger(AmqpValue item, long defaultValue) { return absent(item) ? defaultValue : numeric(item); }
	public int readInt(AmqpValue item, int defaultValue) { return absent(item) ? defaultValue : (int) numeric(item); }
	public int getInt(AmqpValue item, int defaultValue) { return absent(item) ? defaultValue : (int) numeric(item); }
	public int readInt(AmqpValue item) { return readInt(item, 0); }
	public int decode(AmqpValue item) { return readInt(item, -1); }
	public boolean toBoolean(AmqpValue item, boolean defaultValue) { return absent(item) ? defaultValue : numeric(item) != 0; }
	public boolean readBoolean(AmqpValue item, boolean defaultValue) { return absent(item) ? defaultValue : numeric(item) != 0; }
	public String readString(AmqpValue item, String defaultValue) { return absent(item) ? defaultValue : text(item); }
	public String getString(AmqpValue item, String defaultValue) { return absent(item) ? defaultValue : text(item); }
	public String nameString(AmqpValue item, String defaultValue) { return absent(item) ? defaultValue : text(item); }
	public String textString(AmqpValue item, String defaultValue) { return absent(item) ? defaultValue : text(item); }
	public String getDateString(AmqpValue item, String defaultValue) { return absent(item) ? defaultValue : text(item); }
	public byte[] getOctets(AmqpValue item) { return absent(item) ? new byte[0] : item.rawValue.clone(); }

	/**
	 * The text of each item of an array or list; empty when the item is absent.
	 */
	public String[] readArray(AmqpValue item) {
		if (absent(item))
			return new String[0];
		if (!item.isCompound())
			return new String[] { text(item) };
		String[] result = new String[item.children.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = text(item.children.get(i));
		return result;
	}

	/**
	 * A map's keys and values as text; items with a null value are left out.
	 */
	public java.util.Hashtable getHashtable(AmqpValue item) {
		java.util.Hashtable<String, String> result = new java.util.Hashtable<>();
		if (absent(item))
			return result;
		for (int i = 0; i + 1 < item.children.size(); i += 2)
			if (!item.children.get(i + 1).isNull())
				result.put(text(item.children.get(i)), text(item.children.get(i + 1)));
		return result;
	}

	public java.util.Hashtable toHashtable(AmqpValue item) { return getHashtable(item); }

	public void copyFrom(AmqpValue source) {
		if (source != null)
			assign(source);
	}

	public boolean asBoolean() { return !absent(this) && numeric(this) != 0; }

	public String asText(boolean asJson) { return asJson ? toJson(false) : getStringValue(); }

	/**
	 * Back to a null value without descriptor or items.
	 */
	public void reset() {
		typeCode = 0x40;
		rawValue = new byte[0];
		descriptor = null;
		children = new Vector<>();
	}

	// ---- wire form ----

	private int fixedWidth() {
		switch (typeCode >>> 4) {
			case 0x4: return 0;
			case 0x5: return 1;
			case 0x6: return 2;
			case 0x7: return 4;
			case 0x8: return 8;
			case 0x9: return 16;
		}
		return -1;
	}

	private byte[] encodeContent(boolean withConstructor) {
		PacketBuffer3 buffer = new PacketBuffer3();
		if (isArray()) {
			int elementCode = children.isEmpty() ? 0x40 : children.get(0).typeCode;
			if (!children.isEmpty() && children.get(0).descriptor != null) {
				buffer.writeByte(0x00);
				buffer.writeBytes(children.get(0).descriptor.encode());
			}
			buffer.writeByte(elementCode);
			for (AmqpValue item : children)
				buffer.writeBytes(item.encodeValue(false));
		} else {
			for (AmqpValue item : children)
				buffer.writeBytes(withConstructor ? item.encode() : item.encodeValue(false));
		}
		return buffer.toArray();
	}

	public byte[] encodeContent() {
		return encodeContent(true);
	}

	private byte[] encodeValue(boolean withConstructor) {
		PacketBuffer3 buffer = new PacketBuffer3();
		int code = typeCode;
		if (isCompound()) {
			byte[] content = encodeContent(true);
			if (code == 0x45 && !children.isEmpty())
				code = 0xC0;
			boolean wide = (code & 0xF0) == 0xD0 || code == 0xF0 || content.length + 1 > 0xFF || children.size() > 0xFF;
			if (code != 0x45) {
				if (wide)
					code = isArray() ? 0xF0 : (code | 0x10);
				if (withConstructor)
					buffer.writeByte(code);
				if (wide) {
					buffer.writeInt(content.length + 4);
					buffer.writeInt(children.size());
				} else {
					buffer.writeByte(content.length + 1);
					buffer.writeByte(children.size());
				}
				buffer.writeBytes(content);
			} else if (withConstructor) {
				buffer.writeByte(code);
			}
			return buffer.toArray();
		}
		int width = fixedWidth();
		if (width < 0 && (code & 0xF0) == 0xA0 && rawValue.length > 0xFF)
			code |= 0x10;
		if (withConstructor)
			buffer.writeByte(code);
		if (width >= 0) {
			byte[] raw = new byte[width];
			System.arraycopy(rawValue, 0, raw, Math.max(0, width - rawValue.length), Math.min(width, rawValue.length));
			buffer.writeBytes(raw);
		} else {
			if ((code & 0xF0) == 0xA0)
				buffer.writeByte(rawValue.length);
			else
				buffer.writeInt(rawValue.length);
			buffer.writeBytes(rawValue);
		}
		return buffer.toArray();
	}

	public byte[] encode() {
		PacketBuffer3 buffer = new PacketBuffer3();
		if (descriptor != null) {
			buffer.writeByte(0x00);
			buffer.writeBytes(descriptor.encode());
		}
		buffer.writeBytes(encodeValue(true));
		return buffer.toArray();
	}

	public byte[] toBytes() {
		return encode();
	}

	public void decode(PacketBuffer3 buffer) {
		int code = buffer.readByte() & 0xFF;
		if (code == 0x00) {
			descriptor = new MessageBase();
			descriptor.decode(buffer);
			code = buffer.readByte() & 0xFF;
		} else {
			descriptor = null;
		}
		decodeValue(buffer, code);
	}

	public void decode(byte[] data) {
		PacketBuffer3 buffer = new PacketBuffer3(data);
		buffer.rewind();
		decode(buffer);
	}

	private void decodeValue(PacketBuffer3 buffer, int code) {
		typeCode = code;
		children = new Vector<>();
		rawValue = new byte[0];
		int width = fixedWidth();
		if (code == 0x45) {
			return;
		} else if (width >= 0) {
			rawValue = buffer.readBytes(width);
		} else if ((code & 0xF0) == 0xA0 || (code & 0xF0) == 0xB0) {
			int length = (code & 0xF0) == 0xA0 ? buffer.readByte() & 0xFF : buffer.readInt();
			rawValue = buffer.readBytes(length);
		} else if (isCompound()) {
			boolean wide = (code & 0xF0) == 0xD0 || code == 0xF0;
			if (wide)
				buffer.readInt();
			else
				buffer.readByte();
			int count = wide ? buffer.readInt() : buffer.readByte() & 0xFF;
			if (isArray()) {
				int elementCode = buffer.readByte() & 0xFF;
				AmqpValue elementDescriptor = null;
				if (elementCode == 0x00) {
					elementDescriptor = new MessageBase();
					elementDescriptor.decode(buffer);
					elementCode = buffer.readByte() & 0xFF;
				}
				for (int i = 0; i < count; i++) {
					AmqpValue item = new MessageBase();
					item.decodeValue(buffer, elementCode);
					item.descriptor = elementDescriptor;
					children.add(item);
				}
			} else {
				for (int i = 0; i < count; i++) {
					AmqpValue item = new MessageBase();
					item.decode(buffer);
					children.add(item);
				}
			}
		} else {
			throw new ProtocolException(202, "Unknown AMQP format code 0x" + Integer.toHexString(code) + ".");
		}
	}

	// ---- JSON form ----

	private String typeName() {
		if (isNull()) return "null";
		if (isBoolean()) return "boolean";
		if (isUByte()) return "ubyte";
		if (isUShort()) return "ushort";
		if (isUInt()) return "uint";
		if (isULong()) return "ulong";
		if (isByte()) return "byte";
		if (isShort()) return "short";
		if (isInt()) return "int";
		if (isLong()) return "long";
		if (isTimestamp()) return "timestamp";
		switch (typeCode) {
			case 0x72: return "float";
			case 0x82: return "double";
			case 0x74: return "decimal32";
			case 0x84: return "decimal64";
			case 0x94: return "decimal128";
			case 0x73: return "char";
			case 0x98: return "uuid";
			case 0xA0: case 0xB0: return "binary";
			case 0xA1: case 0xB1: return "string";
			case 0xA3: case 0xB3: return "symbol";
		}
		if (isList()) return "list";
		if (isMap()) return "map";
		if (isArray()) return "array";
		return "null";
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder();
		StringUtils3.appendEscaped(text, true, out);
		return out.toString();
	}

	private static String plainJson(AmqpValue item) {
		String type = item.typeName();
		switch (type) {
			case "null": return "null";
			case "boolean": return item.getBoolean() ? "true" : "false";
			case "ubyte": case "ushort": case "uint": case "ulong":
				return Long.toUnsignedString(item.unsigned());
			case "byte": case "short": case "int": case "long": case "timestamp":
				return Long.toString(item.signed());
			case "float": return Float.toString(item.getFloat());
			case "double": return Double.toString(item.getDouble());
			case "decimal32": case "decimal64": case "decimal128": case "binary":
				return quote(HexFormat.of().formatHex(item.rawValue));
			case "char": return quote(item.getChar());
			case "uuid": return quote(item.getUuid());
			case "string": return quote(item.getString());
			case "symbol": return quote(item.getSymbol());
		}
		return null;
	}

	private String valueJson(boolean simplified) {
		if (!isCompound())
			return plainJson(this);
		StringBuilder out = new StringBuilder();
		if (isMap() && simplified) {
			out.append('{');
			for (int i = 0; i + 1 < children.size(); i += 2) {
				if (i > 0)
					out.append(',');
				out.append(quote(children.get(i).getStringValue())).append(':').append(children.get(i + 1).toJson(true, false));
			}
			return out.append('}').toString();
		}
		out.append('[');
		for (int i = 0; i < children.size(); i++) {
			if (i > 0)
				out.append(',');
			out.append(children.get(i).toJson(simplified, false));
		}
		return out.append(']').toString();
	}

	private String toJson(boolean simplified, boolean top) {
		if (simplified && descriptor == null && !top)
			return valueJson(true);
		StringBuilder out = new StringBuilder("{");
		if (descriptor != null)
			out.append("\"descriptor\":").append(descriptor.toJson(simplified, true)).append(',');
		if (!simplified)
			out.append("\"type\":").append(quote(typeName())).append(',');
		out.append("\"value\":").append(valueJson(simplified));
		return out.append('}').toString();
	}

	/**
	 * The JSON form: an object with the descriptor when there is one, the type name unless
	 * simplified, and the value.
	 */
	public String toJson(boolean simplified) {
		return toJson(simplified, true);
	}

	/**
	 * Loads the value from its JSON form. An object with a "type" member is typed; any other JSON
	 * value is taken as it stands: null, a boolean, a string, an integer as a long, a fraction as a
	 * double, an array as a list and an object as a map of strings.
	 */
	public void loadJson(String json) {
		JsonReader reader = new JsonReader(json);
		Object parsed = reader.readValue();
		reader.expectEnd();
		assign(fromJson(parsed));
	}

	private static MessageBase fromJson(Object node) {
		if (node instanceof java.util.Map) {
			java.util.Map<?, ?> map = (java.util.Map<?, ?>) node;
			if (map.containsKey("type") || map.containsKey("descriptor")) {
				MessageBase result = map.containsKey("type") ? typed(String.valueOf(map.get("type")), map.get("value")) : fromJson(map.get("value"));
				if (map.containsKey("descriptor"))
					result.setDescriptor(fromJson(map.get("descriptor")));
				return result;
			}
			MessageBase result = createMap();
			for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
				result.addChild(createString(String.valueOf(entry.getKey())));
				result.addChild(fromJson(entry.getValue()));
			}
			return result;
		}
		if (node instanceof java.util.List) {
			MessageBase result = createList();
			for (Object item : (java.util.List<?>) node)
				result.addChild(fromJson(item));
			return result;
		}
		if (node == null)
			return createNull();
		if (node instanceof Boolean)
			return createBoolean((Boolean) node);
		if (node instanceof String)
			return createString((String) node);
		String number = node.toString();
		if (number.contains(".") || number.contains("e") || number.contains("E"))
			return createDouble(Double.parseDouble(number));
		return createLong(Long.parseLong(number));
	}

	private static MessageBase typed(String type, Object value) {
		String text = value == null ? "" : value.toString();
		switch (type) {
			case "null": return createNull();
			case "boolean": return createBoolean(Boolean.parseBoolean(text));
			case "ubyte": return createUByte(Integer.parseInt(text));
			case "ushort": return createUShort(Integer.parseInt(text));
			case "uint": return createUInt(Long.parseLong(text));
			case "ulong": return createULong(Long.parseUnsignedLong(text));
			case "byte": return createByte(Byte.parseByte(text));
			case "short": return createShort(Short.parseShort(text));
			case "int": return createInt(Integer.parseInt(text));
			case "long": return createLong(Long.parseLong(text));
			case "float": return createFloat(Float.parseFloat(text));
			case "double": return createDouble(Double.parseDouble(text));
			case "decimal32": case "decimal64": case "decimal128": return createDecimal(HexFormat.of().parseHex(text));
			case "char": return createChar(text.codePointAt(0));
			case "timestamp": return createTimestamp(Long.parseLong(text));
			case "uuid": return createUuid(text);
			case "binary": return createBinary(HexFormat.of().parseHex(text));
			case "string": return createString(text);
			case "symbol": return createSymbol(text);
			case "list":
			case "map":
			case "array": {
				MessageBase result = type.equals("map") ? createMap() : createList();
				if (type.equals("array"))
					result.setTypeCode(0xE0);
				if (value instanceof java.util.List) {
					for (Object item : (java.util.List<?>) value)
						result.addChild(fromJson(item));
				} else if (value instanceof java.util.Map) {
					for (java.util.Map.Entry<?, ?> entry : ((java.util.Map<?, ?>) value).entrySet()) {
						result.addChild(createString(String.valueOf(entry.getKey())));
						result.addChild(fromJson(entry.getValue()));
					}
				}
				return result;
			}
		}
		throw new ProtocolException(202, "Unknown AMQP type \"" + type + "\" in JSON.");
	}

	/**
	 * Reads JSON text into maps (kept in order), lists, strings, booleans, null and numbers (as
	 * their text in a StringBuilder).
	 */
	private static class JsonReader {
		private final String text;
		private int position;

		JsonReader(String text) {
			this.text = text == null ? "" : text;
		}

		private void skipSpace() {
			while (position < text.length() && Character.isWhitespace(text.charAt(position)))
				position++;
		}

		private ProtocolException invalid() {
			return new ProtocolException(202, "Invalid JSON.");
		}

		void expectEnd() {
			skipSpace();
			if (position != text.length())
				throw invalid();
		}

		Object readValue() {
			skipSpace();
			if (position >= text.length())
				throw invalid();
			char c = text.charAt(position);
			if (c == '{') {
				position++;
				java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
				skipSpace();
				if (position < text.length() && text.charAt(position) == '}') {
					position++;
					return map;
				}
				while (true) {
					skipSpace();
					Object key = readValue();
					if (!(key instanceof String))
						throw invalid();
					skipSpace();
					if (position >= text.length() || text.charAt(position++) != ':')
						throw invalid();
					map.put((String) key, readValue());
					skipSpace();
					if (position >= text.length())
						throw invalid();
					c = text.charAt(position++);
					if (c == '}')
						return map;
					if (c != ',')
						throw invalid();
				}
			}
			if (c == '[') {
				position++;
				java.util.List<Object> list = new java.util.ArrayList<>();
				skipSpace();
				if (position < text.length() && text.charAt(position) == ']') {
					position++;
					return list;
				}
				while (true) {
					list.add(readValue());
					skipSpace();
					if (position >= text.length())
						throw invalid();
					c = text.charAt(position++);
					if (c == ']')
						return list;
					if (c != ',')
						throw invalid();
				}
			}
			if (c == '"')
				return readString();
			if (text.startsWith("true", position)) {
				position += 4;
				return Boolean.TRUE;
			}
			if (text.startsWith("false", position)) {
				position += 5;
				return Boolean.FALSE;
			}
			if (text.startsWith("null", position)) {
				position += 4;
				return null;
			}
			int start = position;
			while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0)
				position++;
			if (start == position)
				throw invalid();
			return new StringBuilder(text.substring(start, position));
		}

		private String readString() {
			StringBuilder out = new StringBuilder();
			position++;
			while (position < text.length()) {
				char c = text.charAt(position++);
				if (c == '"')
					return out.toString();
				if (c != '\\') {
					out.append(c);
					continue;
				}
				if (position >= text.length())
					break;
				c = text.charAt(position++);
				switch (c) {
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u':
						if (position + 4 > text.length())
							throw invalid();
						out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
						position += 4;
						break;
					default: out.append(c);
				}
			}
			throw invalid();
		}
	}
}
