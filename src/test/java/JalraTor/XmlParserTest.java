package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class XmlParserTest {

	private static Vector<ResultRow> parse(String xml, String path, boolean strict) throws Exception {
		XmlParser parser = new XmlParser(new OdbcDriver().createSession());
		ResultCollector2 rc = new ResultCollector2();
		parser.setCollector(rc);
		parser.setStrict(strict);
		parser.parse(xml, path);
		return rc.getResults();
	}

	@Test
	void readsEachRowOfAFragmentWithItsOwnFields() throws Exception {
		Vector<ResultRow> rows = parse("<?xml version=\"1.0\"?><Row><a>1</a><b>x</b></Row><Row><a>2</a></Row>", "/Row", false);
		assertEquals(2, rows.size());
		assertEquals("1", rows.get(0).getAttribute("a"));
		assertEquals("x", rows.get(0).getAttribute("b"));
		assertEquals("2", rows.get(1).getAttribute("a"));
		assertEquals(null, rows.get(1).getAttribute("b"));
	}

	@Test
	void followsTheRecordPathUnderTheRootTag() throws Exception {
		Vector<ResultRow> rows = parse("<Data><Other><a>0</a></Other><Row><a>5</a></Row></Data>", "/Data/Row", true);
		assertEquals(1, rows.size());
		assertEquals("5", rows.get(0).getAttribute("a"));
	}

	@Test
	void refusesTextThatIsNotXml() {
		assertThrows(ConnectorException.class, () -> parse("<Row><a>1</Row>", "/Row", false));
	}
}
