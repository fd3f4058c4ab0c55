package JalraTor;

/**
 * The TRADACOMS dialect: fixed delimiters, an STX/END transmission with optional BAT/EOB batches
 * and MHD/MTR messages. A segment's tag ends with '=' before its first element. As SegmentBuilder
 * reads them, the delimiters' repetition separator splits the components of a composite.
 */
class TradacomsParser extends AbstractEdiDialect {

	private SegmentBuilder parser = new SegmentBuilder();
	private Segment2 stxDefinition = new Segment2();
	private Segment2 batDefinition = new Segment2();
	private Segment2 mhdDefinition = new Segment2();
	private Segment2 mtrDefinition = new Segment2();
	private Segment2 eobDefinition = new Segment2();
	private Segment2 endDefinition = new Segment2();

	public TradacomsParser() {
		super();
		keywords = new String[] {"STX", "BAT", "MHD", "MTR", "EOB", "END"};
		initDefinitions();
	}

	@Override
	public int getDialectId() {
		return 3;
	}

	@Override
	public void initOptions(DelimiterSettings opts) {
		opts.setFieldSeparator('+');
		opts.setSegmentTerminator('\'');
		opts.setRepetitionSeparator(':');
		opts.setComponentSeparator('\0');
		opts.setReleaseChar('?');
	}

	@Override
	public void resetState() {
		super.resetState();
		parser.clear();
	}

	/** The sender's transmission reference, STX05. */
	@Override
	public String getInterchangeControlNumber(Segment seg) {
		return seg.getValue(4);
	}

	/** The batch reference, BAT01. */
	@Override
	public String getGroupControlNumber(Segment seg) {
		return seg.getValue(0);
	}

	/** The message reference, MHD01. */
	@Override
	public String getTransactionControlNumber(Segment seg) {
		return seg.getValue(0);
	}

	/** The message type, the first component of MHD02. */
	@Override
	public String getTransactionType(Segment seg) {
		return component(seg, 1, 0);
	}

	private static String component(Segment seg, int index, int componentIndex) {
		if (index >= seg.getElementCount())
			return "";
		ElementField field = seg.getElement(index);
		if (field.getChildCount() > 0)
			return componentIndex < field.getChildCount() ? field.getElementValue(componentIndex) : "";
		return componentIndex == 0 ? field.getValue() : "";
	}

	/**
	 * The trailers carry counts only: MTR the segments, EOB and END the messages.
	 */
	@Override
	public boolean trailersCarryControlNumber() {
		return false;
	}

	@Override
	public boolean supportsRepetitions() {
		return false;
	}

	@Override
	public void checkSegment(Segment seg) {
		String tag = seg.getSegmentName();
		if (isInterchangeHeader(tag)) {
			if (seg.getElementCount() < 5) {
				throw new ProtocolException(1102, "Invalid segment: Missing elements in STX.");
			}
			String syntax = component(seg, 0, 0);
			if (!syntax.equals("ANA") && !syntax.equals("ANAA")) {
				throw new ProtocolException(1109, "Invalid syntax rules identifier '" + syntax + "' in STX.");
			}
		}
		else if (isTransactionHeader(tag)) {
			if (seg.getElementCount() < 2) {
				throw new ProtocolException(1102, "Invalid segment: Missing elements in MHD.");
			}
			setName(component(seg, 1, 1));
		}
	}

	/**
	 * Reads the STX header; its delimiters are fixed, so only the segment itself is taken.
	 */
	@Override
	public Segment parseHeader(IntPair2 pair, String data) throws ProtocolException {
		if (!data.startsWith("STX=")) {
			throw new ProtocolException(1003, "Did not find STX segment");
		}
		DelimiterSettings opts = new DelimiterSettings();
		initOptions(opts);
		parser.reset();
		parser.setDelimiters(opts);
		parser.setSchema(stxDefinition);
		parser.parse(pair, "STX" + opts.getFieldSeparator() + data.substring(4));
		parser.finish();
		setName("");
		applyOptions(opts);
		return parser.getSegment();
	}

	@Override
	public Segment2 getSegmentDefinition(String key) {
		if ("STX".equals(key))
			return stxDefinition;
		if ("BAT".equals(key))
			return batDefinition;
		if ("MHD".equals(key))
			return mhdDefinition;
		if ("MTR".equals(key))
			return mtrDefinition;
		if ("EOB".equals(key))
			return eobDefinition;
		if ("END".equals(key))
			return endDefinition;
		return null;
	}

	@Override
	public String getQuoteChar() {
		return "";
	}

	@Override
	public void writeInterchangeHeader(Segment segment) {
		segment.setSchema(stxDefinition);
	}

	@Override
	public void writeGroupHeader(Segment segment) {
		segment.setSchema(batDefinition);
	}

	@Override
	public void writeTransactionHeader(DataModel model, String name, Segment value) {
		value.setSchema(mhdDefinition);
		value.setComponentValue(1, 0, name);
		if (model != null && model.getVersion().length() > 0)
			value.setComponentValue(1, 1, model.getVersion());
	}

	/**
	 * The transmission and each message must carry their references.
	 */
	@Override
	public void checkControlNumber(Segment segment) {
		String segmentName = segment.getSegmentName();
		if (isInterchangeHeader(segmentName)) {
			if (!segment.hasValue(4)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Sender's Transmission Reference");
			}
		}
		else if (isTransactionHeader(segmentName)) {
			if (!segment.hasValue(0)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Message Reference");
			}
		}
	}

	private void initDefinitions() {
		Segment2[] definitions = {stxDefinition, batDefinition, mhdDefinition, mtrDefinition, eobDefinition, endDefinition};
		for (int i = 0; i < definitions.length; i++) {
			definitions[i].reset();
			definitions[i].setName(keywords[i]);
			definitions[i].setTag(keywords[i]);
		}
		SequenceParticle c;
		c = addComposite(stxDefinition, "STDS", false, "Syntax Rules Identifier");
		c.addElement(3, 1, 4, false, "Identifier");
		c.addElement(4, 1, 1, false, "Version");
		c = addComposite(stxDefinition, "FROM", false, "Identification of Transmission Sender");
		c.addElement(3, 1, 14, true, "Code");
		c.addElement(3, 1, 35, true, "Name");
		c = addComposite(stxDefinition, "UNTO", false, "Identification of Transmission Recipient");
		c.addElement(3, 1, 14, true, "Code");
		c.addElement(3, 1, 35, true, "Name");
		c = addComposite(stxDefinition, "TRDT", false, "Date and Time of Transmission");
		c.addElement(4, 6, 6, false, "Date");
		c.addElement(4, 6, 6, true, "Time");
		stxDefinition.addNotedField("SNRF", 3, 1, 14, false, "Sender's Transmission Reference");
		stxDefinition.addNotedField("RCRF", 3, 1, 14, true, "Recipient's Transmission Reference");
		stxDefinition.addNotedField("APRF", 3, 1, 14, true, "Application Reference");
		stxDefinition.addNotedField("PRCD", 3, 1, 1, true, "Transmission Priority Code");

		batDefinition.addNotedField("BTRF", 4, 1, 14, false, "Batch Reference");

		mhdDefinition.addNotedField("MSRF", 4, 1, 12, false, "Message Reference");
		c = addComposite(mhdDefinition, "TYPE", false, "Type of Message");
		c.addElement(3, 6, 6, false, "Type");
		c.addElement(4, 1, 1, false, "Version");

		mtrDefinition.addNotedField("NOSG", 4, 1, 10, false, "Number of Segments in Message");
		eobDefinition.addNotedField("NOLI", 4, 1, 5, false, "Number of Messages in Batch");
		endDefinition.addNotedField("NMST", 4, 1, 5, false, "Number of Messages in Transmission");
	}

	private static SequenceParticle addComposite(Segment2 segment, String name, boolean optional, String notes) {
		segment.addNotedGroup(name, optional, notes);
		return segment.getGroupField(segment.getFieldCount() - 1);
	}
}
