package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SchemaParserTest {

	@Test
	void segmentsAndLoopsNestAsTheXmlNestsThem() throws Exception {
		DataModel schema = new SchemaParser().parseString(
				"<ts name=\"850\" version=\"004010\">\n"
				+ "  <seg name=\"BEG\" tag=\"BEG\" minOccurs=\"1\" maxOccurs=\"1\"/>\n"
				+ "  <loop name=\"N1Loop\" minOccurs=\"0\" maxOccurs=\"200\">\n"
				+ "    <seg name=\"N1\" tag=\"N1\" minOccurs=\"1\" maxOccurs=\"1\"/>\n"
				+ "  </loop>\n"
				+ "</ts>");
		assertEquals("850", schema.getName());
		assertEquals("004010", schema.getVersion());
		assertEquals(2, schema.getChildCount());
		assertEquals("BEG", schema.getChild(0).getTagName());
		SchemaNode2 loop = schema.getChild(1);
		assertEquals("N1Loop", loop.getName());
		assertEquals(200, loop.getMaxOccurs());
		assertEquals("N1", loop.getChild(0).getTagName());
		assertEquals("N1", loop.getTagName());
	}

	@Test
	void textThatIsNotXmlIsRefused() {
		assertThrows(ProtocolException.class, () -> new SchemaParser().parseString("<ts name="));
	}
}
