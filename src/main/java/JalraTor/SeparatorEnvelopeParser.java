package JalraTor;

/**
 * The X12 dialect for headers that are not padded to the ISA's fixed widths: the ISA is read by
 * its element separator, ISA16 follows the sixteenth separator and the character after it ends
 * the segment.
 */
class SeparatorEnvelopeParser extends AbstractX12Dialect {

	public SeparatorEnvelopeParser(boolean repetitionSeparator) {
		super(repetitionSeparator);
	}

	@Override
	public int getDialectId() {
		return 2;
	}

	@Override
	public Segment parseHeader(IntPair2 pair, String data) throws ProtocolException {
		if (!data.startsWith("ISA") || data.length() < 4) {
			throw new ProtocolException(1003, "Did not find ISA segment");
		}
		char fs = data.charAt(3);
		int separators = 0;
		int i = 3;
		for (; i < data.length() && separators < 16; i++) {
			if (data.charAt(i) == fs)
				separators++;
		}
		if (separators < 16 || i + 1 >= data.length()) {
			throw new ProtocolException(1004, "ISA segment too short: it must hold 16 elements and end with its terminator.");
		}
		return readHeader(pair, data.substring(0, i + 2), fs, data.charAt(i), data.charAt(i + 1));
	}
}
