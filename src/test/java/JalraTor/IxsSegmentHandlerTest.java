package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class IxsSegmentHandlerTest {

    @Test
    void aSingleElementHeaderGivesTheVersionAndBindsTheTransactionHeaderToTheDocument() {
        IxsSegmentHandler handler = new IxsSegmentHandler();
        Segment header = new Segment();
        header.setValue(0, "\r\nIXS02" + "SENDER" + " ".repeat(17) + "00401XYZ");
        DataModel model = new DataModel();
        handler.writeTransactionHeader(model, "810", header);
        assertEquals("02", handler.getName());
        assertEquals("810", header.getValue(0));
        assertEquals("02", header.getValue(1));
        assertEquals("00401", header.getValue(2));
        assertSame(model, handler.getSegmentDefinition("TXS").getParent());
    }
}
