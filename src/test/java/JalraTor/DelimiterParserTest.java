package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DelimiterParserTest {

    @Test
    void aUnaLineSetsEachSeparatorAndASpaceMeansNone() {
        DelimiterSettings settings = new DelimiterSettings();
        DelimiterParser.parse("UNA:+,? '", settings);
        assertEquals(':', settings.getComponentSeparator());
        assertEquals('+', settings.getFieldSeparator());
        assertEquals(',', settings.getDecimalMark());
        assertEquals('?', settings.getReleaseChar());
        assertEquals('\0', settings.getRepetitionSeparator());
        assertEquals('\'', settings.getSegmentTerminator());
    }
}
