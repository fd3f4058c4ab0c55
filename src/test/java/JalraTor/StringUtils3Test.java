package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtils3Test {

	@Test
	void formatFillsNumberedPlaceholdersAndKeepsOthers() {
		assertEquals("a 1 b x {2} {n}", StringUtils3.format("a {0} b {1} {2} {n}", 1, "x"));
	}

	@Test
	void splitTrimsAndDropsEmptyParts() {
		assertArrayEquals(new String[] { "a", "b" }, StringUtils3.split(" a ; ;b ", true, ";", true));
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtils3.split("a,,b", ','));
		assertArrayEquals(new String[] { "a,b", "c" }, StringUtils3.split("a\\,b,c", true, new char[] { ',' }, true, true));
	}

	@Test
	void wildcardAndLikePatterns() {
		assertTrue(StringUtils3.wildcardMatch("ab*d?", "ABxxdz", true));
		assertFalse(StringUtils3.wildcardMatch("ab*d?", "ABxxdz", false));
		assertTrue(StringUtils3.matchesPattern("Orders_2024", "ord%\\_20__"));
		assertFalse(StringUtils3.matchesPattern("OrdersX2024", "ord%\\_20__"));

		StringBuilder literal = new StringBuilder();
		assertFalse(StringUtils3.hasWildcard(StringUtils3.parseLikePattern("a\\%b\\_c", new char[0], '\\'), literal));
		assertEquals("a%b_c", literal.toString());
		assertTrue(StringUtils3.hasWildcard(StringUtils3.parseLikePattern("a%", new char[0], '\\'), new StringBuilder()));
	}

	@Test
	void parsersFallBackOnlyForMissingValues() throws Exception {
		assertTrue(StringUtils3.parseBoolean(" YES ", false));
		assertFalse(StringUtils3.parseBoolean("0", true));
		assertTrue(StringUtils3.parseBoolean("", true));
		assertEquals(7, StringUtils3.parseInt(null, 7));
		assertThrows(DataFormatException.class, () -> StringUtils3.parseBoolean("maybe", true));
		assertThrows(DataFormatException.class, () -> StringUtils3.parseInt("x7", 7));
	}

	@Test
	void namesAndMasking() {
		assertEquals("order_details_2", StringUtils3.normalizeName("Order Details (2)"));
		assertEquals("Server=h;Password=********;User=u", StringUtils3.maskSensitiveParams("Server=h;Password=secret;User=u", new String[] { "password" }));
		assertTrue(StringUtils3.matchName("@Id", 1, "id", 0));
		assertFalse(StringUtils3.matchName("@Id", 1, "id", 1));
	}

	@Test
	void causesAreFoundThroughTheChain() {
		Exception e = new Exception("outer", new IllegalStateException("inner"));
		assertTrue(StringUtils3.hasCause(e, IllegalStateException.class));
		assertFalse(StringUtils3.hasCause(e, NumberFormatException.class));
		assertEquals("outer" + StringUtils3.NEWLINE + "inner", StringUtils3.getDetails(e));
	}

	@Test
	void certStoreTypesAndUtf8Checks() {
		assertEquals(2, StringUtils3.parseCertStoreType("pfxfile"));
		assertEquals(99, StringUtils3.parseCertStoreType("AUTO"));
		assertEquals(6, StringUtils3.parseCertStoreType(" 6 "));
		assertThrows(IllegalArgumentException.class, () -> StringUtils3.parseCertStoreType("PEM"));
		assertTrue(StringUtils3.isUtf8("Grüße".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		assertFalse(StringUtils3.isUtf8(new byte[] { (byte) 0xC3, 0x28 }));
	}

	@Test
	void attributeNamesAreTakenApart() {
		MatchOptions indexed = StringUtils3.parseAttributeName("Rss:Title#2", false);
		assertEquals("rss", indexed.prefix);
		assertEquals("title", indexed.name);
		assertEquals("rss:title", indexed.baseName);
		assertEquals(2, indexed.index);
		assertFalse(indexed.meta);
		MatchOptions count = StringUtils3.parseAttributeName("x@a:b#", true);
		assertNull(count.prefix);
		assertEquals(-1, count.index);
		assertTrue(count.indexed);
		assertTrue(StringUtils3.parseAttributeName("dc:*", false).meta);
		assertNull(StringUtils3.parseAttributeName("name#x", false));
		assertNull(StringUtils3.parseAttributeName("rss:", false));
	}

	@Test
	void anItemPostedToARemoteFeedIsReadBackByTheFeedParser() throws Exception {
		RowKey item = new RowKey();
		item.setAttribute("dc:title", "a < b & c");
		item.setAttribute("dc:subject#1", "one");
		item.setAttribute("dc:subject#2", "two");
		final List<RowKey> read = new ArrayList<RowKey>();
		RequestContext context = new RequestContext(null, null, new ResponseWriter() {
			public void beginOperation(RequestContext c) {
			}

			public void writeItem(RequestContext c, RowKey row) {
				read.add(row);
			}

			public void writeFooter(RequestContext c) {
			}

			public void writeError(RequestContext c, ConnectorException error) {
			}
		});
		new FeedResponseParser(context).parse(StringUtils3.serialize(item));
		assertEquals(1, read.size());
		assertEquals("a < b & c", read.get(0).getAttribute("dc:title"));
		assertEquals("two", read.get(0).getAttributeAt("dc:subject", 2));
	}

	@Test
	void rootAttributesDeclareOnlyTheNamespacesNotYetDeclared() throws Exception {
		RowKey row = new RowKey();
		row.declareNamespace("dc", "http://purl.org/dc/elements/1.1/");
		row.setAttribute("dc:title", "t");
		row.setAttribute("rss:generator", "g");
		row.setAttribute("count", "1");
		Hashtable namespaces = new Hashtable();
		namespaces.put("x", "xmlns:x=\"u\"");
		assertEquals(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"", StringUtils3.attributesOf(row, namespaces, false));
		assertEquals("", StringUtils3.attributesOf(row, namespaces, false));
		assertEquals(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:x=\"u\"", StringUtils3.attributesOf(row, namespaces, true));
	}
}
