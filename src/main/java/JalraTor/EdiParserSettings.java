/*
 * Holds the settings for parsing EDI data and keeps one dialect engine that matches the chosen
 * edition number. The delimiter and qualifier flags are stored here and pushed into the current
 * engine, and they are pushed again whenever setEdition builds a new engine. Schema generation
 * copies the XSD naming settings onto a SchemaLoader before loading from a file or stream.
 * processConfig reads or writes named properties as strings. Validation callbacks arriving through
 * onColumn are ignored, forwarded or turned into an exception, depending on severity.
 */
package JalraTor;

import java.io.InputStream;
import java.util.Vector;

public class EdiParserSettings extends TimedSession implements ColumnCallback {
    private int edition = 0;
    private int startIndex = 0;
    /**
     * 0, 1 or 2 as set by applySeverity: 1 forwards validation events to onSegment, 2 throws, and
     * 0 drops them.
     */
    private int severity = 1; // warn
    private String loopIdentifier = "Loop";
    private String rootElement = "";
    private String schemaVersion = "";
    private String schemaType = "";
    private String schemaDictionaryFile = "";
    /**
     * These flags are kept here even when the current engine ignores them, so that setEdition can
     * apply them to whichever engine it builds next.
     */
    private boolean repetitionSeparator = true;
    private boolean allowSpaceDelimiter = true;
    private boolean checkIsaQualifiers = true;
    private boolean allowGs6DigitsDate = false;
    private boolean outputCommentsToJson = true;
    private String jsonElementPrefix = "";
    private int xmlComments = 0;
    private SchemaLoader schemaBuilder = new SchemaLoader();
    /**
     * Never null after construction; setEdition replaces it, and the casts in the setters assume
     * its class matches the current edition.
     */
    private AbstractEdiDialect parserEngine;

    public EdiParserSettings(Object owner) {
        super(owner);
        // The no-argument X12Parser matches the default edition of 0; edition-specific flags are
        // applied only once setEdition runs.
        this.parserEngine = new X12Parser();
    }

    public String getName4() {
        return this.parserEngine.getName();
    }

    public int getEdition() {
        return this.edition;
    }

    public void setEdition(int edition) {
        this.edition = edition;
        // Each case builds a fresh engine and reapplies only the flags that dialect accepts.
        // Editions 3, 4, 5 and 7 take none, and any other number updates the edition field but
        // keeps the previous engine.
        switch(this.edition) {
            case 0:
                this.parserEngine = new X12Parser(this.repetitionSeparator);
                ((X12Parser)this.parserEngine).setAllowSpaceDelimiter(this.allowSpaceDelimiter);
                this.parserEngine.setQualifierCheckEnabled(this.checkIsaQualifiers);
                ((X12Parser)this.parserEngine).setAllowGs6DigitsDate(this.allowGs6DigitsDate);
                break;
            case 1:
                this.parserEngine = new EdifactParser();
                this.parserEngine.setQualifierCheckEnabled(this.checkIsaQualifiers);
                break;
            case 2:
                this.parserEngine = new SeparatorEnvelopeParser(this.repetitionSeparator);
                ((SeparatorEnvelopeParser)this.parserEngine).setAllowSpaceDelimiter(this.allowSpaceDelimiter);
                this.parserEngine.setQualifierCheckEnabled(this.checkIsaQualifiers);
                break;
            case 3:
                this.parserEngine = new TradacomsParser();
                break;
            case 4:
                this.parserEngine = new IxsSegmentHandler();
                break;
            case 5:
                this.parserEngine = new Hl7Parser();
                break;
            case 6:
                // The JSON prefix and comment flag reach the engine only here, so changing them
                // later has no effect until setEdition is called again.
                this.parserEngine = new X12JsonParser();
                ((X12JsonParser)this.parserEngine).setRepetitionSeparator(this.repetitionSeparator);
                ((X12JsonParser)this.parserEngine).setAllowSpaceDelimiter(this.allowSpaceDelimiter);
                ((X12JsonParser)this.parserEngine).setJsonElementPrefix(this.jsonElementPrefix);
                ((X12JsonParser)this.parserEngine).setOutputCommentsToJson(this.outputCommentsToJson);
                this.parserEngine.setQualifierCheckEnabled(this.checkIsaQualifiers);
                break;
            case 7:
                this.parserEngine = new DxsSegmentHandler();
        }

    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getSeverity() {
        return this.severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public boolean getRepetitionSeparator() {
        return this.repetitionSeparator;
    }

    public void setRepetitionSeparator(boolean repetitionSeparator) {
        this.repetitionSeparator = repetitionSeparator;
        // Only editions 0, 2 and 6 have a repetition separator; for the others the value is just
        // remembered for a later setEdition.
        if (this.edition == 0) {
            ((X12Parser)this.parserEngine).setRepetitionSeparator(repetitionSeparator);
        }

        if (this.edition == 2) {
            ((SeparatorEnvelopeParser)this.parserEngine).setRepetitionSeparator(repetitionSeparator);
        }

        if (this.edition == 6) {
            ((X12JsonParser)this.parserEngine).setRepetitionSeparator(repetitionSeparator);
        }

    }

    public boolean getAllowSpaceDelimiter() {
        return this.allowSpaceDelimiter;
    }

    public void setAllowSpaceDelimiter(boolean allowSpaceDelimiter) {
        this.allowSpaceDelimiter = allowSpaceDelimiter;
        if (this.edition == 0) {
            ((X12Parser)this.parserEngine).setAllowSpaceDelimiter(allowSpaceDelimiter);
        }

        if (this.edition == 2) {
            ((SeparatorEnvelopeParser)this.parserEngine).setAllowSpaceDelimiter(allowSpaceDelimiter);
        }

        if (this.edition == 6) {
            ((X12JsonParser)this.parserEngine).setAllowSpaceDelimiter(allowSpaceDelimiter);
        }

    }

    public String getJsonElementPrefix() {
        return this.jsonElementPrefix;
    }

    public void setJsonElementPrefix(String jsonElementPrefix) {
        this.jsonElementPrefix = jsonElementPrefix;
    }

    public boolean getCheckIsaQualifiers() {
        return this.checkIsaQualifiers;
    }

    public void setCheckIsaQualifiers(boolean checkIsaQualifiers) {
        this.checkIsaQualifiers = checkIsaQualifiers;
        // The flag is pushed only when the engine's current value differs from the new one.
        if (this.parserEngine != null && this.parserEngine.isQualifierCheckEnabled() != this.checkIsaQualifiers) {
            this.parserEngine.setQualifierCheckEnabled(this.checkIsaQualifiers);
        }

    }

    public boolean getAllowGs6DigitsDate() {
        return this.allowGs6DigitsDate;
    }

    public void setAllowGs6DigitsDate(boolean allowGs6DigitsDate) {
        this.allowGs6DigitsDate = allowGs6DigitsDate;
        // Only the X12 engine of edition 0 supports six-digit GS dates.
        if (this.edition == 0 && this.parserEngine != null) {
            ((X12Parser)this.parserEngine).setAllowGs6DigitsDate(this.allowGs6DigitsDate);
        }

    }

    public int getXmlComments() {
        return this.xmlComments;
    }

    public void setXmlComments(int xmlComments) {
        this.xmlComments = xmlComments;
    }

    public boolean getOutputCommentsToJson() {
        return this.outputCommentsToJson;
    }

    public void setOutputCommentsToJson(boolean outputCommentsToJson) {
        this.outputCommentsToJson = outputCommentsToJson;
    }

    public SchemaLoader getSchemaBuilder() {
        return this.schemaBuilder;
    }

    public void setSchemaBuilder(SchemaLoader schemaBuilder) {
        this.schemaBuilder = schemaBuilder;
    }

    protected DelimiterSettings getDelimiters() {
        return this.parserEngine.getOptions();
    }

    protected void setEngineState(DelimiterSettings delimiters) {
        this.parserEngine.applyOptions(delimiters);
    }

    protected AbstractEdiDialect getParserEngine() {
        return this.parserEngine;
    }

    /**
     * The loop, root, version, type and dictionary settings are copied onto the loader before each
     * load, so the load always uses the current property values.
     */
    public void generateSchema(String fileName) throws ProtocolException {
        this.schemaBuilder.setLoopName(this.loopIdentifier);
        this.schemaBuilder.setGroupName(this.rootElement);
        this.schemaBuilder.setPrefix(this.schemaVersion);
        this.schemaBuilder.setSuffix(this.schemaType);
        this.schemaBuilder.setSchemaName(this.schemaDictionaryFile);
        this.schemaBuilder.loadSchema(fileName, this.startIndex);
    }

    public void writeToFile(String schemaText, String fileName) throws ProtocolException {
        // Parses the XSD text using the same loop marker and root element as schema generation,
        // converts it to a profile and writes that to the file.
        XsdSchemaParser parser = new XsdSchemaParser();
        parser.setLoopMarker(this.loopIdentifier);
        parser.setRootElementName(this.rootElement);
        try {
            new ProfileWriter().writeFile(parser.parseString(schemaText).toProfile(), fileName);
        } catch (DriverException2 ex) {
            // The driver error is rethrown as a ProtocolException keeping its code and message.
            throw new ProtocolException(ex, ex.getCode(), ex.getMessage());
        }
    }

    public String getOutput() {
        return this.buildOutput();
    }

    public void generateFromStream(InputStream stream) throws ProtocolException {
        this.schemaBuilder.setLoopName(this.loopIdentifier);
        this.schemaBuilder.setGroupName(this.rootElement);
        this.schemaBuilder.setPrefix(this.schemaVersion);
        this.schemaBuilder.setSuffix(this.schemaType);
        this.schemaBuilder.setSchemaName(this.schemaDictionaryFile);
        this.schemaBuilder.loadFromStream(stream, this.startIndex);
    }

    @Override
    protected String processConfig(PropertyReader param) throws ProtocolException {
        // For each recognized name, a query returns the current value as text and a set stores the
        // new value and returns an empty string. Names that match no branch go to the superclass.
        if (param.isNamed("XsdLoopIdentifier")) {
            if (param.isQuery()) {
                return this.loopIdentifier;
            }

            this.loopIdentifier = param.getValue();
        } else if (param.isNamed("XsdRootElement")) {
            if (param.isQuery()) {
                return this.rootElement;
            }

            this.rootElement = param.getValue();
        } else if (param.isNamed("ISA11IsRepetitionSeparator")) {
            if (param.isQuery()) {
                // Concatenating with an empty string renders the boolean as "true" or "false".
                return this.getRepetitionSeparator() + "";
            }

            this.setRepetitionSeparator(param.getBooleanValue());
        } else if (param.isNamed("AllowSpaceCharAsComponentDelimiter")) {
            if (param.isQuery()) {
                return this.getAllowSpaceDelimiter() + "";
            }

            this.setAllowSpaceDelimiter(param.getBooleanValue());
        } else if (param.isNamed("CheckISAQualifiers")) {
            if (param.isQuery()) {
                return this.getCheckIsaQualifiers() + "";
            }

            this.setCheckIsaQualifiers(param.getBooleanValue());
        } else if (param.isNamed("X12AllowGS6DigitsDate")) {
            if (param.isQuery()) {
                return this.getAllowGs6DigitsDate() + "";
            }

            this.setAllowGs6DigitsDate(param.getBooleanValue());
        } else if (param.isNamed("printSchemas") && param.isQuery()) {
            return this.buildOutput();
        } else if (param.isNamed("SchemaVersion")) {
            if (param.isQuery()) {
                return this.schemaVersion;
            }

            this.schemaVersion = param.getValue();
        } else if (param.isNamed("SchemaType")) {
            if (param.isQuery()) {
                return this.schemaType;
            }

            this.schemaType = param.getValue();
        } else if (param.isNamed("SchemaDictionaryFile")) {
            if (param.isQuery()) {
                return this.schemaDictionaryFile;
            }

            this.schemaDictionaryFile = param.getValue();
        } else if (param.isNamed("AddSchemaFilename") && !param.isQuery()) {
            this.schemaBuilder.recordFileName(param.getValue());
        } else if (param.isNamed("UseXMLComments")) {
            if (param.isQuery()) {
                // Only the value 1 reads back as "True", so a stored 2 is reported as "False".
                return this.getXmlComments() == 1 ? "True" : "False";
            }

            // The literal "2" is kept as the integer 2; any other value is read as a boolean and
            // stored as 1 or 0.
            if (param.getValue().trim().equals("2")) {
                this.setXmlComments(param.getIntValue());
            } else {
                this.setXmlComments(param.getBooleanValue() ? 1 : 0);
            }
        } else if (param.isNamed("OutputCommentsToJSON")) {
            if (param.isQuery()) {
                return "" + this.getOutputCommentsToJson();
            }

            this.setOutputCommentsToJson(param.getBooleanValue());
        } else if (param.isNamed("StrictSchemaValidation")) {
            if (param.isQuery()) {
                return "" + this.getSeverity();
            }

            this.applySeverity(param.getValue());
        } else if (param.isNamed("EDIStandard")) {
            if (param.isQuery()) {
                return "" + this.getEdition();
            }

            this.setEdition(param.getIntValue());
        } else if (param.isNamed("CacheJSONSchemas")) {
            if (param.isQuery()) {
                return "" + DictionaryLoader.useCache;
            }

            // useCache is static on DictionaryLoader, so this switch affects every instance.
            // Turning it off also empties the cache already built.
            DictionaryLoader.useCache = param.getBooleanValue();
            if (!param.getBooleanValue()) {
                DictionaryLoader.clearCache();
            }
        } else if (param.isNamed("ClearSchemaCache")) {
            DictionaryLoader.clearCache();
        } else if (param.isNamed("JSONElementPrefix")) {
            if (param.isQuery()) {
                return "" + this.getJsonElementPrefix();
            }

            this.setJsonElementPrefix(param.getValue());
        } else {
            if (!param.isNamed("EDIStandard")) {
                return super.processConfig(param);
            }

            if (param.isQuery()) {
                return "" + this.getEdition();
            }

            this.setEdition(param.getIntValue());
        }

        return "";
    }

    @Override
    public void onColumn(int code, String message, int index, String segment, String element, String value, String path, int position, int component, int repetition) {
        // Severity 1 passes the event to the onSegment hook, severity 2 aborts parsing with error
        // 1099, and 0 discards the event.
        if (this.getSeverity() == 1) {
            this.onSegment(code, message, index, segment, element, value, path, position, component, repetition);
        } else if (this.getSeverity() == 2) {
            throw new ProtocolException(1099, message);
        }

    }

    /**
     * Empty hook that a subclass can override to receive forwarded validation events.
     */
    public void onSegment(int code, String message, int index, String segment, String element, String value, String path, int position, int component, int repetition) {
    }

    private String buildOutput() {
        StringBuilder builder = new StringBuilder();
        // Each DataModel in the loader's tables prints its name followed by its child nodes
        // indented two spaces. A dashed separator line precedes every table after index 0.
        Vector tables = this.schemaBuilder.getTables();

        for(int i = 0; i < tables.size(); ++i) {
            Object entry = tables.get(i);
            if (entry instanceof DataModel) {
                DataModel docType = (DataModel)entry;
                int indent = 0;
                if (i > 0) {
                    builder.append("\r\n------------------------------------------\r\n");
                }

                builder.append(docType.getName());
                builder.append("\r\n");
                indent += 2;

                for(int j = 0; j < docType.getChildCount(); ++j) {
                    Object child = docType.getChild(j);
                    if (child instanceof SchemaNode2) {
                        this.appendNode(indent, (SchemaNode2)child, builder);
                    }
                }
            }
        }

        return builder.toString();
    }

    /**
     * Recursive: each level adds two spaces of indent. Example: an unmarked node N1 with min 0 and
     * max 1 under a table prints "  N1[0,1]", while a marked node prints "[NOT USED]" instead of
     * the bounds.
     */
    private void appendNode(int indent, SchemaNode2 node, StringBuilder builder) {
        for(int i = 0; i < indent; ++i) {
            builder.append(" ");
        }

        builder.append(node.getName());
        if (node.isMarked()) {
            builder.append("[NOT USED]");
        } else {
            builder.append("[");
            builder.append(node.getMinOccurs());
            builder.append(",");
            builder.append(node.getMaxOccurs());
            builder.append("]");
        }

        builder.append("\r\n");
        indent += 2;

        for(int i = 0; i < node.getChildCount(); ++i) {
            SchemaNode2 child = node.getChild(i);
            if (child instanceof SchemaNode2) {
                this.appendNode(indent, child, builder);
            }
        }

    }

    private void applySeverity(String value) {
        // "Fail" or "2" gives 2, "Warn" or "1" gives 1, and any other text gives 0. For example,
        // "off" disables the checks.
        if (value.equalsIgnoreCase("Fail") || value.equals("2")) {
            this.severity = 2;
        } else if (!value.equalsIgnoreCase("Warn") && !value.equals("1")) {
            this.severity = 0;
        } else {
            this.severity = 1;
        }

    }

    DataModel findSchema(String name) {
        return this.schemaBuilder.findTable(this.getParserEngine(), name);
    }

    char readChar(PropertyReader param) throws ProtocolException {
        return this.readCharOrNull(param, false);
    }

    /**
     * The value must be exactly one character; for example, "~" returns '~'. An empty value is
     * accepted only when allowEmpty is set and then returns char 0; anything else throws.
     */
    char readCharOrNull(PropertyReader param, boolean allowEmpty) throws ProtocolException {
        String value = param.getValue();
        if (value.length() == 1) {
            return value.charAt(0);
        } else if (allowEmpty && value.length() == 0) {
            return 0;
        } else {
            throw new ProtocolException(0, "Invalid value for property: " + param.getName());
        }
    }
}
