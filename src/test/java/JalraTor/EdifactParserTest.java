package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EdifactParserTest {

	@Test
	void serviceStringAdviceSetsTheDelimiters() {
		EdifactParser p = new EdifactParser();
		Segment unb = p.parseHeader(null, "UNA:+.? '\r\nUNB+UNOC:3+SENDER:14+RECEIVER:14+230101:1253+REF?+0001'");
		assertEquals(':', p.getOptions().getRepetitionSeparator());
		assertEquals('+', p.getOptions().getFieldSeparator());
		assertEquals('\'', p.getOptions().getSegmentTerminator());
		assertEquals('\0', p.getOptions().getComponentSeparator());
		assertEquals("REF+0001", p.getInterchangeControlNumber(unb));
		p.setQualifierCheckEnabled(true);
		p.checkSegment(unb);
	}

	@Test
	void repetitionSeparatorOnlyFromSyntaxVersion4WithoutAdvice() {
		EdifactParser p = new EdifactParser();
		p.parseHeader(null, "UNB+UNOC:4+S+R+230101:1200+1'");
		assertEquals('*', p.getOptions().getComponentSeparator());
		p.parseHeader(null, "UNB+UNOB:3+S+R+230101:1200+1'");
		assertEquals('\0', p.getOptions().getComponentSeparator());
	}

	@Test
	void messageHeaderNamesTheDirectory() {
		EdifactParser p = new EdifactParser();
		SegmentBuilder b = new SegmentBuilder();
		b.setDelimiters(p.getOptions());
		b.setSchema(p.getSegmentDefinition("UNH"));
		b.parse(null, "UNH+1+ORDERS:D:96A:UN'");
		Segment unh = b.getSegment();
		p.checkSegment(unh);
		assertEquals("D96A", p.getName());
		assertEquals("ORDERS", p.getTransactionType(unh));
		assertEquals("1", p.getTransactionControlNumber(unh));
	}

	@Test
	void checksTheSyntaxIdentifierOnlyWhenEnabled() {
		EdifactParser p = new EdifactParser();
		Segment unb = p.parseHeader(null, "UNB+XXXX:9+S+R+230101:1200+1'");
		p.setQualifierCheckEnabled(false);
		p.checkSegment(unb);
		p.setQualifierCheckEnabled(true);
		assertThrows(ProtocolException.class, () -> p.checkSegment(unb));
		assertThrows(ProtocolException.class, () -> p.parseHeader(null, "UNH+1+ORDERS:D:96A:UN'"));
	}
}
