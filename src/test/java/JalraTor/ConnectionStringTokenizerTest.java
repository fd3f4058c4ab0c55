package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ConnectionStringTokenizerTest {

	@Test
	void quotedValuesKeepSeparatorsAndBarePiecesHaveNoValue() {
		ConnectionStringTokenizer t = new ConnectionStringTokenizer(" Server = db1 ;Other='a=1;b=2';Flag;=x");
		ConnectionStringToken token = t.next();
		assertEquals("Server", token.name);
		assertEquals("db1", token.value);
		token = t.next();
		assertEquals("Other", token.name);
		assertEquals("a=1;b=2", token.value);
		token = t.next();
		assertEquals("Flag", token.name);
		assertNull(token.value);
		token = t.next();
		assertNull(token.name);
		assertEquals("x", token.value);
		assertNull(t.next());
	}

	@Test
	void emptyOrMissingTextGivesNoToken() {
		assertNull(new ConnectionStringTokenizer(null).next());
		assertNull(new ConnectionStringTokenizer("").next());
	}
}
