package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DelimiterParserTest {

    @Test
    void aUnaLineSetsTheSeparatorsThatSegmentsWrite() {
        DelimiterSettings settings = new DelimiterSettings();
        DelimiterParser.parse("UNA:+.? '", settings);
        assertEquals(':', settings.getRepetitionSeparator());
        assertEquals('+', settings.getFieldSeparator());
        assertEquals('+', settings.getDecimalMark());
        assertEquals('?', settings.getReleaseChar());
        assertEquals('\0', settings.getComponentSeparator());
        assertEquals('\'', settings.getSegmentTerminator());

        Segment segment = new Segment();
        segment.setSegmentName("UNB");
        segment.setValue(0, "UNOA");
        segment.setComponentValue(1, 0, "SENDER");
        segment.setComponentValue(1, 1, "14");
        StringBuilder out = new StringBuilder();
        segment.appendTo(settings, 0, true, out);
        assertEquals("UNB+UNOA+SENDER:14'", out.toString());
    }
}
