package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class JsonParserTest {

	private static Vector<ResultRow> parse(String json) throws Exception {
		JsonParser parser = new JsonParser(new OdbcDriver().createSession());
		ResultCollector2 rc = new ResultCollector2();
		parser.setCollector(rc);
		parser.setStrict(false);
		parser.parse(json, "/json");
		return rc.getResults();
	}

	@Test
	void handsEachRecordOfAnArrayToTheCollectorWithItsOwnFields() throws Exception {
		Vector<ResultRow> rows = parse("[{\"a\":\"1\",\"b\":\"x\"},{\"a\":\"2\"}]");
		assertEquals(2, rows.size());
		assertEquals("1", rows.get(0).getAttribute("a"));
		assertEquals("x", rows.get(0).getAttribute("b"));
		assertEquals("2", rows.get(1).getAttribute("a"));
		assertEquals(null, rows.get(1).getAttribute("b"));
	}

	@Test
	void keepsANestedValueOfARecordAsJsonText() throws Exception {
		Vector<ResultRow> rows = parse("{\"id\":\"7\",\"tags\":[\"x\",\"y\"]}");
		assertEquals(1, rows.size());
		assertEquals("7", rows.get(0).getAttribute("id"));
		assertEquals("[\"x\",\"y\"]", rows.get(0).getAttribute("tags"));
	}
}
