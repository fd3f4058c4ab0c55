/*
 * Packet body carrying an int flags field plus name and value strings. Each getter calls
 * ensureParsed first, so lazily decoded fields are filled before they are read. writeBody and
 * readBody share one layout: 4-byte flags, 2-byte name length, 2-byte value length, then the name
 * bytes and the value bytes.
 */
package JalraTor;

class NameValueAttribute extends AbstractPacket {
	private int flags;
	private TextBuffer name = new TextBuffer();
	private TextBuffer value = new TextBuffer();

	public NameValueAttribute() {
		// Sets the flags to 0 up front, so an attribute that is never parsed reports 0.
		initialize(20, false);

		flags = 0;
	}

	public int getFlags() {
		ensureParsed();
		return flags;
	}

	public String getName() {
		ensureParsed();
		return name.getText();
	}

	public String getValue() {
		ensureParsed();
		return value.getText();
	}

	@Override
	protected void writeBody(TextBuffer target) throws ProtocolException {
		// Name and value are encoded into temporary buffers first, because their byte lengths must
		// be written before the bytes themselves.
		TextBuffer nameData = new TextBuffer();
		TextBuffer valueData = new TextBuffer();

		writeString(nameData, name.getText());
		writeString(valueData, value.getText());

		writeInt(target, flags, 4);
		writeInt(target, nameData.length(), 2);
		writeInt(target, valueData.length(), 2);

		target.append(nameData.getBytes(), nameData.length());
		target.append(valueData.getBytes(), valueData.length());
	}

	@Override
	protected void readBody() throws ProtocolException {
		// Fields are read in the same order and widths that writeBody writes them.
		flags = readInt(4);
		int nameSize = readInt(2);
		int valueSize = readInt(2);

		// Cleared before reading, so a repeated parse does not append to earlier text.
		name.clear();
		readString(name, nameSize);

		value.clear();
		readString(value, valueSize);
	}

	@Override
	public String toString() {
		// Called for its effect on the shared output buffer; its return value is discarded and the
		// fields are appended after it.
		super.toString();

		output.append("\r\n\t\t\tFlags: ");
		output.append(getFlags());
		output.append("\r\n\t\t\tName: ");
		output.append(getName());
		output.append("\r\n\t\t\tValue: ");
		output.append(getValue());

		return output.getText();
	}
}
