package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TradacomsParserTest {

	@Test
	void transmissionHeaderGivesTheReference() {
		TradacomsParser p = new TradacomsParser();
		Segment stx = p.parseHeader(null, "STX=ANA:1+5000000000000:SENDER+5010000000000:RECEIVER+230101:125300+REF?'1'");
		assertEquals("REF'1", p.getInterchangeControlNumber(stx));
		p.checkSegment(stx);
		assertThrows(ProtocolException.class, () -> p.parseHeader(null, "UNB+UNOC:3'"));
		Segment bad = p.parseHeader(null, "STX=XYZ:1+A+B+230101+R'");
		assertThrows(ProtocolException.class, () -> p.checkSegment(bad));
	}

	@Test
	void messageHeaderNamesTypeAndVersion() {
		TradacomsParser p = new TradacomsParser();
		SegmentBuilder b = new SegmentBuilder();
		b.setDelimiters(p.getOptions());
		b.setSchema(p.getSegmentDefinition("MHD"));
		b.parse(null, "MHD+1+ORDHDR:9'");
		Segment mhd = b.getSegment();
		p.checkSegment(mhd);
		assertEquals("9", p.getName());
		assertEquals("ORDHDR", p.getTransactionType(mhd));
		assertEquals("1", p.getTransactionControlNumber(mhd));
	}
}
