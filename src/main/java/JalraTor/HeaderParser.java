package JalraTor;

import java.util.Vector;

/**
 * Parses CRLF-separated header fields, joining lines that continue with a leading space or tab
 * into one field.
 */
class HeaderParser
{
    private String m_rawText = "";
    private Vector m_fields = new Vector();
    private HeaderListener listener;
    private StringCursor buffer = new StringCursor();

    private static boolean isWhiteSpace(char c)
    {
        return c == ' ' || c == '\011'; //$NON-NLS-1$
    }

    HeaderParser()
    {
    }

    HeaderParser(String rawText)
    {
        setRawText(rawText);
        parse();
    }
    
    /**
     * Creates a new header parser.
     * @param listener the listener
     */
    public HeaderParser(HeaderListener listener) {
        this.listener = listener;
    }

    /**
     * Parses the specified header.
     * @param headerValue the raw header
     */
    public void parse(String headerValue) {
        // Removes a CRLF followed by a space first, so folded continuation lines join the line
        // before them before splitting.
        String data = headerValue.replaceAll("\r\n ","");
        String line;
        int next;
        // The step of two skips the CRLF pair; on the last line next equals the length and the
        // loop ends.
        for(int i = 0; i < data.length(); i = next + 2) {
            next = data.indexOf("\r\n", i);
            if(next == -1) next = data.length();
            line = data.substring(i, next).trim();

            parseLine(line);
        }
    }

    private void parseLine(String line) {
        buffer.setDelimiter(':');
        buffer.setInput(line);

        // Only the first ':' splits name from value, so later colons stay in the value.
        String name = buffer.nextToken();
        String value = buffer.remainingText();

        buffer.setDelimiter(';');
        buffer.setInput(value);

        // Without a listener the line is tokenized but nothing is reported.
        if(listener == null) return;

        // The first ';' token of the value part is the header value; any further tokens are
        // "key=value" parameters.
        if(name.length() > 0) listener.onHeader(name, buffer.hasMoreTokens() ? buffer.nextToken() : "");

        while(buffer.hasMoreTokens()) {
            CsvValue token = readToken(buffer.nextToken(), '=');
            listener.onParameter(token.value, token.unescape());
        }
    }
    private CsvValue readToken(String input, char delimiter) {
        StringCursor buffer = new StringCursor();
        CsvValue token = new CsvValue();

        buffer.setDelimiter(delimiter);
        buffer.setInput(input);

        if(buffer.hasMoreTokens()) token.value = buffer.nextToken();
        // Everything after the first '=' stays raw and is unescaped by the caller.
        token.rawValue = buffer.remainingText();

        return token;
    }

    public void setRawText(String rawText)
    {
        m_rawText = rawText;
    }

    public int size() {
        return m_fields.size();
    }

    public String getHeaderName(int index) {
        return ((NamedValue)m_fields.elementAt(index)).getName();        
    }

    public String getHeaderValue(int index) {
        return ((NamedValue)m_fields.elementAt(index)).getText();
    }

    /**
     * Parse the header field.
     */
    public void parse()
    {
        parseText(m_fields, m_rawText);
    }

    static String extractHeaderName(String line)
    {
        if ((line == null) || (line.length() == 0) || isWhiteSpace(line.charAt(0))) {
            return "";
        }

        int pos = line.indexOf(':');
        if (pos == -1)
                pos = line.length(); // Assume entire line is name with no value.
        return line.substring(0, pos);        
    }

    static String extractHeaderValue(String line)
    {
        if ((line == null) || (line.length() == 0) || isWhiteSpace(line.charAt(0))) {
            // Continuation or empty lines keep the whole text as the value; a null line here
            // throws rather than returning.
            return line.substring(0);
        }

        // A ": " separator is preferred so the single space after the colon is not kept in the
        // value.
        int pos = line.indexOf(": ");
        if (pos != -1) {
            return line.substring(pos + 2);
        }

        pos = line.indexOf(':');
        if (pos == -1) {
                return ""; // The entire line is the name and there is no value.
        }

        return line.substring(pos + 1);
    }

    /**
     * The static form of parse works with a simple Vector of NamedValue instances.
     */
    public static void parseText(Vector fields, String text)
    {
        parseInto(fields, text, null);
    }

    /**
     * The static form of parse works with a simple Vector of NamedValue instances.
     */
    public static void parseInto(Vector fields, String text, final String[] error)
    {
        fields.clear();
        if ((text == null) || (text.length() == 0)) {
            return;
        }

        String currentField;

        String fieldName, fieldValue;
        boolean inString;
        for (int pos = 0; pos < text.length(); ) {
            currentField = "";
            // Get the next field, joining together logical lines.
            while (pos < text.length()) {
                int lineEndPos = text.indexOf("\r\n", pos); //$NON-NLS-1$
                if (lineEndPos == -1) {
                    // No end of line, so it is the last field.
                    int tempPos = pos;
                    pos = text.length();
                    currentField += text.substring(tempPos);
                    break;
                }

                currentField += text.substring(pos, lineEndPos);

                // The line may be continued on the next line, if it starts
                // with a space.
                pos = lineEndPos + 2; // Skip the line end.
                // A CRLF at the very end, or one not followed by whitespace, ends the field.
                if ((pos == text.length()) || !isWhiteSpace(text.charAt(pos))) {
                    break;
                }

                // Keep the line end and continue the field onto another line.
                currentField += "\r\n"; //$NON-NLS-1$
            }
            if (currentField.length() == 0) {
                continue; // Ignore blank lines
            }

            // Find the first ':' after the field name.
            inString = false;
            int namePos = 0;
            for ( ; namePos < currentField.length(); namePos++) {
                char c = currentField.charAt(namePos);
                // A colon inside double quotes does not end the name, so quoted names may contain
                // colons.
                if (c == '"') {
                    // Toggle whether we are inside a string. We do not need
                    // to keep track of escapes because we are only looking
                    // for the first ':' after the name.
                    inString = !inString;
                }
                if ((c == ':') && !inString) {
                    // The ':' ends the header name.
                    break;
                }
            }

            // Extract the field name and field value from the current field.
            if (namePos >= currentField.length()) {
                // There was no ':', so it is an invalid field, but not the
                // end of the world.
                if (error != null) {
                    error[0] = "Invalid header line '" + currentField + "'.";
                }
                continue;
            }
            fieldName = currentField.substring(0, namePos++).trim();
            // The value starts just after the ':', trimming the value start
            // to trim any leading or trailing spaces.
            while ((namePos < currentField.length()) && isWhiteSpace(currentField.charAt(namePos))) {
                namePos++;
            }
            fieldValue = currentField.substring(namePos).trim();
            // A field whose name is blank after trimming is appended to the previous field; if it
            // is the first field, lastElement throws.
            if (fieldName.length() == 0) {
                // Fold additional value into the previous field, since this
                // one had no name.
                ((NamedValue)fields.lastElement()).appendWord(fieldValue);
            } else {
                fields.addElement(new NamedValue(fieldName, fieldValue));
            }
        }
    }

    /**
     * Each field is written as "name: value" plus CRLF; a nameless field is written as " value",
     * which parses as a continuation of the previous one.
     */
    public static String serialize(Vector fields)
    {
        String rawText = ""; //$NON-NLS-1$
        for (int i = 0; i < fields.size(); i++) {
            NamedValue field = (NamedValue)fields.elementAt(i);
            if (field.getName().length() > 0) {
                // Name field followed by ":".
                rawText += field.getName() + ":"; //$NON-NLS-1$
            }
            // Value always starts with a space.
            rawText += " " + field.getText() + "\r\n";      //$NON-NLS-1$ //$NON-NLS-2$
        }
        return rawText;
    }

    public static boolean containsHeader(Vector fieldList, String fieldName)
    {
        NamedValue field;
        for (int i = 0; i < fieldList.size(); i++) {
            field = (NamedValue)fieldList.elementAt(i);
            if (field.isNamed(fieldName)) {
                return true;
            }
        }
        return false;
    }

    public static NamedValue findHeader(Vector fieldList, String fieldName)
    {
        if (fieldList == null) {
            return null;
        }
        NamedValue field;
        for (int i = 0; i < fieldList.size(); i++) {
            field = (NamedValue)fieldList.elementAt(i);
            if (field.isNamed(fieldName)) {
                return field;
            }
        }
        return null;
    }

    public static String getHeaderValue(Vector fieldList, String fieldName)
    {
        NamedValue field = findHeader(fieldList, fieldName);
        if (field != null) {
            return field.getText();
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Removes CRLFs that are followed by a space or tab and a trailing CRLF, keeping the leading
     * whitespace; other CRLFs stay.
     */
    public static String unfold(String text)
    {
        String result = ""; //$NON-NLS-1$
        int startPos = 0, endPos;
        while (startPos < text.length()) {
            endPos = text.indexOf("\r\n", startPos); //$NON-NLS-1$
            if (endPos < 0) {
                // There is no terminating CRLF, add the line to the result.
                result += text.substring(startPos);
                break;
            }

            // Add the line to the unfolded text.
            result += text.substring(startPos, endPos);

            // A line end followed by a space or tab is folded away; a line end
            // at the very end of the text is dropped.
            if ((endPos + 2 < text.length()) &&
                !isWhiteSpace(text.charAt(endPos + 2))) {
                // Put the line end back in the result.
                result += "\r\n"; //$NON-NLS-1$
            }
            startPos = endPos + 2;

        }
        return result;
    }
}
