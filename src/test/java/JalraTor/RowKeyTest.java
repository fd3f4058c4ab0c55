package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RowKeyTest {

	@Test
	void indexedNamesReadAndWriteOneValue() throws Exception {
		RowKey item = new RowKey("row");
		item.appendAttribute("rss:tag", "a");
		item.appendAttribute("rss:tag", "b");
		item.setAttribute("rss:tag#2", "c");

		assertEquals(2, item.getAttributeCount("rss:tag"));
		assertEquals("a", item.getAttribute("rss:tag#1"));
		assertEquals("c", item.getAttributeAt("rss:tag", 2));
		assertNull(item.getAttribute("rss:tag#3"));
		// Without parseIndex the "#" is part of the name.
		assertNull(item.getAttribute("rss:tag#1", false));
		assertThrows(ConnectorException.class, () -> item.getAttribute("rss:tag"));
		assertThrows(ConnectorException.class, () -> item.getAttributeAt("rss:tag", 0));
	}

	@Test
	void parsedNamesReadTheValueTheyName() throws Exception {
		RowKey item = new RowKey("row");
		item.appendAttribute("rss:tag", "a");
		item.appendAttribute("rss:tag", "b");
		item.setAttribute("title", "t");

		assertEquals("b", item.getValue(StringUtils3.parseAttributeName("rss:tag#2", false), true));
		assertEquals("t", item.getValue(StringUtils3.parseAttributeName("Title", false), true));
		assertNull(item.getValue(StringUtils3.parseAttributeName("rss:tag#3", false), true));
		assertThrows(ConnectorException.class, () -> item.getValue(StringUtils3.parseAttributeName("rss:tag", false), true));
	}

	@Test
	void namesFollowTheirOrderAndThePattern() throws Exception {
		RowKey item = new RowKey();
		item.setAttribute("b:x", "1");
		item.setAttribute("a:y", "2");
		item.setAttribute("b:z", "3");

		assertEquals(Arrays.asList("b:x", "a:y", "b:z"), item.getAttributeNames(null, true));
		assertEquals(Arrays.asList("b:x", "b:z"), item.getAttributeNames("b:*", true));
		assertEquals(Arrays.asList(), item.getAttributeNames("b:*", false));

		item.removeAttribute("x", "b");
		assertEquals(Arrays.asList("a:y", "b:z"), item.getAttributeNames("*"));
		item.removeAttribute("*");
		assertEquals(0, item.getAttributeNames(null, true).size());
	}

	@Test
	void mergeKeepsWhatIsSetAndOverwriteReplacesIt() throws Exception {
		RowKey source = new RowKey();
		source.setAttribute("name", "source");
		source.setAttribute("extra", "e");
		source.declareNamespace("x", "urn:x");

		RowKey target = new RowKey();
		target.setAttribute("name", "target");
		target.merge(source);
		assertEquals("target", target.getAttribute("name"));
		assertEquals("e", target.getAttribute("extra"));
		assertEquals("urn:x", target.namespaceOf("x"));

		target.copyFrom(source, true);
		assertEquals("source", target.getAttribute("name"));
	}
}
