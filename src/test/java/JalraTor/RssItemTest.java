package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RssItemTest {

	@Test
	void anItemReadFromXmlGivesItsValuesAndKeepsItsText() {
		RssItem item = new RssItem();
		String xml = "<item><title>Rates</title><link>http://example.org/r</link>"
				+ "<enclosure url=\"http://example.org/r.mp3\" length=\"12\"/></item>";
		item.findAttribute(xml);
		assertEquals("Rates", item.getValue("title"));
		assertEquals("http://example.org/r", item.getLink());
		assertEquals("12", item.getEnclosureLength());
		assertEquals(xml, item.getXml());
	}
}
