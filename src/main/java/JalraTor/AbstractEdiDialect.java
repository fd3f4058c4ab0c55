package JalraTor;

/**
 * Base for dialect formatters. The keywords array must hold at least six entries, since
 * getKeyword0 through getKeyword5 index into it directly.
 */
abstract class AbstractEdiDialect extends ElementBase {
    protected String[] keywords;
    private DelimiterSettings options = new DelimiterSettings();
    private String name = "";
    private String homepage;
    private boolean enabled;

    public AbstractEdiDialect() {
        initOptions(options);
        homepage = "http://www.vendor.example";
        enabled = false;
    }

    /**
     * Repeats the constructor's defaults but goes through setEnabled, so subclasses that override
     * it see the reset.
     */
    public void reset() {
        initOptions(options);
        name = "";
        homepage = "http://www.vendor.example";
        setEnabled(false);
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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isKeyword0(String s) {
        return StringUtils3.sameText(getKeyword0(), s);
    }

    public boolean isKeyword1(String s) {
        return StringUtils3.sameText(getKeyword1(), s);
    }

    public boolean isKeyword2(String s) {
        return StringUtils3.sameText(getKeyword2(), s);
    }

    public boolean isKeyword3(String s) {
        return StringUtils3.sameText(getKeyword3(), s);
    }

    public boolean isKeyword4(String s) {
        return StringUtils3.sameText(getKeyword4(), s);
    }

    public boolean isKeyword5(String s) {
        return StringUtils3.sameText(getKeyword5(), s);
    }

    /**
     * The interchange header and trailer, keywords 0 and 5.
     */
    public boolean isInterchangeSegment(String tag) {
        return isKeyword0(tag) || isKeyword5(tag);
    }

    /**
     * The functional group header and trailer, keywords 1 and 4.
     */
    public boolean isFunctionalGroupSegment(String tag) {
        return isKeyword1(tag) || isKeyword4(tag);
    }

    /**
     * The transaction header and trailer, keywords 2 and 3.
     */
    public boolean isTransactionSetSegment(String tag) {
        return isKeyword2(tag) || isKeyword3(tag);
    }

    public String getKeyword0() {
        return keywords[0];
    }

    public String getKeyword1() {
        return keywords[1];
    }

    public String getKeyword2() {
        return keywords[2];
    }

    public String getKeyword3() {
        return keywords[3];
    }

    public String getKeyword4() {
        return keywords[4];
    }

    public String getKeyword5() {
        return keywords[5];
    }

    public abstract int getDialectId();

    public abstract void initOptions(DelimiterSettings settings);

    public abstract String formatValue(Segment p0);

    public abstract String formatText(Segment p0);

    public abstract String formatBinary(Segment p0);

    public abstract String formatTime(Segment p0);

    public abstract void setParameter(Segment p0);

    public abstract Segment parseValue(IntPair2 p0, String p1) throws ProtocolException;

    public abstract Segment2 lookupFunction(String p0);

    public abstract String getQuoteChar();

    public abstract void writeBinaryValue(Segment p0);

    public abstract void writeBooleanValue(Segment p0);

    public abstract void bindNamedValue(DataModel p0, String p1, Segment p2);

    public abstract void writeNullValue(Segment p0);

    /**
     * Does the same as reset.
     */
    /**
     * Clears what a parsed document left behind: the delimiters go back to the dialect's defaults.
     */
    public void resetState() {
        initOptions(options);
    }

    public void resetSettings() {
        initOptions(options);
        name = "";
        homepage = "http://www.vendor.example";
        setEnabled(false);
    }

    public String getValueText(Segment cl1) {
        return cl1.getValue(1);
    }

    public boolean supportsSubqueries() {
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

    public boolean isUnsignedValue(Segment cl1) {
        return false;
    }

    public boolean includesValue() {
        return true;
    }

    public int getMaxLength() {
        return -1;
    }

    public AbstractEdiDialect getFallbackDialect() {
        return null;
    }

    /**
     * The function schema comes from keywords[5] and the text from formatText. Slot 1 receives the
     * text only when includesValue is true.
     */
    public void writeStartLimit(Segment cl1, Segment cl2, int i) {
        cl2.setSchema(lookupFunction(keywords[5]));
        String text = formatText(cl1);
        cl2.setIntValue(0, i);
        if (includesValue()) {
            cl2.setValue(1, text);
        }
    }

    /**
     * The same as writeStartLimit, except it uses keywords[4] and formatBinary.
     */
    public void writeEndLimit(Segment cl1, Segment cl2, int i) {
        cl2.setSchema(lookupFunction(keywords[4]));
        String text = formatBinary(cl1);
        cl2.setIntValue(0, i);
        if (includesValue()) {
            cl2.setValue(1, text);
        }
    }

    /**
     * Uses the model's schema for keywords[3] when found; otherwise the segment is only named.
     */
    public void writeNamedParameter(DataModel f1, Segment cl1, Segment cl2, int i) {
        Segment2 function;
        int found = 0;
        if (f1 != null) {
            function = f1.findSegment(keywords[3]);
            if (function != null) {
                cl2.setSchema(function);
                found = 1;
            }
        }
        if (found == 0) {
            cl2.setSegmentName(keywords[3]);
        }
        String text = formatTime(cl1);
        cl2.setIntValue(0, i);
        if (includesValue()) {
            cl2.setValue(1, text);
        }
    }

    /**
     * The result is negative when the value is longer than the minimum; appendRepeated then adds
     * nothing.
     */
    public static int computePadding(SdeElement element, String value) {
        return element.getMinLength() - value.length();
    }

    /**
     * Pads to the element's minimum length: type 1 pads raw text with spaces, type 3 pads escaped
     * text with spaces, and type 4 pads with zeros.
     */
    public static void appendPadded(SdeElement element, String value, DelimiterSettings settings, StringBuilder builder) {
        if (element == null) {
            settings.escapeDelimiters(value, builder);
        } else {
            String text = value;
            switch (element.getType()) {
                case 1:
                    builder.append(text);
                    appendRepeated(computePadding(element, value), ' ', builder);
                    break;
                case 3:
                    settings.escapeDelimiters(text, builder);
                    appendRepeated(computePadding(element, value), ' ', builder);
                    break;
                case 4:
                    // Zeros go after the minus sign. The padding grows by 1 because the sign is
                    // not counted among the digits, so "-5" with a minimum length of 4 becomes
                    // "-0005".
                    if (text.startsWith("-")) {
                        builder.append('-');
                        String digits = text.substring(1);
                        appendRepeated(computePadding(element, value) + 1, '0', builder);
                        builder.append(digits);
                        break;
                    } else {
                        appendRepeated(computePadding(element, value), '0', builder);
                        builder.append(text);
                    }
                    break;
                default:
                    builder.append(text);
                    break;
            }
        }
    }

    public static void appendRepeated(int count, char c, StringBuilder builder) {
        while (count-- > 0) {
            builder.append(c);
        }
    }
}
