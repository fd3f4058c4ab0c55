package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FormatterParserTest {

	@Test
	void textGivenInChunksIsReadWhenParsingFinishes() throws ConnectorException {
		FormatterParser text = new FormatterParser("a ", null, true);
		text.parse("b");
		text.finishParsing();
		assertEquals("a b", text.evaluate(null));

		FormatterParser unterminated = new FormatterParser("x [_input.", null, true);
		unterminated.parse("v | toupper");
		Exception e = assertThrows(ConfigurationException.class, unterminated::finishParsing);
		assertEquals("Malformed formatter. Evaluating x [_input.v | toupper", e.getMessage());
	}

	@Test
	void aBackslashAtTheEndOfTheTextIsKept() throws ConnectorException {
		assertEquals("C:\\dir\\", new FormatterParser("C:\\dir\\", null).evaluate(null));
	}
}
