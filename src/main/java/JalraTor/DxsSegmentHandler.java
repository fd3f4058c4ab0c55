/*
 * Implements the EDI dialect whose interchanges open with DXS and close with DXE, with ST and SE
 * around each transaction. The constructor fills the keyword table and the DXS and DXE field
 * definitions. parseHeader reads the delimiters from the raw header text and parses it with the
 * shared SegmentBuilder. It also sets the dialect name from the version element, and
 * supportsRepetitions later reads that name. checkSegment and checkControlNumber validate incoming
 * segments, while the write methods shape outgoing headers and trailers.
 */
package JalraTor;

/**
 * <p>Handles the dialect with a DXS segment at the beginning of each document
 *
 */
class DxsSegmentHandler extends AbstractEdiDialect {
	
	/**
	 * Reused for every header parse. parseHeader resets it before each use and resetState clears
	 * it.
	 */
	private SegmentBuilder parser = new SegmentBuilder();
	/**
	 * Built once by initDefinitions and returned by getSegmentDefinition for both parsing and
	 * writing.
	 */
	private Segment2 dxsDefinition = new Segment2();
	private Segment2 dxeDefinition = new Segment2();

	/**
	 * <p>Create a new instance</p>
	 */
	public DxsSegmentHandler() {
		super();
		// The definitions must exist before parseHeader or writeInterchangeHeader request them
		// through getSegmentDefinition.
		initSegmentNames();
		initDefinitions();
	}
	
	@Override
	public int getDialectId() {
		return 7;
	}
	
	@Override
	public void initOptions(DelimiterSettings opts) {
		// These are the defaults for writing. parseHeader replaces the field separator and
		// terminator with the ones found in the incoming header.
		opts.setFieldSeparator('*');
		opts.setSegmentTerminator('~');
		opts.setRepetitionSeparator('>');
		opts.setComponentSeparator('^');
		opts.setReleaseChar('\0');
	}
	
	@Override
	public void resetState() {
		super.resetState();
		parser.clear();
	}

	@Override
	public String getInterchangeControlNumber(Segment seg) {
		// Values are zero-based, so index 3 is DXS04, the Transmission Control Number.
		return seg.getValue(3);
	}

	@Override
	public String getGroupControlNumber(Segment seg) {
		// DXS has no functional group level, so there is no group control number to return.
		return "";
	}

	@Override
	public String getTransactionControlNumber(Segment seg) {
		return seg.getValue(1);
	}

	@Override
	public String getTransactionType(Segment seg) {
		return seg.getValue(0);
	}
	
	@Override
	public void checkSegment(Segment seg) {
		if ("DXS".equals(seg.getSegmentName())) {
			// DXS06 is read below at index 5, so fewer than six elements would make that access
			// fail.
			if (seg.getElementCount() < 6) {
				throw new ProtocolException(1102, "Invalid segment: Missing elements in DXS or DXS too short.");
			}
			
			for (int i = 0; i < seg.getElementCount(); i++) {
				ElementField fld = seg.getElement(i);
				SdeElement element = (SdeElement) fld.getDefinition();
				if (element != null) {
					String value = fld.getValue();
					
					// Only the maximum length is checked here. Elements with no definition are not
					// checked at all.
					if (value.length() > element.getMaxLength()) {
						String msg = "Value for field " + element.getName() + " has length ("
								+ value.length() + ") outside of range [" + element.getMinLength() + ","
								+ element.getMaxLength() + "].";
						throw new ProtocolException(1099, msg);
					}
				}
			}
			if (!seg.getElement(1).getValue().equals("DX")) {
				throw new ProtocolException(1106, "DXS02 should be 'DX'.");
			}
			String testIndic = seg.getElement(5).getValue();
			// The comparison is case-sensitive, so a lower-case 'p' is rejected.
			if (!testIndic.equals("P") && !testIndic.equals("T")) {
				throw new ProtocolException(1107, "DXS06 should be 'P' or 'T'.");
			}
		}
	}
	
	@Override
	public boolean supportsRepetitions() {
		String version = getName();
		if (StringUtils3.isEmpty(version)) {
			return false;
		}
		// Repetitions need a version name of at least 402; with no name set they are off.
		return EdiUtils.getVersionNumber(version) >= 402;
	}
	
	@Override
	public Segment parseHeader(IntPair2 pair, String data) throws ProtocolException {
		if (!data.startsWith("DXS")) {
			throw new ProtocolException(1003, "Did not find DXS segment");
		}
		// The character right after "DXS" becomes the field separator and the last character of
		// the text becomes the terminator. For example, "DXS*...~" gives '*' and '~'.
		char fs = data.charAt(3);
		DelimiterSettings opts = new DelimiterSettings();
		char term = data.charAt(data.length()-1);
		opts.copyFrom(getOptions());
		opts.setFieldSeparator(fs);
		opts.setSegmentTerminator(term);
		// The repetition and component separators are cleared, so the header is split on fields
		// only.
		opts.setRepetitionSeparator('\0');
		opts.setComponentSeparator('\0');
		
		Segment2 segDef = getSegmentDefinition("DXS");
		parser.reset();
		parser.setDelimiters(opts);
		parser.setSchema(segDef);
		parser.parse(pair, data);
		parser.finish();
		Segment seg = parser.getSegment();
		
		// Only a version ending in "UCS" renames the dialect. For example, "4010UCS" loses "UCS"
		// to give "4010", then its trailing "0" to give "401". supportsRepetitions later compares
		// that name against 402.
		if (seg.getElementCount() >= 2) {
			String version = seg.getElement(2).getValue();
			if (version.endsWith("UCS")) {
				version = version.substring(0, version.length()-3);
				if (version.endsWith("0"))
					version = version.substring(0, version.length()-1);
				setName(version);
			}
		}
		
		// The delimiters found in the header become the dialect's options for the rest of the
		// interchange.
		applyOptions(opts);
		
		return seg;
	}

	@Override
	public Segment2 getSegmentDefinition(String key) {
		if ("DXS".equals(key)) {
			return dxsDefinition;
		}
		else if ("DXE".equals(key)) {
			return dxeDefinition;
		}
		// Any other key, ST and SE included, has no definition here and returns null.
		return null;
	}
	
	@Override
	public String getQuoteChar() {
		return "";
	}
	
	@Override
	public void writeInterchangeHeader(Segment segment) {
		// Only the schema is attached here; the caller fills in the element values.
		segment.setSchema(getSegmentDefinition("DXS"));
	}

	@Override
	public void writeGroupHeader(Segment segment) {
	}
	
	@Override
	public void writeInterchangeTrailer(Segment header, Segment trailer, int count) {
		super.writeInterchangeTrailer(header, trailer, count);
		String countText = trailer.getValue(0);
		String controlNumber = trailer.getValue(1);
		// The base writes the count, then the control number; DXE takes them the other way round.
		trailer.setValue(0, controlNumber);
		trailer.setValue(1, countText);
	}

	@Override
	public void writeTransactionHeader(DataModel model, String name, Segment value) {
		if (model != null) {
			// A model's first child supplies the segment name; ST is used only when there is no
			// model.
			value.setSegmentName(model.getChild(0).getName());
		}
		else {
			value.setSegmentName("ST");
		}
		// The transaction type goes into the first element, the same one getTransactionType reads
		// back.
		value.setValue(0, name);
	}

	@Override
	public void checkControlNumber(Segment segment) {
		String segmentName = segment.getSegmentName();
		if (isInterchangeHeader(segmentName)) {
			// These indices match the getters: index 3 holds the interchange control number and
			// index 1 holds the transaction control number.
			if (!segment.hasValue(3)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Control Number");
			}
		}
		else if (isTransactionHeader(segmentName)) {
			if (!segment.hasValue(1)) {
				throw EdiUtils.missingElement(segment.getPosition(), "Control Number");
			}
		}
		
	}
	
	private void defineSegment(String id, Segment2 seg) {
		seg.setName(id);
		seg.setTag(id);
		
		if (StringUtils3.sameText(id, "DXS")) {
			// The arguments are name, type code, minimum length, maximum length, optional flag and
			// description. checkSegment enforces the maximum length.
			addElementDefinition(seg, "DXS01", 3, 1, 10, false, "Communications ID");
			addElementDefinition(seg, "DXS02", 1, 2, 2, false, "Functional Identifier Code");
			addElementDefinition(seg, "DXS03", 3, 1, 12, false, "Version/Release/Industry Identifier Code");
			addElementDefinition(seg, "DXS04", 0, 1, 5, false, "Transmission Control Number");
			addElementDefinition(seg, "DXS05", 3, 1, 10, true, "Communications ID");
			addElementDefinition(seg, "DXS06", 1, 1, 1, true, "Test Indicator");
		}
		else if (StringUtils3.sameText(id, "DXE")) {
			addElementDefinition(seg, "DXE01", 4, 1, 5, false, "Transmission Control Number");
			addElementDefinition(seg, "DXE02", 4, 1, 6, false, "Number of Transaction Sets Included");
		}
	}
	
	private void addElementDefinition(Segment2 seg, String name, int type, int minLen, int maxLen, boolean optional, String description) {
		seg.addNotedField(name, type, minLen, maxLen, optional, description);
	}
	
	private void initSegmentNames() {
		// The empty strings leave those positions with no segment name in this dialect.
		keywords = new String[] {"DXS", "", "ST", "SE", "", "DXE"};
	}
	
	private void initDefinitions() {
		dxsDefinition.reset();
		dxeDefinition.reset();
		
		defineSegment("DXS", dxsDefinition);
		defineSegment("DXE", dxeDefinition);
	}

}
