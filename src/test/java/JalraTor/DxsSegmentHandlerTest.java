package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DxsSegmentHandlerTest {

    @Test
    void theHeaderGivesItsElementsVersionAndDelimiters() {
        DxsSegmentHandler handler = new DxsSegmentHandler();
        IntPair2 offsets = new IntPair2();
        offsets.y = 38;
        Segment seg = handler.parseHeader(offsets, "DXS|SENDER|DX|4020UCS|12|RECEIVER|T~");
        assertEquals("DXS", seg.getSegmentName());
        assertEquals(6, seg.getElementCount());
        assertEquals("SENDER", seg.getValue(0));
        assertEquals("RECEIVER", seg.getValue(4));
        assertEquals("T", seg.getValue(5));
        assertEquals("402", handler.getName());
        assertEquals('|', handler.getOptions().getFieldSeparator());
    }

    @Test
    void dataThatIsNotADxsSegmentIsRefused() {
        assertThrows(ProtocolException.class, () -> new DxsSegmentHandler().parseHeader(new IntPair2(), "ISA*00~"));
    }
}
