/*
 * Base for EDI dialects, where the six envelope tags sit in keywords in nesting order: interchange
 * header, group header, transaction header, transaction trailer, group trailer, interchange
 * trailer. The tag tests and the trailer writers read those slots directly. Subclasses supply
 * delimiter defaults, control-number extraction, segment definitions and header writing. Each
 * trailer writer puts a count in slot 0 and the matching header's control number in slot 1. The
 * static helpers pad element values to their minimum length while appending them to output.
 */
package JalraTor;

/**
 * Base for the EDI dialects. The keywords array must hold at least six entries, since
 * getInterchangeHeaderTag through getInterchangeTrailerTag index into it directly.
 */
abstract class AbstractEdiDialect extends ElementBase {
    protected String[] keywords;
    /**
     * Created once and never reassigned here; initOptions and applyOptions both work on this same
     * instance, so a reference obtained from getOptions stays current.
     */
    private DelimiterSettings options = new DelimiterSettings();
    private String name = "";
    private String homepage;
    private boolean qualifierCheckEnabled;

    public AbstractEdiDialect() {
        // initOptions is abstract and runs before any subclass field initializer or constructor
        // body, so an override must not rely on subclass fields.
        initOptions(options);
        homepage = "http://www.vendor.example";
        qualifierCheckEnabled = false;
    }

    /**
     * Repeats the constructor's defaults but goes through setQualifierCheckEnabled, so subclasses
     * that override it see the reset.
     */
    public void reset() {
        initOptions(options);
        name = "";
        homepage = "http://www.vendor.example";
        setQualifierCheckEnabled(false);
    }

    public String[] getKeywords() {
        return keywords;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public DelimiterSettings getOptions() {
        return options;
    }

    protected void applyOptions(DelimiterSettings settings) {
        options.copyFrom(settings);
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public boolean isQualifierCheckEnabled() {
        return qualifierCheckEnabled;
    }

    public void setQualifierCheckEnabled(boolean qualifierCheckEnabled) {
        this.qualifierCheckEnabled = qualifierCheckEnabled;
    }

    public boolean isInterchangeHeader(String s) {
        // Each header and trailer test delegates to the matching get...Tag, so it reads one
        // keywords slot and compares it through StringUtils3.sameText.
        return StringUtils3.sameText(getInterchangeHeaderTag(), s);
    }

    public boolean isGroupHeader(String s) {
        return StringUtils3.sameText(getGroupHeaderTag(), s);
    }

    public boolean isTransactionHeader(String s) {
        return StringUtils3.sameText(getTransactionHeaderTag(), s);
    }

    public boolean isTransactionTrailer(String s) {
        return StringUtils3.sameText(getTransactionTrailerTag(), s);
    }

    public boolean isGroupTrailer(String s) {
        return StringUtils3.sameText(getGroupTrailerTag(), s);
    }

    public boolean isInterchangeTrailer(String s) {
        return StringUtils3.sameText(getInterchangeTrailerTag(), s);
    }

    /**
     * The interchange header and trailer, keywords 0 and 5.
     */
    public boolean isInterchangeSegment(String tag) {
        return isInterchangeHeader(tag) || isInterchangeTrailer(tag);
    }

    /**
     * The functional group header and trailer, keywords 1 and 4.
     */
    public boolean isFunctionalGroupSegment(String tag) {
        return isGroupHeader(tag) || isGroupTrailer(tag);
    }

    /**
     * The transaction header and trailer, keywords 2 and 3.
     */
    public boolean isTransactionSetSegment(String tag) {
        return isTransactionHeader(tag) || isTransactionTrailer(tag);
    }

    public String getInterchangeHeaderTag() {
        return keywords[0];
    }

    public String getGroupHeaderTag() {
        return keywords[1];
    }

    public String getTransactionHeaderTag() {
        return keywords[2];
    }

    public String getTransactionTrailerTag() {
        return keywords[3];
    }

    public String getGroupTrailerTag() {
        return keywords[4];
    }

    public String getInterchangeTrailerTag() {
        return keywords[5];
    }

    public abstract int getDialectId();

    public abstract void initOptions(DelimiterSettings settings);

    public abstract String getTransactionType(Segment segment);

    public abstract String getInterchangeControlNumber(Segment segment);

    public abstract String getGroupControlNumber(Segment segment);

    public abstract String getTransactionControlNumber(Segment segment);

    public abstract void checkSegment(Segment segment);

    public abstract Segment parseHeader(IntPair2 pair, String data) throws ProtocolException;

    public abstract Segment2 getSegmentDefinition(String tag);

    public abstract String getQuoteChar();

    public abstract void writeInterchangeHeader(Segment segment);

    public abstract void writeGroupHeader(Segment segment);

    public abstract void writeTransactionHeader(DataModel model, String transactionType, Segment segment);

    public abstract void checkControlNumber(Segment segment);

    /**
     * Clears what a parsed document left behind: the delimiters go back to the dialect's defaults.
     */
    public void resetState() {
        // Leaves name, homepage and the qualifier flag untouched, unlike reset and resetSettings.
        initOptions(options);
    }

    public void resetSettings() {
        // Performs the same steps as reset.
        initOptions(options);
        name = "";
        homepage = "http://www.vendor.example";
        setQualifierCheckEnabled(false);
    }

    public String getValueText(Segment segment) {
        // By default the value text is element 1 of the segment.
        return segment.getValue(1);
    }

    public boolean supportsRepetitions() {
        // Capability flags default to true; a dialect turns one off by overriding the method.
        return true;
    }

    public boolean supportsOrderBy() {
        return true;
    }

    public boolean supportsGroupBy() {
        return true;
    }

    public boolean supportsHaving() {
        return true;
    }

    public boolean supportsDistinct() {
        return true;
    }

    public boolean isUnsignedValue(Segment segment) {
        return false;
    }

    public boolean trailersCarryControlNumber() {
        // When this returns false, all three trailer writers write only the count and leave slot 1
        // unset.
        return true;
    }

    public int getMaxLineLength() {
        return -1;
    }

    public AbstractEdiDialect getFallbackDialect() {
        // null means the dialect names no fallback.
        return null;
    }

    /**
     * The trailer's schema comes from keywords[5] and its control number from the header, through
     * getInterchangeControlNumber. Slot 1 receives the number only when trailersCarryControlNumber
     * is true.
     */
    public void writeInterchangeTrailer(Segment header, Segment trailer, int count) {
        trailer.setSchema(getSegmentDefinition(keywords[5]));
        String controlNumber = getInterchangeControlNumber(header);
        // Slot 0 gets the count whatever trailersCarryControlNumber returns.
        trailer.setIntValue(0, count);
        if (trailersCarryControlNumber()) {
            trailer.setValue(1, controlNumber);
        }
    }

    /**
     * The same as writeInterchangeTrailer, except it uses keywords[4] and getGroupControlNumber.
     */
    public void writeGroupTrailer(Segment header, Segment trailer, int count) {
        trailer.setSchema(getSegmentDefinition(keywords[4]));
        String controlNumber = getGroupControlNumber(header);
        trailer.setIntValue(0, count);
        if (trailersCarryControlNumber()) {
            trailer.setValue(1, controlNumber);
        }
    }

    public void writeTransactionTrailer(DataModel model, Segment header, Segment trailer, int count) {
        Segment2 definition;
        int found = 0;
        // The trailer gets a schema only when the model has a definition for keywords[3]. A null
        // model or a missing definition leaves the trailer with just its segment name. Unlike the
        // other two trailer writers, this one never calls getSegmentDefinition.
        if (model != null) {
            definition = model.findSegment(keywords[3]);
            if (definition != null) {
                trailer.setSchema(definition);
                found = 1;
            }
        }
        if (found == 0) {
            trailer.setSegmentName(keywords[3]);
        }
        String controlNumber = getTransactionControlNumber(header);
        trailer.setIntValue(0, count);
        if (trailersCarryControlNumber()) {
            trailer.setValue(1, controlNumber);
        }
    }

    public static int computePadding(SdeElement element, String value) {
        // Negative when the value is already longer than the minimum, e.g. minimum 3 and "12345"
        // gives 3-5 = -2; appendRepeated then appends nothing.
        return element.getMinLength() - value.length();
    }

    public static void appendPadded(SdeElement element, String value, DelimiterSettings settings, StringBuilder builder) {
        // Without an element definition the value is only escaped, never padded.
        if (element == null) {
            settings.escapeDelimiters(value, builder);
        } else {
            String text = value;
            switch (element.getType()) {
                // Type 1 appends the text unescaped and right-pads it with spaces, e.g. minimum 5
                // and "AB" gives "AB   ".
                case 1:
                    builder.append(text);
                    appendRepeated(computePadding(element, value), ' ', builder);
                    break;
                case 3:
                    // Type 3 escapes delimiters first, but the padding is computed from the raw
                    // value's length, not from what escapeDelimiters appended.
                    settings.escapeDelimiters(text, builder);
                    appendRepeated(computePadding(element, value), ' ', builder);
                    break;
                case 4:
                    // Type 4 left-pads with zeros. For a negative value the sign is written first
                    // and the zeros after it. Because the raw length counts the sign, one extra
                    // zero is added. E.g. minimum 5 and "-42": padding 5-3 = 2, plus 1 gives three
                    // zeros, so the output is "-00042".
                    if (text.startsWith("-")) {
                        builder.append('-');
                        String digits = text.substring(1);
                        appendRepeated(computePadding(element, value) + 1, '0', builder);
                        builder.append(digits);
                        break;
                    } else {
                        // A positive example: minimum 5 and "42" gives "00042".
                        appendRepeated(computePadding(element, value), '0', builder);
                        builder.append(text);
                    }
                    break;
                default:
                    // Any other type is appended as is, with no escaping or padding.
                    builder.append(text);
                    break;
            }
        }
    }

    public static void appendRepeated(int count, char c, StringBuilder builder) {
        // Post-decrement runs the body exactly count times for a positive count, and not at all
        // for zero or below.
        while (count-- > 0) {
            builder.append(c);
        }
    }
}
