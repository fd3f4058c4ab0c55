package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SegmentBuilderTest {

    @Test
    void elementsSplitIntoRepeatsAndPartsAndReleasedDelimitersStayData() {
        DelimiterSettings delimiters = new DelimiterSettings();
        delimiters.setFieldSeparator('*');
        delimiters.setSegmentTerminator('~');
        delimiters.setRepetitionSeparator(':');
        delimiters.setComponentSeparator('^');
        delimiters.setReleaseChar('?');
        SegmentBuilder builder = new SegmentBuilder();
        builder.setDelimiters(delimiters);
        builder.parse(null, "REF*a?*b*one^two*p1:p2~NEXT*x~");
        builder.finish();
        Segment segment = builder.getSegment();

        assertEquals("REF", segment.getSegmentName());
        assertEquals(3, segment.getElementCount());
        assertEquals("a*b", segment.getValue(0));
        ElementField repeated = segment.getElement(1);
        assertEquals(2, repeated.getExtraRepeats());
        assertEquals("one", repeated.getCurrentValue());
        ElementField composite = segment.getElement(2);
        assertEquals("p1", composite.getElementValue(0));
        assertEquals("p2", composite.getElementValue(1));
    }
}
