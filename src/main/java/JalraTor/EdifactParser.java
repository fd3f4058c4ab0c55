package JalraTor;

/**
 * The EDIFACT dialect: an optional UNA service string advice gives the delimiters, the UNB
 * interchange header is checked against its syntax identifier, and UNG/UNE groups and UNH/UNT
 * messages follow. As SegmentBuilder reads them, the delimiters' repetition separator splits the
 * components of a composite and their component separator splits repetitions.
 */
class EdifactParser extends AbstractEdiDialect {

	private SegmentBuilder parser = new SegmentBuilder();
	private Segment2 unbDefinition = new Segment2();
	private Segment2 ungDefinition = new Segment2();
	private Segment2 unhDefinition = new Segment2();
	private Segment2 untDefinition = new Segment2();
	private Segment2 uneDefinition = new Segment2();
	private Segment2 unzDefinition = new Segment2();

	public EdifactParser() {
		super();
		keywords = new String[] {"UNB", "UNG", "UNH", "UNT", "UNE", "UNZ"};
		initDefinitions();
	}

	@Override
	public int getDialectId() {
		return 1;
	}

	@Override
	public void initOptions(DelimiterSettings opts) {
		opts.setFieldSeparator('+');
		opts.setSegmentTerminator('\'');
		opts.setRepetitionSeparator(':');
		opts.setComponentSeparator('*');
		opts.setReleaseChar('?');
		opts.setDecimalMark('.');
	}

	@Override
	public void resetState() {
		super.resetState();
		parser.clear();
	}

	/** The interchange control reference, UNB05. */
	@Override
	public String getInterchangeControlNumber(Segment seg) {
		return seg.getValue(4);
	}

	/** The group reference number, UNG05. */
	@Override
	public String getGroupControlNumber(Segment seg) {
		return seg.getValue(4);
	}

	/** The message reference number, UNH01. */
	@Override
	public String getTransactionControlNumber(Segment seg) {
		return seg.getValue(0);
	}

	/** The message type, the first component of UNH02. */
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

	@Override
	public void checkSegment(Segment seg) {
		String tag = seg.getSegmentName();
		if (isInterchangeHeader(tag)) {
			if (seg.getElementCount() < 5) {
				throw new ProtocolException(1102, "Invalid segment: Missing elements in UNB.");
			}
			if (isQualifierCheckEnabled()) {
				String syntax = component(seg, 0, 0);
				if (syntax.length() != 4 || !syntax.startsWith("UNO") || !Character.isUpperCase(syntax.charAt(3))) {
					throw new ProtocolException(1109, "Invalid syntax identifier '" + syntax + "' in UNB.");
				}
				String version = component(seg, 0, 1);
				if (!(version.length() == 1 && version.charAt(0) >= '1' && version.charAt(0) <= '4')) {
					throw new ProtocolException(1109, "Invalid syntax version number '" + version + "' in UNB.");
				}
				if (seg.getValue(4).length() == 0 || seg.getValue(4).length() > 14) {
					throw new ProtocolException(1099, "The interchange control reference in UNB must have 1 to 14 characters.");
				}
			}
		}
		else if (isTransactionHeader(tag)) {
			if (seg.getElementCount() < 2) {
				throw new ProtocolException(1102, "Invalid segment: Missing elements in UNH.");
			}
			// Messages are looked up by their directory, such as D96A for version D, release 96A.
			setName(component(seg, 1, 1) + component(seg, 1, 2));
		}
	}

	/**
	 * Repetitions are read only while a repetition separator is in force, from syntax version 4.
	 */
	@Override
	public boolean supportsRepetitions() {
		return getOptions().getComponentSeparator() != '\0';
	}

	/**
	 * Reads an optional UNA and the UNB header that follows it. Without UNA the defaults stand,
	 * except that syntax versions before 4 have no repetition separator.
	 */
	@Override
	public Segment parseHeader(IntPair2 pair, String data) throws ProtocolException {
		DelimiterSettings opts = new DelimiterSettings();
		opts.copyFrom(getOptions());
		initOptions(opts);
		boolean advised = data.startsWith("UNA");
		String header = data;
		if (advised) {
			if (data.length() < 9) {
				throw new ProtocolException(1004, "UNA segment too short.");
			}
			opts.setRepetitionSeparator(data.charAt(3));
			opts.setFieldSeparator(data.charAt(4));
			opts.setDecimalMark(data.charAt(5));
			opts.setReleaseChar(data.charAt(6) == ' ' ? '\0' : data.charAt(6));
			opts.setComponentSeparator(data.charAt(7) == ' ' ? '\0' : data.charAt(7));
			opts.setSegmentTerminator(data.charAt(8));
			int start = 9;
			while (start < data.length() && (data.charAt(start) == '\r' || data.charAt(start) == '\n'))
				start++;
			header = data.substring(start);
		}
		if (!header.startsWith("UNB")) {
			throw new ProtocolException(1003, "Did not find UNB segment");
		}
		char repetition = opts.getComponentSeparator();
		opts.setComponentSeparator('\0');

		parser.reset();
		parser.setDelimiters(opts);
		parser.setSchema(unbDefinition);
		parser.parse(pair, header);
		parser.finish();
		Segment seg = parser.getSegment();

		if (!advised && !"4".equals(component(seg, 0, 1)))
			repetition = '\0';
		opts.setComponentSeparator(repetition);
		setName("");
		applyOptions(opts);
		return seg;
	}

	@Override
	public Segment2 getSegmentDefinition(String key) {
		if ("UNB".equals(key))
			return unbDefinition;
		if ("UNG".equals(key))
			return ungDefinition;
		if ("UNH".equals(key))
			return unhDefinition;
		if ("UNT".equals(key))
			return untDefinition;
		if ("UNE".equals(key))
			return uneDefinition;
		if ("UNZ".equals(key))
			return unzDefinition;
		return null;
	}

	@Override
	public String getQuoteChar() {
		return "";
	}

	@Override
	public void writeInterchangeHeader(Segment segment) {
		segment.setSchema(unbDefinition);
	}

	@Override
	public void writeGroupHeader(Segment segment) {
		segment.setSchema(ungDefinition);
	}

	@Override
	public void writeTransactionHeader(DataModel model, String name, Segment value) {
		value.setSchema(unhDefinition);
		value.setComponentValue(1, 0, name);
		if (model != null) {
			String version = model.getVersion();
			// A directory such as D96A is written as version D and release 96A.
			if (version.length() > 1) {
				value.setComponentValue(1, 1, version.substring(0, 1));
				value.setComponentValue(1, 2, version.substring(1));
			}
		}
	}

	/**
	 * Each header must carry the reference that its trailer repeats.
	 */
	@Override
	public void checkControlNumber(Segment segment) {
		String segmentName = segment.getSegmentName();
		if (isInterchangeHeader(segmentName)) {
			if (!segment.hasValue(4)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Interchange Control Reference");
			}
		}
		else if (isGroupHeader(segmentName)) {
			if (!segment.hasValue(4)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Group Reference Number");
			}
		}
		else if (isTransactionHeader(segmentName)) {
			if (!segment.hasValue(0)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Message Reference Number");
			}
		}
	}

	private void initDefinitions() {
		Segment2[] definitions = {unbDefinition, ungDefinition, unhDefinition, untDefinition, uneDefinition, unzDefinition};
		for (int i = 0; i < definitions.length; i++) {
			definitions[i].reset();
			definitions[i].setName(keywords[i]);
			definitions[i].setTag(keywords[i]);
		}
		SequenceParticle c;
		c = addComposite(unbDefinition, "S001", false, "Syntax Identifier");
		c.addElement(2, 4, 4, false, "Syntax identifier");
		c.addElement(4, 1, 1, false, "Syntax version number");
		addParty(unbDefinition, "S002", "Interchange Sender");
		addParty(unbDefinition, "S003", "Interchange Recipient");
		addDateTime(unbDefinition, "Date/Time of Preparation");
		unbDefinition.addNotedField("0020", 3, 1, 14, false, "Interchange Control Reference");
		unbDefinition.addNotedField("S005", 3, 1, 14, true, "Recipient's Reference/Password");
		unbDefinition.addNotedField("0026", 3, 1, 14, true, "Application Reference");
		unbDefinition.addNotedField("0029", 2, 1, 1, true, "Processing Priority Code");
		unbDefinition.addNotedField("0031", 4, 1, 1, true, "Acknowledgement Request");
		unbDefinition.addNotedField("0032", 3, 1, 35, true, "Communications Agreement ID");
		unbDefinition.addNotedField("0035", 4, 1, 1, true, "Test Indicator");

		ungDefinition.addNotedField("0038", 3, 1, 6, false, "Functional Group Identification");
		addParty(ungDefinition, "S006", "Application Sender Identification");
		addParty(ungDefinition, "S007", "Application Recipient Identification");
		addDateTime(ungDefinition, "Date/Time of Preparation");
		ungDefinition.addNotedField("0048", 3, 1, 14, false, "Functional Group Reference Number");
		ungDefinition.addNotedField("0051", 3, 1, 2, false, "Controlling Agency");
		c = addComposite(ungDefinition, "S008", false, "Message Version");
		c.addElement(3, 1, 3, false, "Message version number");
		c.addElement(3, 1, 3, false, "Message release number");
		c.addElement(3, 1, 6, true, "Association assigned code");
		ungDefinition.addNotedField("0058", 3, 1, 14, true, "Application Password");

		unhDefinition.addNotedField("0062", 3, 1, 14, false, "Message Reference Number");
		c = addComposite(unhDefinition, "S009", false, "Message Identifier");
		c.addElement(3, 1, 6, false, "Message type");
		c.addElement(3, 1, 3, false, "Message version number");
		c.addElement(3, 1, 3, false, "Message release number");
		c.addElement(3, 1, 2, false, "Controlling agency");
		c.addElement(3, 1, 6, true, "Association assigned code");
		unhDefinition.addNotedField("0068", 3, 1, 35, true, "Common Access Reference");

		untDefinition.addNotedField("0074", 4, 1, 10, false, "Number of Segments in the Message");
		untDefinition.addNotedField("0062", 3, 1, 14, false, "Message Reference Number");

		uneDefinition.addNotedField("0060", 4, 1, 6, false, "Number of Messages");
		uneDefinition.addNotedField("0048", 3, 1, 14, false, "Functional Group Reference Number");

		unzDefinition.addNotedField("0036", 4, 1, 6, false, "Interchange Control Count");
		unzDefinition.addNotedField("0020", 3, 1, 14, false, "Interchange Control Reference");
	}

	private static SequenceParticle addComposite(Segment2 segment, String name, boolean optional, String notes) {
		segment.addNotedGroup(name, optional, notes);
		return segment.getGroupField(segment.getFieldCount() - 1);
	}

	private static void addParty(Segment2 segment, String name, String notes) {
		SequenceParticle c = addComposite(segment, name, false, notes);
		c.addElement(3, 1, 35, false, "Identification");
		c.addElement(3, 1, 4, true, "Identification code qualifier");
		c.addElement(3, 1, 14, true, "Address for reverse routing");
	}

	private static void addDateTime(Segment2 segment, String notes) {
		SequenceParticle c = addComposite(segment, "S004", false, notes);
		c.addElement(4, 6, 8, false, "Date");
		c.addElement(4, 4, 4, false, "Time");
	}
}
