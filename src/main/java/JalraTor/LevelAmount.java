/*
 * Packet body holding two values, level and amount, written and read in that order; the getters
 * call ensureDecoded first so the values are read before use.
 */
package JalraTor;

class LevelAmount extends AbstractPacket {
	private int level;

	private int amount;

	public LevelAmount() {
		super();
		configure(5, false);
		level = 0;
		amount = 0;
	}

	public int getLevel() {
		ensureDecoded();
		return level;
	}

	public int getAmount() {
		ensureDecoded();
		return amount;
	}

	@Override
	protected void writeBody(TextBuffer output) throws ProtocolException {
		// The write order must match the read order in readBody: level, then amount.
		writeBits(output, level, 1);
		writeBits(output, amount, 1);
	}

	@Override
	protected void readBody() throws ProtocolException {
		level = readBits(1);
		amount = readBits(1);
	}

	@Override
	public String toString() {
		// The base toString is called for its effect on the shared text buffer, to which the two
		// fields are then appended.
		super.toString();
		text.append("\r\n\t\t\tLevel: ");
		text.append(getLevel());

		text.append("\r\n\t\t\tAmount: ");
		text.append(getAmount());
		return text.getText();
	}
}
