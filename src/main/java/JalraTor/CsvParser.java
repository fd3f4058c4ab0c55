package JalraTor;

/**
 * Reads delimited text as it arrives, in chunks, and hands each field to the sink, ending a group
 * at each line end. A field in double quotes may hold the delimiter, line breaks and doubled
 * quotes.
 */
class CsvParser {
    private final ResultSink4 sink;
    private final String delimiter;
    private boolean skipRecord;
    private final StringBuilder field = new StringBuilder();
    private int delimiterMatched;
    private boolean inQuotes;
    private boolean quoteSeen;
    private boolean recordStarted;
    private boolean lastWasCarriageReturn;

    /**
     * With skipHeader set, the first record is read and dropped.
     */
    public CsvParser(ResultSink4 sink, String delimiter, boolean skipHeader) {
        this.sink = sink;
        this.delimiter = delimiter == null || delimiter.length() == 0 ? "," : delimiter;
        this.skipRecord = skipHeader;
    }

    public void parse(char[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            char c = buffer[i];
            if (lastWasCarriageReturn) {
                lastWasCarriageReturn = false;
                if (c == '\n') {
                    continue;
                }
            }
            if (inQuotes) {
                if (c == '"') {
                    inQuotes = false;
                    quoteSeen = true;
                } else {
                    field.append(c);
                }
                continue;
            }
            if (c == '"') {
                // A quote right after a closing quote is an escaped quote; one at the start of a
                // field opens a quoted field. Elsewhere it is kept as text.
                if (quoteSeen) {
                    field.append('"');
                    inQuotes = true;
                    quoteSeen = false;
                } else if (field.length() == 0 && delimiterMatched == 0) {
                    inQuotes = true;
                    recordStarted = true;
                } else {
                    field.append(c);
                }
                continue;
            }
            quoteSeen = false;
            if (c == '\r' || c == '\n') {
                lastWasCarriageReturn = c == '\r';
                flushPartialDelimiter();
                if (recordStarted || field.length() > 0) {
                    endRecord();
                }
                continue;
            }
            recordStarted = true;
            if (c == delimiter.charAt(delimiterMatched)) {
                delimiterMatched++;
                if (delimiterMatched == delimiter.length()) {
                    delimiterMatched = 0;
                    endField();
                }
            } else {
                flushPartialDelimiter();
                if (c == delimiter.charAt(0)) {
                    delimiterMatched = 1;
                    if (delimiter.length() == 1) {
                        delimiterMatched = 0;
                        endField();
                    }
                } else {
                    field.append(c);
                }
            }
        }
    }

    /**
     * Hands on the last record when the text does not end with a line break.
     */
    public void finish() {
        flushPartialDelimiter();
        if (recordStarted || field.length() > 0 || inQuotes) {
            endRecord();
        }
        inQuotes = false;
        quoteSeen = false;
    }

    private void flushPartialDelimiter() {
        if (delimiterMatched > 0) {
            field.append(delimiter, 0, delimiterMatched);
            delimiterMatched = 0;
        }
    }

    private void endField() {
        if (!skipRecord) {
            sink.addValue(field.toString());
        }
        field.setLength(0);
        quoteSeen = false;
    }

    private void endRecord() {
        endField();
        if (!skipRecord) {
            sink.endGroup();
        }
        skipRecord = false;
        recordStarted = false;
    }
}
