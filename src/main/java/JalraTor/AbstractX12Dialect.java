package JalraTor;

/**
 * The base of the X12 dialects: an ISA interchange header that carries the document's delimiters,
 * GS/GE functional groups and ST/SE transaction sets. Its version (ISA12) and control number
 * (ISA13) are numbers written with leading zeros to 5 and 9 digits. As SegmentBuilder reads them,
 * the delimiters' component separator splits repetitions and their repetition separator splits
 * the components of a composite.
 */
abstract class AbstractX12Dialect extends AbstractEdiDialect {

	private SegmentBuilder parser = new SegmentBuilder();
	private Segment2 isaDefinition = new Segment2();
	private Segment2 gsDefinition = new Segment2();
	private Segment2 stDefinition = new Segment2();
	private Segment2 seDefinition = new Segment2();
	private Segment2 geDefinition = new Segment2();
	private Segment2 ieaDefinition = new Segment2();
	private boolean repetitionSeparator;
	protected boolean allowSpaceDelimiter = true;
	private boolean allowGs6DigitsDate;

	/**
	 * @param repetitionSeparator whether ISA11 is read as the repetition separator in versions
	 * 00402 and later
	 */
	protected AbstractX12Dialect(boolean repetitionSeparator) {
		super();
		this.repetitionSeparator = repetitionSeparator;
		keywords = new String[] {"ISA", "GS", "ST", "SE", "GE", "IEA"};
		initDefinitions();
	}

	public void setRepetitionSeparator(boolean value) {
		repetitionSeparator = value;
	}

	public void setAllowSpaceDelimiter(boolean value) {
		allowSpaceDelimiter = value;
	}

	public void setAllowGs6DigitsDate(boolean value) {
		allowGs6DigitsDate = value;
	}

	@Override
	public void initOptions(DelimiterSettings opts) {
		opts.setFieldSeparator('*');
		opts.setSegmentTerminator('~');
		opts.setRepetitionSeparator(':');
		opts.setComponentSeparator('^');
		opts.setReleaseChar('\0');
	}

	@Override
	public void resetState() {
		super.resetState();
		parser.clear();
	}

	/** The interchange control number, ISA13. */
	@Override
	public String getInterchangeControlNumber(Segment seg) {
		return seg.getValue(12);
	}

	/** The group control number, GS06. */
	@Override
	public String getGroupControlNumber(Segment seg) {
		return seg.getValue(5);
	}

	/** The transaction set control number, ST02. */
	@Override
	public String getTransactionControlNumber(Segment seg) {
		return seg.getValue(1);
	}

	/** The transaction set identifier, ST01. */
	@Override
	public String getTransactionType(Segment seg) {
		return seg.getValue(0);
	}

	@Override
	public void checkSegment(Segment seg) {
		String tag = seg.getSegmentName();
		if (isInterchangeHeader(tag)) {
			if (seg.getElementCount() < 16) {
				throw new ProtocolException(1102, "Invalid segment: Missing elements in ISA or ISA too short.");
			}
			if (isQualifierCheckEnabled()) {
				checkQualifier(seg, 0, "ISA01", new String[] {"00", "01", "02", "03", "04", "05", "06"});
				checkQualifier(seg, 2, "ISA03", new String[] {"00", "01"});
				checkIdQualifier(seg, 4, "ISA05");
				checkIdQualifier(seg, 6, "ISA07");
			}
			String usage = seg.getValue(14);
			if (!usage.equals("P") && !usage.equals("T") && !usage.equals("I")) {
				throw new ProtocolException(1107, "ISA15 should be 'P', 'T' or 'I'.");
			}
		}
		else if (isGroupHeader(tag)) {
			if (seg.getElementCount() < 8) {
				throw new ProtocolException(1102, "Invalid segment: Missing elements in GS.");
			}
			String date = seg.getValue(3);
			if (!(date.length() == 8 || (allowGs6DigitsDate && date.length() == 6)) || !isDigits(date)) {
				throw new ProtocolException(1108, "GS04 should be a date of " + (allowGs6DigitsDate ? "6 or 8" : "8") + " digits.");
			}
			setName(seg.getValue(7));
		}
		else if (isTransactionHeader(tag)) {
			// An implementation convention reference (ST03) names the guide that the set follows.
			if (seg.hasValue(2) && seg.getValue(2).length() > 0) {
				setName(seg.getValue(2));
			}
		}
	}

	private static void checkQualifier(Segment seg, int index, String name, String[] codes) {
		String value = seg.getValue(index);
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(value))
				return;
		}
		throw new ProtocolException(1109, "Invalid qualifier '" + value + "' in " + name + ".");
	}

	private static void checkIdQualifier(Segment seg, int index, String name) {
		String value = seg.getValue(index);
		if (value.equals("AM") || value.equals("NR") || value.equals("SA") || value.equals("SN") || value.equals("ZZ"))
			return;
		if (isDigits(value)) {
			int code = Integer.parseInt(value);
			if (code >= 1 && code <= 38)
				return;
		}
		throw new ProtocolException(1109, "Invalid qualifier '" + value + "' in " + name + ".");
	}

	private static boolean isDigits(String value) {
		if (value.length() == 0)
			return false;
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Repetitions are read only while a repetition separator is in force.
	 */
	@Override
	public boolean supportsRepetitions() {
		return repetitionSeparator && getOptions().getComponentSeparator() != '\0';
	}

	/**
	 * Reads the ISA segment in text with the given element separator, component separator and
	 * terminator. The version and control number are brought to their widths with leading zeros,
	 * and from version 00402 ISA11 is the repetition separator.
	 */
	protected Segment readHeader(IntPair2 pair, String text, char fs, char cs, char term) throws ProtocolException {
		if (!allowSpaceDelimiter && (fs == ' ' || cs == ' ' || term == ' ')) {
			throw new ProtocolException(1005, "Space is not allowed as a delimiter.");
		}
		if (fs == cs || fs == term || cs == term) {
			throw new ProtocolException(1005, "The ISA delimiters must differ from each other.");
		}
		DelimiterSettings opts = new DelimiterSettings();
		opts.copyFrom(getOptions());
		opts.setFieldSeparator(fs);
		opts.setSegmentTerminator(term);
		opts.setRepetitionSeparator('\0');
		opts.setComponentSeparator('\0');

		parser.reset();
		parser.setDelimiters(opts);
		parser.setSchema(isaDefinition);
		parser.parse(pair, text);
		parser.finish();
		Segment seg = parser.getSegment();

		char rs = '\0';
		if (seg.getElementCount() >= 13) {
			seg.setValue(11, leadingZeros(seg.getValue(11).trim(), 5));
			seg.setValue(12, leadingZeros(seg.getValue(12).trim(), 9));
			String version = seg.getValue(11);
			setName(version);
			String isa11 = seg.getValue(10);
			if (repetitionSeparator && EdiUtils.getVersionNumber(version) >= 402 && isa11.length() == 1
					&& !Character.isLetterOrDigit(isa11.charAt(0)) && isa11.charAt(0) != fs && isa11.charAt(0) != term) {
				rs = isa11.charAt(0);
			}
		}
		opts.setRepetitionSeparator(cs);
		opts.setComponentSeparator(rs);
		applyOptions(opts);
		return seg;
	}

	/**
	 * A number shorter than width gets zeros before it; other text is left as it is.
	 */
	protected static String leadingZeros(String value, int width) {
		if (!isDigits(value) || value.length() >= width)
			return value;
		StringBuilder sb = new StringBuilder(width);
		appendRepeated(width - value.length(), '0', sb);
		return sb.append(value).toString();
	}

	@Override
	public Segment2 getSegmentDefinition(String key) {
		if ("ISA".equals(key))
			return isaDefinition;
		if ("GS".equals(key))
			return gsDefinition;
		if ("ST".equals(key))
			return stDefinition;
		if ("SE".equals(key))
			return seDefinition;
		if ("GE".equals(key))
			return geDefinition;
		if ("IEA".equals(key))
			return ieaDefinition;
		return null;
	}

	@Override
	public String getQuoteChar() {
		return "";
	}

	@Override
	public void writeInterchangeHeader(Segment segment) {
		segment.setSchema(isaDefinition);
	}

	@Override
	public void writeGroupHeader(Segment segment) {
		segment.setSchema(gsDefinition);
	}

	@Override
	public void writeTransactionHeader(DataModel model, String name, Segment value) {
		if (model != null && model.getChildCount() > 0) {
			value.setSegmentName(model.getChild(0).getName());
		}
		else {
			value.setSchema(stDefinition);
		}
		value.setValue(0, name);
	}

	/**
	 * Each header must carry the control number that its trailer repeats.
	 */
	@Override
	public void checkControlNumber(Segment segment) {
		String segmentName = segment.getSegmentName();
		if (isInterchangeHeader(segmentName)) {
			if (!segment.hasValue(12)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Interchange Control Number");
			}
		}
		else if (isGroupHeader(segmentName)) {
			if (!segment.hasValue(5)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Group Control Number");
			}
		}
		else if (isTransactionHeader(segmentName)) {
			if (!segment.hasValue(1)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Transaction Set Control Number");
			}
		}
	}

	private void initDefinitions() {
		Segment2[] definitions = {isaDefinition, gsDefinition, stDefinition, seDefinition, geDefinition, ieaDefinition};
		for (int i = 0; i < definitions.length; i++) {
			definitions[i].reset();
			definitions[i].setName(keywords[i]);
			definitions[i].setTag(keywords[i]);
		}
		isaDefinition.addNotedField("ISA01", 1, 2, 2, false, "Authorization Information Qualifier");
		isaDefinition.addNotedField("ISA02", 3, 10, 10, false, "Authorization Information");
		isaDefinition.addNotedField("ISA03", 1, 2, 2, false, "Security Information Qualifier");
		isaDefinition.addNotedField("ISA04", 3, 10, 10, false, "Security Information");
		isaDefinition.addNotedField("ISA05", 1, 2, 2, false, "Interchange ID Qualifier");
		isaDefinition.addNotedField("ISA06", 3, 15, 15, false, "Interchange Sender ID");
		isaDefinition.addNotedField("ISA07", 1, 2, 2, false, "Interchange ID Qualifier");
		isaDefinition.addNotedField("ISA08", 3, 15, 15, false, "Interchange Receiver ID");
		isaDefinition.addNotedField("ISA09", 5, 6, 6, false, "Interchange Date");
		isaDefinition.addNotedField("ISA10", 6, 4, 4, false, "Interchange Time");
		isaDefinition.addNotedField("ISA11", 1, 1, 1, false, "Repetition Separator");
		isaDefinition.addNotedField("ISA12", 1, 5, 5, false, "Interchange Control Version Number");
		isaDefinition.addNotedField("ISA13", 4, 9, 9, false, "Interchange Control Number");
		isaDefinition.addNotedField("ISA14", 1, 1, 1, false, "Acknowledgment Requested");
		isaDefinition.addNotedField("ISA15", 1, 1, 1, false, "Usage Indicator");
		isaDefinition.addNotedField("ISA16", 3, 1, 1, false, "Component Element Separator");

		gsDefinition.addNotedField("GS01", 1, 2, 2, false, "Functional Identifier Code");
		gsDefinition.addNotedField("GS02", 3, 2, 15, false, "Application Sender's Code");
		gsDefinition.addNotedField("GS03", 3, 2, 15, false, "Application Receiver's Code");
		gsDefinition.addNotedField("GS04", 5, 6, 8, false, "Date");
		gsDefinition.addNotedField("GS05", 6, 4, 8, false, "Time");
		gsDefinition.addNotedField("GS06", 4, 1, 9, false, "Group Control Number");
		gsDefinition.addNotedField("GS07", 1, 1, 2, false, "Responsible Agency Code");
		gsDefinition.addNotedField("GS08", 3, 1, 12, false, "Version / Release / Industry Identifier Code");

		stDefinition.addNotedField("ST01", 1, 3, 3, false, "Transaction Set Identifier Code");
		stDefinition.addNotedField("ST02", 3, 4, 9, false, "Transaction Set Control Number");
		stDefinition.addNotedField("ST03", 3, 1, 35, true, "Implementation Convention Reference");

		seDefinition.addNotedField("SE01", 4, 1, 10, false, "Number of Included Segments");
		seDefinition.addNotedField("SE02", 3, 4, 9, false, "Transaction Set Control Number");

		geDefinition.addNotedField("GE01", 4, 1, 6, false, "Number of Transaction Sets Included");
		geDefinition.addNotedField("GE02", 4, 1, 9, false, "Group Control Number");

		ieaDefinition.addNotedField("IEA01", 4, 1, 5, false, "Number of Included Functional Groups");
		ieaDefinition.addNotedField("IEA02", 4, 9, 9, false, "Interchange Control Number");
	}
}
