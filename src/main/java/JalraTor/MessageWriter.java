/*
 * Builds a message with fixed identifier and flags, filling field slots 0, 1 and 2. Because
 * encodeString is overridden, writeString stores a symbol while writeKey stores a string.
 */
package JalraTor;

class MessageWriter extends MessageBase {
	public MessageWriter() {
		setIdentifier(encodeLong(0x41L));
		setFlags(0xc0);
	}

	public void writeString(String data) {
		setField(encodeString(data), 0);
	}

	public void writeBlob(byte[] data) {
		setField(encodeBytes(data), 1);
	}

	public void writeKey(String data) {
		setField(encodeKey(data), 2);
	}

	// The mechanism is a symbol, the host name a string.
	@Override
	public MessageBase encodeString(String value) {
		return createSymbol(value);
	}

	public MessageBase encodeKey(String value) {
		return createString(value);
	}

}
