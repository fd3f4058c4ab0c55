package JalraTor;

import java.util.Locale;

/**
 * One config request, "Name" or "Name[argument]" to read a setting and "Name=value" or
 * "Name[argument]=value" to write it. Names are matched without regard to case.
 */
public class PropertyReader
{
    private final String name;
    private final String argument;
    private final String rawValue;

    public PropertyReader(final String s) {
        final String text = (s == null) ? "" : s;
        final int eq = text.indexOf('=');
        String key = (eq < 0) ? text : text.substring(0, eq);
        this.rawValue = (eq < 0) ? null : text.substring(eq + 1);
        final int open = key.indexOf('[');
        final int close = key.lastIndexOf(']');
        if (open >= 0 && close > open) {
            this.argument = key.substring(open + 1, close).trim();
            key = key.substring(0, open);
        }
        else {
            this.argument = null;
        }
        this.name = key.trim();
    }

    public String getName() {
        return this.name;
    }

    public boolean nameEquals(final String s) {
        return this.name.equalsIgnoreCase(s);
    }

    public boolean isNamed(final String s) {
        return this.nameEquals(s);
    }

    public boolean isProperty(final String s) {
        return this.nameEquals(s);
    }

    public boolean matches(final String s) {
        return this.nameEquals(s);
    }

    public boolean hasName(final String s) {
        return this.nameEquals(s);
    }

    public boolean isName(final String s) {
        return this.nameEquals(s);
    }

    public boolean nameIs(final String s) {
        return this.nameEquals(s);
    }

    public boolean hasProperty(final String s) {
        return this.nameEquals(s);
    }

    public boolean is(final String s) {
        return this.nameEquals(s);
    }

    public boolean isKey(final String s) {
        return this.nameEquals(s);
    }

    public boolean isQuery() {
        return this.rawValue == null;
    }

    public boolean isGet() {
        return this.isQuery();
    }

    public boolean isGetter() {
        return this.isQuery();
    }

    public boolean isRead() {
        return this.isQuery();
    }

    public boolean isGetRequest() {
        return this.isQuery();
    }

    public boolean isEmpty() {
        return this.isQuery();
    }

    public boolean isWriteMode() {
        return this.isQuery();
    }

    public String getArgument() {
        return (this.argument == null) ? "" : this.argument;
    }

    public int getIndex() {
        if (this.argument == null || this.argument.length() == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(this.argument);
        }
        catch (NumberFormatException ex) {
            throw new ProtocolException(202, "Invalid index \"" + this.argument + "\" for config property \"" + this.name + "\".");
        }
    }

    public String getRawValue() {
        return (this.rawValue == null) ? "" : this.rawValue;
    }

    /**
     * The value trimmed; a leading double quote is dropped, with the closing one when there is one.
     */
    public String getValue() {
        final String value = this.getRawValue().trim();
        if (value.startsWith("\"")) {
            return value.substring(1, (value.length() > 1 && value.endsWith("\"")) ? value.length() - 1 : value.length());
        }
        return value;
    }

    public String getString() {
        return this.getValue();
    }

    public String getStringValue() {
        return this.getValue();
    }

    public String stringValue() {
        return this.getValue();
    }

    public String getValueString() {
        return this.getValue();
    }

    public String getPathValue() {
        return this.getValue();
    }

    public boolean getBoolean() {
        final String value = this.getValue().toLowerCase(Locale.ROOT);
        if (value.equals("true") || value.equals("yes") || value.equals("1")) {
            return true;
        }
        if (value.equals("false") || value.equals("no") || value.equals("0")) {
            return false;
        }
        throw new ProtocolException(202, "Invalid boolean value \"" + this.getValue() + "\" for config property \"" + this.name + "\".");
    }

    public boolean getBooleanValue() {
        return this.getBoolean();
    }

    public boolean booleanValue() {
        return this.getBoolean();
    }

    public boolean getBoolValue() {
        return this.getBoolean();
    }

    /**
     * A value with a 0x prefix is read as hex.
     */
    public long getLong() {
        final String value = this.getValue().toLowerCase(Locale.ROOT);
        try {
            return value.startsWith("0x") ? Long.parseLong(value.substring(2), 16) : Long.parseLong(value);
        }
        catch (NumberFormatException ex) {
            throw new ProtocolException(202, "Invalid numeric value \"" + this.getValue() + "\" for config property \"" + this.name + "\".");
        }
    }

    public long getLongValue() {
        return this.getLong();
    }

    public int getInt() {
        final long value = this.getLong();
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new ProtocolException(202, "Value \"" + this.getValue() + "\" is out of range for config property \"" + this.name + "\".");
        }
        return (int)value;
    }

    public int getIntValue() {
        return this.getInt();
    }

    public int intValue() {
        return this.getInt();
    }

    public int readInt() {
        return this.getInt();
    }
}
