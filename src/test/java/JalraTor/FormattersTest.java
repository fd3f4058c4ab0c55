package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FormattersTest {
    private static String format(SqlNameMapper formatter, String value, String... args) throws ConnectorException {
        return formatter.format2(new String[] { value }, args);
    }

    @Test
    void hmacGivesBase64ByDefaultAndHexOnRequest() throws ConnectorException {
        String message = "The quick brown fox jumps over the lazy dog";
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                format(new HmacSha256Formatter(), message, "key", "false"));
        assertEquals("97yD9DBThCSxMpjmqm+xQ+9NWaFJRhdZl0edvC0aPNg=", format(new HmacSha256Formatter(), message, "key"));
        assertThrows(ConnectorException.class, () -> format(new HmacSha256Formatter(), message));
    }

    @Test
    void hashFormattersUseTheirOwnAlgorithm() throws ConnectorException {
        assertEquals("5d41402abc4b2a76b9719d911017c592", format(new Md5HashFormatter(), "hello", "false"));
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824",
                format(new Sha2HashFormatter(), "hello", "false"));
        assertEquals("LPJNul+wow4m6DsqxbninhsWHlwfp0JecwQzYpOLmCQ=", format(new Sha2HashFormatter(), "hello"));
    }

    @Test
    void encodingsRoundTripAndRejectBadInput() throws ConnectorException {
        assertEquals("hello", format(new Base64DecodeFormatter(), "aGVsbG8="));
        assertThrows(ConnectorException.class, () -> format(new Base64DecodeFormatter(), "a$b"));
        assertEquals("<a> A&x;", format(new XmlDecodeFormatter(), "&lt;a&gt; &#65;&amp;x;"));
        assertEquals("\"a,\"\"b\"\"\"", format(new CsvEscapeFormatter(), "a,\"b\""));
        assertEquals("plain", format(new CsvEscapeFormatter(), "plain"));
        assertEquals("it\\'s \\\"x\\\"\\n\\u003C", format(new JsEscapeFormatter(), "it's \"x\"\n<"));
    }

    @Test
    void stringFormattersFollowTheirArguments() throws ConnectorException {
        assertEquals("b", format(new SplitFormatter(), "a,b,c", ",", "2"));
        assertEquals("", format(new SplitFormatter(), "a,b,c", ",", "4"));
        assertEquals("abc...", format(new TruncateFormatter(), "abcdef", "3", "..."));
        assertEquals("ab", format(new TruncateFormatter(), "ab", "3", "..."));
        assertEquals("x-1-y", format(new RegexReplaceFormatter(), "x1y", "(\\d)", "-$1-"));
        assertEquals("one two\nthree", format(new WordWrapFormatter(), "one two three", "7"));
        assertEquals("xx", format(new TrimFormatter(), "--xx-", "-"));
        assertEquals("ff", format(new ToRadixFormatter(), "255", "16"));
        assertThrows(ConnectorException.class, () -> format(new ToRadixFormatter(), "255", "40"));
    }

    @Test
    void arrayFormattersSeeEveryValue() throws ConnectorException {
        String[] values = { "1", "2", "2", "5" };
        assertEquals("2.5", new ArrayAverageFormatter().format2(values, new String[0]));
        assertEquals("2", new ArrayModeFormatter().format2(values, new String[0]));
        assertEquals("3", new ArrayFindFormatter().format2(values, new String[] { "5" }));
        assertEquals("-1", new ArrayFindFormatter().format2(values, new String[] { "7" }));
        assertEquals("2", new ArrayMedianFunction().format2(values, new String[0]));
        assertEquals("0", new ArrayMedianFunction().format2(new String[0], new String[0]));
    }

    @Test
    void singleValueFormattersRejectSeveralValues() {
        assertThrows(ConnectorException.class,
                () -> new CsvEscapeFormatter().format2(new String[] { "a", "b" }, new String[0]));
    }

    @Test
    void dateAddMovesByThePartGiven() throws ConnectorException {
        assertEquals("2024-02-29", format(new DateAddFormatter(), "2024-01-31", "month", "1", "yyyy-MM-dd"));
        assertEquals("2024-01-24", format(new DateAddFormatter(), "2024-01-31", "ww", "-1", "yyyy-MM-dd"));
        assertThrows(ConnectorException.class, () -> format(new DateAddFormatter(), "2024-01-31", "fortnight", "1"));
        assertEquals("Wednesday", format(new WeekdayFormatter(), "2024-01-31"));
    }

    @Test
    void flattenXmlJoinsTheSelectedNodes() throws ConnectorException {
        String xml = "<r><i>a</i><i>b</i><j>c</j></r>";
        assertEquals("a,b", format(new FlattenXmlFormatter(), xml, "/r/i"));
        assertEquals("a|b", format(new FlattenXmlFormatter(), xml, "/r/i", "|"));
        assertThrows(ConnectorException.class, () -> format(new FlattenXmlFormatter(), "<r>", "/r"));
    }
}
