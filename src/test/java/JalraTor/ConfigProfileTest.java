package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigProfileTest {

	@Test
	void xpathStepsMoveTheCurrentElement() {
		ConfigProfile doc = new ConfigProfile(null, new Object());
		doc.loadString("<opml><head><title>News</title></head>"
				+ "<body><outline text=\"a\"/><outline text=\"b\"><outline text=\"c\"/></outline></body></opml>");
		doc.setXPath("/");
		assertEquals("opml", doc.getCurrentName());
		doc.setXPath("/opml/head/title");
		assertEquals("News", doc.getText());
		doc.setXPath("/opml/body");
		assertEquals(2, doc.getChildCount());
		doc.setXPath("[2]");
		assertEquals("b", doc.getAttribute("text"));
		doc.setXPath("..");
		assertEquals("body", doc.getCurrentName());
		assertEquals("News", doc.getElement("/opml/head/title").getText());
		assertEquals("body", doc.getCurrentName());
		assertTrue(doc.hasXPath("outline[2]/outline"));
		assertFalse(doc.hasXPath("/rss"));
		assertThrows(ProtocolException.class, () -> doc.setXPath("head"));
	}
}
