package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SchemaParser2Test {

    private static DataModel[] parse(String sef) {
        return new SchemaParser2().parse(new ByteArrayInputStream(sef.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void aSefFileBecomesOneModelPerSetWithItsSegmentsGroupsAndFields() {
        DataModel[] models = parse(".INI\n850,004010,X,X12-4010\n"
                + ".SETS\n850=^[!ST,M][BEG,M]{N1:200[N1,O][N3,,2]}\n"
                + ".SEGS\nST=[143,M]\nBEG=[353,M][92]+P0102\nN1=[98,M][C001]\nN3=[166,M]\n"
                + ".COMS\nC001=[355,M][1018]\n"
                + ".ELMS\n143=ID,3,3\n353=ID,2,2\n92=ID,2,2\n98=ID,2,3\n355=ID,2,2\n1018=R,1,15\n166=AN,1,55\n"
                + ".CODES\n353=00,01\n");
        assertEquals(1, models.length);
        DataModel model = models[0];
        assertEquals("X12", model.getSpecName());
        assertEquals("850", model.getDocType());
        assertEquals(3, model.getChildCount());
        Segment2 beg = (Segment2) model.getChild(1);
        assertEquals(1, beg.getMinOccurs());
        assertEquals(2, beg.getFieldCount());
        SchemaNode2 loop = model.getChild(2);
        assertEquals(200, loop.getMaxOccurs());
        assertEquals(0, loop.getMinOccurs());
        assertTrue(loop.getName().startsWith("N1"));
    }

    @Test
    void aSegmentTheSetNamesButNoSectionDefinesIsAnError() {
        assertThrows(ProtocolException.class, () -> parse(".SETS\n850=[ST,M]\n"));
    }

    @Test
    void anUnterminatedGroupReportsItsLine() {
        ProtocolException e = assertThrows(ProtocolException.class,
                () -> parse(".SETS\n850=[ST,M]{N1[N1]\n.SEGS\nST=[143,M]\n"));
        assertTrue(e.getMessage().contains("line 2"), e.getMessage());
    }
}
