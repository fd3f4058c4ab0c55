/*
 * Supplies the HL7 dialect to the EDI engine. The constructor builds fixed schemas for the FHS,
 * BHS and MSH headers and the TXE, BTS and FTS trailers, and later calls read or attach those same
 * shared schema objects. On input, parseHeader reads the delimiters from the characters right
 * after the three-letter header name, parses the header through one reused SegmentBuilder and
 * remembers the first header name seen, which decides whether grouping is supported. The getters
 * then pull control numbers, message type and version from fixed element positions of a parsed
 * header. On output, the write methods attach the matching schema to header and trailer segments,
 * and resetState clears the builder and remembered root name between inputs.
 */
package JalraTor;

class Hl7Parser extends AbstractEdiDialect
{

	/**
	 * One builder serves every header parse; parseHeader clears it and gives it new delimiters and
	 * a schema each time, and resetSettings detaches its handler.
	 */
	private SegmentBuilder parser = new SegmentBuilder();

	/**
	 * The six schema objects are filled once by the constructor and then handed out by
	 * getSegmentDefinition and attached by the write methods, so every caller shares the same
	 * instances.
	 */
	private Segment2 fhsSegment = new Segment2();

	private Segment2 bhsSegment = new Segment2();

	private Segment2 mshSegment = new Segment2();

	private Segment2 txeSegment = new Segment2();

	private Segment2 btsSegment = new Segment2();

	private Segment2 ftsSegment = new Segment2();

	/**
	 * Name of the first header parsed since the last resetState, e.g. "FHS" for a file that opens
	 * with FHS; an empty string means no header has been seen yet.
	 */
	private String rootName = "";

	public Hl7Parser()
	{
		initSegmentNames();
		initSegments();
	}

	public void resetSettings()
	{
		super.resetSettings();
		this.parser.setHandler((ParseHandler) null);
	}

	public int getDialectId()
	{
		return 5;
	}

	public void initOptions(DelimiterSettings delimiters)
	{
		// These are defaults for before any header is read; parseHeader takes the real characters
		// from the header itself.
		delimiters.setSegmentTerminator('\r');
		delimiters.setFieldSeparator('|');
		// Segments part a composite's components with the repetition separator and its repeats
		// with the component separator, so HL7's '^' and '~' are stored that way round.
		delimiters.setRepetitionSeparator('^');
		delimiters.setComponentSeparator('~');
		delimiters.setReleaseChar('\\');
		delimiters.setSubcomponentSeparator('&');
	}

	public void resetState()
	{
		super.resetState();
		this.parser.reset();
		this.rootName = "";
	}

	public String getInterchangeControlNumber(Segment segment)
	{
		// Index 10 is the eleventh field, FHS.11 File Control ID or BHS.11 Batch Control ID,
		// because element 0 holds the .1 field; a segment with 10 or fewer elements gives an empty
		// string instead of failing.
		int i = segment.getElementCount();
		if (i > 10)
			return segment.getValue(10);

		return "";
	}

	public String getGroupControlNumber(Segment segment)
	{
		int i = segment.getElementCount();
		if (i > 10)
			return segment.getValue(10);

		return "";
	}

	public String getTransactionControlNumber(Segment segment)
	{
		// Element 9 is MSH.10 Message Control ID.
		return segment.getValue(9);
	}

	public String getValueText(Segment segment)
	{
		return "";
	}

	public String getTransactionType(Segment segment)
	{
		// Element 8 is MSH.9 Message Type; its first two components are joined with an underscore,
		// so ADT^A01^ADT_A01 gives "ADT_A01", a lone ADT gives "ADT", and a field with no
		// components gives an empty string.
		ElementField element = segment.getElement(8);

		String value = "";

		if (element.getChildCount() > 0)
		{
			value = element.getElementValue(0);

			if (element.getChildCount() > 1)
				value = value + "_" + element.getElementValue(1);
		}
		return value;
	}

	public void checkSegment(Segment segment)
	{
		// Only MSH is checked; it needs at least 12 elements so that index 11, MSH.12 Version ID,
		// exists, and the version's first component, or the whole value when it has no components,
		// is passed to setName.
		if ("MSH".equals(segment.getSegmentName()))
		{
			if (segment.getElementCount() < 12)
				throw new ProtocolException(1102, "Invalid segment: Missing elements in MSH or MSH too short.");
			ElementField element = segment.getElement(11);

			if (element.getChildCount() > 0)
				setName(element.getElementValue(0));
			else
				setName(element.getCurrentValue());
		}
	}

	public boolean supportsRepetitions()
	{
		return true;
	}

	public boolean supportsGroupBy()
	{
		// Grouping is offered only when the input began with an FHS file header, as recorded by
		// the first parseHeader call.
		return "FHS".equals(this.rootName);
	}

	public boolean supportsDistinct()
	{
		return false;
	}

	public boolean isUnsignedValue(Segment segment)
	{
		// Any segment holding at least one element counts; a segment with no elements does not.
		return segment.getElementCount() > 0;
	}

	public boolean trailersCarryControlNumber()
	{
		return false;
	}

	protected void applyOptions(DelimiterSettings delimiters)
	{
		super.applyOptions(delimiters);
	}

	public Segment parseHeader(IntPair2 offsets, String text)
			throws ProtocolException
	{
		// Only the three header names are accepted, and this check runs before the length check,
		// so a short non-header text reports the missing MSH.
		if ((!text.startsWith("FHS")) && (!text.startsWith("BHS")) && (!text.startsWith("MSH")))
			throw new ProtocolException(1003, "Did not find MSH segment.");

		// At least ten characters ensure the name, the field separator at index 3 and the four
		// encoding characters at indexes 4 to 7 can be read; MSH|^~\&| alone is nine and is
		// rejected.
		if (text.length() < 10)
			throw new ProtocolException(1102, "Invalid segment: Missing elements in MSH or MSH too short.");

		// A fresh settings object starts from the current options and only its delimiters are
		// overwritten from the header text.
		DelimiterSettings delimiters = new DelimiterSettings();
		delimiters.copyFrom(getOptions());
		delimiters.setSegmentTerminator('\r');
		// In a header such as MSH|^~\&|..., characters 3 to 7 are |, ^, ~, \ and &, stored in the
		// same swapped repetition and component order that initOptions uses.
		delimiters.setFieldSeparator(text.charAt(3));
		delimiters.setRepetitionSeparator(text.charAt(4));
		delimiters.setComponentSeparator(text.charAt(5));
		delimiters.setReleaseChar(text.charAt(6));
		delimiters.setSubcomponentSeparator(text.charAt(7));

		String segmentName = text.substring(0, 3);

		// Only the first header since resetState sets rootName, so an MSH met inside an FHS file
		// leaves it as FHS.
		if (this.rootName.length() <= 0)
			this.rootName = segmentName;

		// The builder is shared, so it is cleared and given this header's delimiters and schema
		// before any text is parsed.
		this.parser.clear();

		this.parser.setDelimiters(delimiters);

		this.parser.setSchema(getSegmentDefinition(segmentName));

		// The separator and encoding characters are left empty here and filled in after parsing
		String prefix1 = segmentName + delimiters.getFieldSeparator();
		String prefix2 = prefix1 + delimiters.getFieldSeparator();
		// Tracing MSH|^~\&|APP|FAC: substring(8) is |APP|FAC, so the builder sees MSH|||APP|FAC,
		// elements 0 and 1 come out empty, and APP lands in element 2 as MSH.3.
		String segmentText = prefix2 + text.substring(8);

		this.parser.parse(offsets, segmentText);

		this.parser.finish();

		// The detected delimiters reach applyOptions only after the header has been parsed with
		// them.
		applyOptions(delimiters);

		Segment field = this.parser.getSegment();

		// Elements 0 and 1 then get the separator and the four encoding characters in the order
		// they appeared, e.g. "|" and "^~\&".
		field.getElement(0).setCurrentValue("" + delimiters.getFieldSeparator());
		field.getElement(1).setCurrentValue("" + delimiters.getRepetitionSeparator() + delimiters.getComponentSeparator() + delimiters.getReleaseChar() + delimiters.getSubcomponentSeparator());

		return field;
	}

	/**
	 * Any name other than the six listed gives null, which parseHeader never meets because it only
	 * passes FHS, BHS or MSH.
	 */
	public Segment2 getSegmentDefinition(String text)
	{
		if ("FHS".equals(text))
			return this.fhsSegment;
		if ("BHS".equals(text))
			return this.bhsSegment;
		if ("MSH".equals(text))
			return this.mshSegment;
		if ("TXE".equals(text))
			return this.txeSegment;
		if ("BTS".equals(text))
			return this.btsSegment;
		if ("FTS".equals(text))
			return this.ftsSegment;
		return null;
	}

	public String getQuoteChar()
	{
		return "";
	}

	public void writeInterchangeHeader(Segment segment)
	{
		segment.setSchema(this.fhsSegment);
	}

	public void writeGroupHeader(Segment segment)
	{
		segment.setSchema(this.bhsSegment);
	}

	public void writeTransactionHeader(DataModel model, String name, Segment segment)
	{
		segment.setSchema(this.mshSegment);
		// Besides attaching the schema, the data model is bound to the shared MSH schema object, a
		// step none of the other write methods take.
		this.mshSegment.bindModel(model);
	}

	public void writeTransactionTrailer(DataModel model, Segment header, Segment trailer, int count)
	{
		trailer.setSchema(this.txeSegment);
	}

	public void writeGroupTrailer(Segment header, Segment trailer, int count)
	{
		trailer.bindSchema(this.btsSegment);
	}

	public void writeInterchangeTrailer(Segment header, Segment trailer, int count)
	{
		trailer.bindSchema(this.ftsSegment);
	}

	public void checkControlNumber(Segment field)
	{
	}

	private void addField(Segment2 segInfo, String name, int elemType, int minLength, int maxLength, boolean isOptional, String label)
	{
		// The field just added is the last one, so getFieldCount() - 1 finds it for its notes;
		// notes are attached only while logging is enabled, with 0 here where addComponent passes
		// 1.
		segInfo.addNotedField(name, elemType, minLength, maxLength, isOptional, label);

		if (!isLoggingEnabled())
			return;

		ElementNotes.attach(0, (SdeElement)segInfo.getField(segInfo.getFieldCount() - 1), label);
	}

	private void addComponent(SequenceParticle element, int elemType, int minLength, int maxLength, boolean isOptional, String label)
	{
		// As in addField, the new component is the last particle, so particleCount() - 1 picks it
		// for the notes.
		element.addElement(elemType, minLength, maxLength, isOptional, label);

		if (!isLoggingEnabled())
			return;

		ElementNotes.attach(1, (SdeElement)element.particleAt(element.particleCount() - 1), label);
	}

	private void addCompositeField(Segment2 segInfo, String name, boolean isOptional, String label, String type)
	{
		// The group is added first and then fetched back as the last field so components can be
		// appended to it; a type code matching none of the branches leaves the group with no
		// components but still sets its alias.
		segInfo.addNotedGroup(type, isOptional, label);

		SequenceParticle element = segInfo.getGroupField(segInfo.getFieldCount() - 1);

		if (StringUtils3.sameText(type, "HD"))
		{
			// Namespace ID is the only required HD component; Universal ID and its type are
			// optional.
			addComponent(element, 3, 1, 20, false, "Namespace ID");

			addComponent(element, 3, 1, 199, true, "Universal ID");

			addComponent(element, 3, 1, 6, true, "Universal ID Type");

		}
		else if (StringUtils3.sameText(type, "TS"))
		{
			addComponent(element, 6, 1, 24, false, "Time");

			addComponent(element, 1, 1, 1, true, "Degree Of Precision");

		}
		else if (StringUtils3.sameText(type, "MSG"))
		{
			addComponent(element, 1, 1, 3, false, "Message Code");

			// Trigger Event is not optional yet accepts a minimum length of 0.
			addComponent(element, 1, 0, 3, false, "Trigger Event");

			addComponent(element, 1, 1, 7, true, "Message Structure");

		}
		else if (StringUtils3.sameText(type, "PT"))
		{
			addComponent(element, 1, 1, 3, false, "Processing Id");

			addComponent(element, 1, 1, 3, true, "Processing Mode");

		}
		else if (StringUtils3.sameText(type, "VID"))
		{
			addComponent(element, 1, 1, 8, false, "Version ID");

		}
		else if (StringUtils3.sameText(type, "CWE"))
		{
			addComponent(element, 1, 1, 20, false, "Identifier");

			addComponent(element, 1, 1, 199, true, "Text");

			addComponent(element, 1, 1, 20, true, "Name Of Coding System");

			addComponent(element, 1, 1, 20, true, "Alternate Identifier");

			addComponent(element, 1, 1, 199, true, "Alternate Text");

			addComponent(element, 1, 1, 20, true, "Name Of Alternate Coding System\n");

		}
		else if (StringUtils3.sameText(type, "EI"))
		{
			addComponent(element, 1, 1, 199, true, "Entity Identifier");

			addComponent(element, 1, 1, 20, true, "Namespace ID");

			addComponent(element, 1, 1, 199, true, "Universal ID");

			addComponent(element, 1, 1, 6, true, "Universal ID Type");

		}
		else if (StringUtils3.sameText(type, "XON"))
		{
			addComponent(element, 1, 1, 50, true, "Organization Name");

		}
		// The alias is set once all components are in place, giving the group its name such as
		// "MSH.9".
		element.setAlias(name);
	}

	private void initSegmentNames()
	{
		// The six envelope segment names, kept in the inherited keywords field.
		this.keywords = new String[] { "FHS", "BHS", "MSH", "TXE", "BTS", "FTS" };
	}

	private void initSegments()
	{
		// Each schema is reset before defineSegment adds its fields.
		this.fhsSegment.reset();
		this.bhsSegment.reset();
		this.mshSegment.reset();
		this.txeSegment.reset();
		this.btsSegment.reset();
		this.ftsSegment.reset();

		defineSegment("FHS", this.fhsSegment);
		defineSegment("BHS", this.bhsSegment);
		defineSegment("MSH", this.mshSegment);
		defineSegment("TXE", this.txeSegment);
		defineSegment("BTS", this.btsSegment);
		defineSegment("FTS", this.ftsSegment);
	}

	private void defineSegment(String segmentName, Segment2 segmentInfo)
	{
		// Name and tag both take the segment name; the branches below add fields in order, so a
		// field's place in its branch is its element index, e.g. MSH.10 sits at index 9 as
		// getTransactionControlNumber reads it.
		segmentInfo.setName(segmentName);
		segmentInfo.setTag(segmentName);

		if (StringUtils3.sameText(segmentName, "FHS"))
		{
			// FHS.1 and FHS.2 are the slots parseHeader fills after parsing; the separator field
			// holds exactly 1 character and the encoding characters exactly 4.
			addField(segmentInfo, "FHS.1", 3, 1, 1, false, "File Field Separator");

			addField(segmentInfo, "FHS.2", 1, 4, 4, false, "File Encoding Characters");

			addCompositeField(segmentInfo, "FHS.3", true, "File Sending Application", "HD");

			addCompositeField(segmentInfo, "FHS.4", true, "File Sending Facility", "HD");

			addCompositeField(segmentInfo, "FHS.5", true, "File Receiving Application", "HD");

			addCompositeField(segmentInfo, "FHS.6", true, "File Receiving Facility", "HD");

			addField(segmentInfo, "FHS.7", 6, 1, 24, true, "File Creation Date/Time");

			addField(segmentInfo, "FHS.8", 1, 0, 40, true, "File Security");

			addField(segmentInfo, "FHS.9", 1, 0, 20, true, "File Name/ID");

			addField(segmentInfo, "FHS.10", 1, 0, 80, true, "File Header Comment");

			addField(segmentInfo, "FHS.11", 1, 0, 20, true, "File Control ID");

			addField(segmentInfo, "FHS.12", 1, 0, 20, true, "Reference File Control ID");

			addCompositeField(segmentInfo, "FHS.13", true, "File Sending Network Address", "HD");

			addCompositeField(segmentInfo, "FHS.14", true, "File Receiving Network Address", "HD");

		}
		else if (StringUtils3.sameText(segmentName, "BHS"))
		{
			// BHS repeats the FHS layout field for field, which is why the group and interchange
			// control numbers share index 10.
			addField(segmentInfo, "BHS.1", 3, 1, 1, false, "Batch Field Separator");

			addField(segmentInfo, "BHS.2", 1, 4, 4, false, "Batch Encoding Characters");

			addCompositeField(segmentInfo, "BHS.3", true, "Batch Sending Application", "HD");

			addCompositeField(segmentInfo, "BHS.4", true, "Batch Sending Facility", "HD");

			addCompositeField(segmentInfo, "BHS.5", true, "Batch Receiving Application", "HD");

			addCompositeField(segmentInfo, "BHS.6", true, "Batch Receiving Facility", "HD");

			addField(segmentInfo, "BHS.7", 6, 1, 24, true, "Batch Creation Date/Time");

			addField(segmentInfo, "BHS.8", 1, 0, 40, true, "Batch Security");

			addField(segmentInfo, "BHS.9", 1, 0, 20, true, "Batch Name/ID");

			addField(segmentInfo, "BHS.10", 1, 0, 80, true, "Batch Header Comment");

			addField(segmentInfo, "BHS.11", 1, 0, 20, true, "Batch Control ID");

			addField(segmentInfo, "BHS.12", 1, 0, 20, true, "Reference Batch Control ID");

			addCompositeField(segmentInfo, "BHS.13", true, "Batch Sending Network Address", "HD");

			addCompositeField(segmentInfo, "BHS.14", true, "Batch Receiving Network Address", "HD");

		}
		else if (StringUtils3.sameText(segmentName, "MSH"))
		{
			// MSH.1 and MSH.2 follow the same one-character and four-character limits as FHS.1 and
			// FHS.2.
			addField(segmentInfo, "MSH.1", 3, 1, 1, false, "Field Separator");

			addField(segmentInfo, "MSH.2", 1, 4, 4, false, "Encoding Characters");

			addCompositeField(segmentInfo, "MSH.3", true, "Sending Application", "HD");

			addCompositeField(segmentInfo, "MSH.4", true, "Sending Facility", "HD");

			addCompositeField(segmentInfo, "MSH.5", true, "Receiving Application", "HD");

			addCompositeField(segmentInfo, "MSH.6", true, "Receiving Facility", "HD");

			addCompositeField(segmentInfo, "MSH.7", true, "Date/Time Of Message", "TS");

			addField(segmentInfo, "MSH.8", 3, 0, 40, true, "Security");

			// MSH.9, MSH.10, MSH.11 and MSH.12 are the only required fields after MSH.2;
			// getTransactionType, getTransactionControlNumber and checkSegment read three of them.
			addCompositeField(segmentInfo, "MSH.9", false, "Message Type", "MSG");

			addField(segmentInfo, "MSH.10", 3, 0, 20, false, "Message Control ID");

			addCompositeField(segmentInfo, "MSH.11", false, "Processing ID", "PT");

			addCompositeField(segmentInfo, "MSH.12", false, "Version ID", "VID");

			addField(segmentInfo, "MSH.13", 4, 0, 15, true, "Sequence Number");

			addField(segmentInfo, "MSH.14", 1, 0, 180, true, "Continuation Pointer");

			addField(segmentInfo, "MSH.15", 1, 0, 2, true, "Accept Acknowledgment Type");

			addField(segmentInfo, "MSH.16", 1, 0, 2, true, "Application Acknowledgment Type");

			addField(segmentInfo, "MSH.17", 1, 0, 2, true, "Country Code");

			addField(segmentInfo, "MSH.18", 1, 0, 6, true, "Character Set");

			addCompositeField(segmentInfo, "MSH.19", true, "Principal Language Of Message", "CWE");

			addField(segmentInfo, "MSH.20", 1, 3, 13, true, "Alternate Character Set Handling Scheme");

			addCompositeField(segmentInfo, "MSH.21", true, "Message Profile Identifier", "EI");

			addCompositeField(segmentInfo, "MSH.22", true, "Sending Responsible Organization", "XON");

			addCompositeField(segmentInfo, "MSH.23", true, "Receiving Responsible Organization", "XON");

			addCompositeField(segmentInfo, "MSH.24", true, "Sending Network Address", "HD");

			addCompositeField(segmentInfo, "MSH.25", true, "Receiving Network Address", "HD");

			addCompositeField(segmentInfo, "MSH.26", true, "Security Classification Tag", "CWE");

			addCompositeField(segmentInfo, "MSH.27", true, "Security Handling Instructions", "CWE");

			addField(segmentInfo, "MSH.28", 3, 1, 1, true, "Special Access Restriction Instructions");

		}
		else if (StringUtils3.sameText(segmentName, "TXE"))
		{
			// TXE fields get empty names, unlike the numbered names given in every other segment.
			addField(segmentInfo, "", 4, 1, 10, false, "Number of Included Segments");

			addField(segmentInfo, "", 4, 1, 5, false, "Number of Included Functional Groups");

		}
		else if (StringUtils3.sameText(segmentName, "BTS"))
		{
			// All three BTS fields are required, each with a minimum length of 1.
			addField(segmentInfo, "BTS.1", 4, 1, 10, false, "Batch Message Count");

			addField(segmentInfo, "BTS.2", 1, 1, 80, false, "Batch Comment");

			addField(segmentInfo, "BTS.3", 4, 1, 100, false, "Batch Totals");

		}
		else if (StringUtils3.sameText(segmentName, "FTS"))
		{
			// Both FTS fields are required, matching the minimum length of 1 used for BTS.
			addField(segmentInfo, "FTS.1", 4, 1, 10, false, "File Batch Count");

			addField(segmentInfo, "FTS.2", 1, 1, 80, false, "File Trailer Comment");

		}
	}
}
