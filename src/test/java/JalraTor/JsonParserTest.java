package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class JsonParserTest {

	@Test
	void handsEachRecordOfAnArrayToTheCollectorWithItsOwnFields() throws Exception {
		JsonParser parser = new JsonParser(new OdbcDriver().createSession());
		ResultCollector2 rc = new ResultCollector2();
		parser.setCollector(rc);
		parser.setStrict(false);
		parser.parse("[{\"a\":\"1\",\"b\":\"x\"},{\"a\":\"2\"}]", "/json");
		Vector<ResultRow> rows = rc.getResults();
		assertEquals(2, rows.size());
		assertEquals("1", rows.get(0).getAttribute("a"));
		assertEquals("x", rows.get(0).getAttribute("b"));
		assertEquals("2", rows.get(1).getAttribute("a"));
		assertEquals(null, rows.get(1).getAttribute("b"));
	}
}
