package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class X12ParserTest {

	private static String isa(String qualifier, String repetition, String version) {
		return "ISA*00*          *00*          *" + qualifier + "*SENDERID       *ZZ*RECEIVERID     *230101*1253*"
				+ repetition + "*" + version + "*000000905*1*T*:~";
	}

	@Test
	void headerSetsDelimitersVersionAndControlNumber() {
		X12Parser p = new X12Parser(true);
		Segment seg = p.parseHeader(null, isa("ZZ", "^", "00501"));
		assertEquals("00501", p.getName());
		assertEquals('*', p.getOptions().getFieldSeparator());
		assertEquals(':', p.getOptions().getRepetitionSeparator());
		assertEquals('~', p.getOptions().getSegmentTerminator());
		assertEquals('^', p.getOptions().getComponentSeparator());
		assertTrue(p.supportsRepetitions());
		assertEquals("000000905", p.getInterchangeControlNumber(seg));
		p.checkSegment(seg);
	}

	@Test
	void repetitionSeparatorOnlyFromVersion00402WhenEnabled() {
		X12Parser old = new X12Parser(true);
		old.parseHeader(null, isa("ZZ", "U", "00401"));
		assertEquals('\0', old.getOptions().getComponentSeparator());
		assertFalse(old.supportsRepetitions());
		X12Parser off = new X12Parser(false);
		off.parseHeader(null, isa("ZZ", "^", "00501"));
		assertEquals('\0', off.getOptions().getComponentSeparator());
	}

	@Test
	void rejectsBadHeadersAndQualifiers() {
		X12Parser p = new X12Parser(true);
		assertThrows(ProtocolException.class, () -> p.parseHeader(null, "GS*PO*A*B~"));
		assertThrows(ProtocolException.class, () -> p.parseHeader(null, isa("ZZ", "^", "00501").substring(0, 90)));
		p.setQualifierCheckEnabled(true);
		Segment seg = p.parseHeader(null, isa("QQ", "^", "00501"));
		assertThrows(ProtocolException.class, () -> p.checkSegment(seg));
		p.setQualifierCheckEnabled(false);
		p.checkSegment(seg);
	}

	@Test
	void separatorEnvelopeReadsAnUnpaddedHeaderWithLeadingZeros() {
		SeparatorEnvelopeParser p = new SeparatorEnvelopeParser(true);
		Segment seg = p.parseHeader(null, "ISA*00**00**ZZ*SENDER*ZZ*RECEIVER*230101*1253*^*501*905*1*T*>~GS*PO~");
		assertEquals("00501", p.getName());
		assertEquals("000000905", p.getInterchangeControlNumber(seg));
		assertEquals('>', p.getOptions().getRepetitionSeparator());
		assertEquals('^', p.getOptions().getComponentSeparator());
		assertTrue(p instanceof AbstractX12Dialect);
		p.checkSegment(seg);
		assertThrows(ProtocolException.class, () -> new X12Parser().checkSegment(seg));
		assertThrows(ProtocolException.class, () -> p.parseHeader(null, "ISA*00*~"));
	}
}
