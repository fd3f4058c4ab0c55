package JalraTor;

/**
** Packet structure holding an error code and a reason text.
*/
class ErrorInfo2 extends AbstractPacket {

	private int code;
	private TextBuffer reason = new TextBuffer();

	// -------------------------------------------------------------------------
	// CONSTRUCTOR
	// -------------------------------------------------------------------------

	public ErrorInfo2() {
		setStructureType(29, false);
		code = 0;
	}

	// -------------------------------------------------------------------------
	// PROPERTY ACCESS
	// -------------------------------------------------------------------------

	public int getCode() {
		ensureDecoded();
		return (code);
	}

	public void setCode(int code) {
		// Marks the structure changed only when the value differs, so setting the same value does
		// not trigger re-encoding.
		if (this.code != code) {
			this.code = code;
			markChanged();
		}
	}

	public String getReason() {
		ensureDecoded();
		return (reason.getText());
	}

	public void setReason(String reason) {
		if (this.reason.textEquals(reason)) {
			return;
		}
		this.reason.setText(reason);
		markChanged();

	}

	// -------------------------------------------------------------------------
	// METHODS (INTERNAL)
	// -------------------------------------------------------------------------

	/**
	 * Write all fields from the structure into the data.
	 * 
	 * @throws ProtocolException
	 */
	@Override
	protected void writeBody(TextBuffer data) throws ProtocolException {
		// The code is written as one byte, so only values 0 to 255 round-trip intact.
		writeInteger(data, code, 1);
		writeText(data, reason.getText());
	}

	/**
	 * Set all fields from the structure with the data.
	 * 
	 * @throws ProtocolException
	 */
	@Override
	protected void readBody() throws ProtocolException {
		code = readInteger(1);
		reason.clear();
		// -1 reads the reason to the end of the data.
		readText(reason, -1);
	}

	// -------------------------------------------------------------------------
	// M E T H O D S
	// -------------------------------------------------------------------------

	@Override
	public String toString() {
		// The base toString fills the description buffer; this call's return value is ignored and
		// the fields are appended to that buffer.
		super.toString();

		description.append("\r\n\t\t\tCode: ");
		description.append(getCode());

		description.append("\r\n\t\t\tReason: ");
		description.append(getReason());

		return (description.getText());
	}
}
