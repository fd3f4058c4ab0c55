package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JsonWriterTest {

	@Test
	void processSelectsTheXPathThatWasSet() {
		JsonWriter json = new JsonWriter(null, new Object());
		json.setBuildDom(true);
		json.setSourceText("{\"a\":{\"b\":\"x\"},\"c\":1}");
		json.setXPath("/json/a/b");
		json.process();
		assertEquals("x", json.getXText());
	}
}
