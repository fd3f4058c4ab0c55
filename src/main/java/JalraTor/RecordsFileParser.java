package JalraTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Parses the records and structure definition files into element trees, record tables and segment
 * specs.
 */
class RecordsFileParser extends ElementBase {

	/**
	 * Matches names like three digits, five digits, one more digit, then ".py", capturing the two
	 * digit groups.
	 */
	static RegexUtil recordsPattern = new RegexUtil("(\\d{3,3})(\\d{5,5})\\d\\.py");
	/**
	 * Fallback name form: six word characters, four alphanumerics, two word characters, then
	 * ".py".
	 */
	static RegexUtil shortNamePattern = new RegexUtil("(\\w{6,6})([a-zA-Z0-9]{4,4})\\w\\w\\.py");

	/**
	 * Wraps any IOException in ProtocolException; the reader is closed even when parsing fails.
	 */
	public static EdiStructureDefinition parseFile( String filePath ) {
		File inputFile = new File(filePath);
		TokenReader lexer = null;
		try {
			lexer = new TokenReader(new FileInputStream(inputFile));
			return parseFileStructure(lexer, inputFile);
		} catch (IOException e) {
			throw new ProtocolException(e);
		} finally {
			if (lexer != null)
				lexer.close();
		}
	}

	/**
	 * Returns null at end of input or on a closing "]", which ends the caller's list. Form is
	 * [name, usage, maxlen | (min, max) | [children], type].
	 */
	protected static GrammarNode parseElement( TokenReader lexer ) {
		if (lexer.isEof())
			return null;

		String nextToken = lexer.readToken();

		if (lexer.isSameToken(nextToken, "[")) {
			nextToken = lexer.readToken();
		} else if (lexer.isSameToken(nextToken, "]")) {
			return null;
		}

		lexer.requireNonEmpty(nextToken, "element name");

		GrammarNode elem = new GrammarNode();

		elem.setName(nextToken);

		String comma = lexer.readToken();

		lexer.requireEquals(comma, ",");

		String usage = lexer.readExpected("element usage");

		// Only the first character of the usage token is kept.
		elem.setQuoteChar(usage.charAt(0));

		nextToken = lexer.readToken();

		lexer.requireEquals(nextToken, ",");

		// A "[" here means a composite element whose children replace the length and type fields.
		String maxLenData = lexer.readExpected("element max length, '(' or '['");

		if (lexer.isSameToken(maxLenData, "[")) {
			parseElementChildren(elem, lexer);

			nextToken = lexer.readToken();

			lexer.requireEquals(nextToken, "]");
			return elem;
		} else if (lexer.isSameToken(maxLenData, "(")) {
			// Read minlen, maxlen
			nextToken = lexer.readExpected("element min length");

			elem.setMinOccurs(EdiUtils.parseInt(nextToken));

			nextToken = lexer.readToken();

			lexer.requireEquals(nextToken, ",");

			nextToken = lexer.readExpected("element max length");

			elem.setMaxOccurs(EdiUtils.parseInt(nextToken));

			nextToken = lexer.readToken();

			lexer.requireEquals(nextToken, ")");
		} else {
			// A bare number is taken as the maximum only; the minimum stays at its default.
			elem.setMaxOccurs(EdiUtils.parseInt(maxLenData));
		}

		nextToken = lexer.readToken();

		lexer.requireEquals(nextToken, ",");

		nextToken = lexer.readToken();

		lexer.requireNonEmpty(nextToken, "element data type");

		elem.setText(nextToken);

		nextToken = lexer.readToken();

		lexer.requireEquals(nextToken, "]");
		return elem;
	}

	/**
	 * Children are comma separated; a "]" after a child or a null child ends the list.
	 */
	private static void parseElementChildren( GrammarNode parent, TokenReader lexer ) {

		GrammarNode child = null;
		String token = null;

		for (;;) {
			child = parseElement(lexer);

			if (child == null)
				break;

			parent.addChild(child);

			token = lexer.readToken();

			if (lexer.isSameToken(token, "]")) {
				break;
			}

			lexer.requireEquals(token, ",");
		}
	}

	public static Hashtable parseRecordsFile( File inputFile ) throws IOException {

		Hashtable records = null;
		TokenReader lexer = new TokenReader(new FileInputStream(inputFile));

		try {
			records = parseRecordDefs(lexer);
		} finally {
			lexer.close();
		}

		return records;

	}

	/**
	 * Skips every token up to the "recorddefs" keyword, so leading content is ignored; running out
	 * of tokens first fails in requireNonEmpty.
	 */
	public static Hashtable parseRecordDefs( TokenReader lexer ) {

		String junk = null;

		Hashtable records = new Hashtable();
		TableDefinition record = null;

		for (;;) {
			junk = lexer.readToken();

			lexer.requireNonEmpty(junk, "recorddefs");

			if (lexer.isSameToken(junk, "recorddefs")) {
				break;
			}

			// Otherwise we're reading chars we don't care about
		}

		// equals sign

		junk = lexer.readToken();

		lexer.requireEquals(junk, "=");

		// opening brace

		junk = lexer.readToken();

		lexer.requireEquals(junk, "{");

		record = parseRecord(lexer);

		while (record != null) {
			// A later record with the same name replaces the earlier one under the same key.
			MapUtil.put(records, record.getName(), record);

			junk = lexer.readExpected(", or }");

			if (lexer.isSameToken(junk, "}"))
				break;

			lexer.requireEquals(junk, ",");

			record = parseRecord(lexer);
		}

		return records;
	}

	/**
	 * Returns null at end of input, on an empty name or on "}", which lets an empty or
	 * trailing-comma list end cleanly.
	 */
	public static TableDefinition parseRecord( TokenReader lexer ) {
		if (lexer.isEof())
			return null;

		String recName = lexer.readToken();

		if (StringUtils3.isEmpty(recName) || lexer.isSameToken(recName, "}"))
			return null;

		String token = lexer.readToken();

		lexer.requireEquals(token, ":");

		TableDefinition rec = new TableDefinition(recName);

		// The token after the colon is read and discarded before the "[" that opens the columns.
		token = lexer.readToken();

		token = lexer.readToken();

		lexer.requireEquals(token, "[");

		GrammarNode elem = parseElement(lexer);

		while (elem != null) {
			rec.addColumn(elem);

			token = lexer.readExpected(", or ]");

			if (lexer.isSameToken(token, "]"))
				break;

			lexer.requireEquals(token, ",");

			elem = parseElement(lexer);
		}

		return rec;
	}

	/**
	 * Reads one {field: value, ...} block; field names are case-insensitive and unknown names have
	 * their colon consumed but no value read.
	 */
	public static SegmentSpec parseSegment( TokenReader lexer ) {
		if (lexer.isEof())
			return null;

		String fieldName = lexer.readToken();

		// Look for opening '{'

		if (lexer.isSameToken(fieldName, "{")) {
			fieldName = lexer.readToken();
		} else if (lexer.isSameToken(fieldName, "]")) {
			return null;
		}

		SegmentSpec seg = new SegmentSpec();

		while (true) {
			String token = lexer.readToken();

			lexer.requireEquals(token, ":");

			if (fieldName.equalsIgnoreCase("ID")) {
				seg.setId(lexer.readExpected("segment tag"));
			} else if (fieldName.equalsIgnoreCase("MIN")) {
				seg.setMinOccurs(EdiUtils.parseInt(lexer.readExpected("min occurs")));
			} else if (fieldName.equalsIgnoreCase("MAX")) {
				seg.setMaxOccurs(EdiUtils.parseInt(lexer.readExpected("max occurs")));
			} else if (fieldName.equalsIgnoreCase("LEVEL")) {
				parseSegmentLevels(lexer, seg);

			}

			token = lexer.readToken();

			if (lexer.isSameToken(token, "}"))
				break;

			lexer.requireEquals(token, ",");

			fieldName = lexer.readExpected("field name");
		}

		return seg;
	}

	/**
	 * Consumes the "[" of a LEVEL list and adds each nested segment as a child until "]".
	 */
	private static void parseSegmentLevels( TokenReader lexer, SegmentSpec parent ) {
		String token = lexer.readToken();

		lexer.requireEquals(token, "[");

		SegmentSpec childSeg = parseSegment(lexer);

		while (childSeg != null) {
			parent.addChild(childSeg);

			token = lexer.readExpected(", or ]");

			if (lexer.isSameToken(token, "]"))
				break;

			childSeg = parseSegment(lexer);
		}
	}

	/**
	 * Builds settings from the file name, the imported records file and the first segment after
	 * "structure".
	 */
	private static EdiStructureDefinition parseFileStructure( TokenReader lexer, File inputFile ) throws IOException {
		String token = null;

		EdiStructureDefinition definition = new EdiStructureDefinition();

		applyFileNameInfo(definition, inputFile.getName());

		boolean hasImport = false;

		// Keeps scanning until a "from" is followed by a name starting with "records";
		// readExpected fails if none is found before the input ends.
		while (!hasImport) {
			token = lexer.readExpected("records file name");

			if (!lexer.isSameToken("from", token))
				continue;

			// Import token
			token = lexer.readExpected("import file name");

			if (token.startsWith("records")) {
				// The records file is looked up beside the input file with ".py" appended to the
				// imported name.
				File recordsFile = new File(inputFile.getParent(), token + ".py");
				definition.setSegmentTables(parseRecordsFile(recordsFile));
				hasImport = true;
			}
		}

		if (!hasImport)
			throw EdiUtils.error("Could not locate import statement for records file.");

		for (;;) {
			token = lexer.readToken();

			lexer.requireNonEmpty(token, "structure");

			if (lexer.isSameToken(token, "structure")) {
				break;
			}

			// Otherwise we're reading chars we don't care about
		}

		// equals sign

		token = lexer.readToken();

		lexer.requireEquals(token, "=");

		// leading sq. bracket

		token = lexer.readToken();

		lexer.requireEquals(token, "[");

		definition.setRootSegment(parseSegment(lexer));

		token = lexer.readToken();

		// Tolerates a trailing comma before the closing bracket.
		if (token.equals(","))
			token = lexer.readToken();

		lexer.requireEquals(token, "]");

		return definition;
	}

	/**
	 * Standard 0 marks the long numeric name form, standard 1 the short form; if neither matches, these
	 * fields are left unset.
	 */
	private static void applyFileNameInfo( EdiStructureDefinition definition, String fileName ) {
		RegexResult match;

		// Each pattern is locked while matching, since the shared static matcher is used here as
		// one object across callers.
		synchronized (recordsPattern) {
			match = recordsPattern.match(fileName);

			if (match.found()) {
				definition.setStandard(0);
				definition.setDocType(match.group(1).toUpperCase());
				definition.setVersion(match.group(2).toUpperCase());
				return;
			}
		}

		synchronized (shortNamePattern) {
			match = shortNamePattern.match(fileName);

			if (match.found()) {
				definition.setStandard(1);
				definition.setDocType(match.group(1).toUpperCase());
				definition.setVersion(match.group(2).toUpperCase());
				return;
			}
		}
	}

}
