package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InterchangeHeaderTest {

	@Test
	void cloneKeepsItsOwnTextFields() throws Exception {
		InterchangeHeader original = new InterchangeHeader();
		original.setSender("ACME");
		InterchangeHeader copy = (InterchangeHeader) original.clone();
		assertEquals("ACME", copy.getSender());
		copy.setSender("GLOBEX");
		assertEquals("ACME", original.getSender());
	}
}
