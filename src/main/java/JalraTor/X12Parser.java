package JalraTor;

/**
 * The X12 dialect: the ISA header has its fixed width, so its last two characters are the
 * component separator and the segment terminator.
 */
class X12Parser extends AbstractX12Dialect {

	private static final int ISA_LENGTH = 106;

	public X12Parser() {
		this(true);
	}

	public X12Parser(boolean repetitionSeparator) {
		super(repetitionSeparator);
	}

	@Override
	public int getDialectId() {
		return 0;
	}

	@Override
	public void checkSegment(Segment seg) {
		if (isInterchangeHeader(seg.getSegmentName())) {
			// Every ISA element has a fixed width.
			for (int i = 0; i < 16 && i < seg.getElementCount(); i++) {
				SdeElement element = (SdeElement) seg.getElement(i).getDefinition();
				String value = seg.getElement(i).getValue();
				if (element != null && value.length() != element.getMaxLength()) {
					throw new ProtocolException(1099, "Value for field " + element.getName() + " has length ("
							+ value.length() + ") but must have length " + element.getMaxLength() + ".");
				}
			}
		}
		super.checkSegment(seg);
	}

	/**
	 * Reads the ISA header: the element separator follows the tag, ISA16 is the component
	 * separator and the character after it ends the segment.
	 */
	@Override
	public Segment parseHeader(IntPair2 pair, String data) throws ProtocolException {
		if (!data.startsWith("ISA")) {
			throw new ProtocolException(1003, "Did not find ISA segment");
		}
		if (data.length() < ISA_LENGTH) {
			throw new ProtocolException(1004, "ISA segment too short: " + data.length() + " characters instead of " + ISA_LENGTH + ".");
		}
		return readHeader(pair, data.substring(0, ISA_LENGTH), data.charAt(3), data.charAt(ISA_LENGTH - 2), data.charAt(ISA_LENGTH - 1));
	}
}
