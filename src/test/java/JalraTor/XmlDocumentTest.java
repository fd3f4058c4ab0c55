package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XmlDocumentTest {

	@Test
	void xpathStepsMoveTheCurrentElement() {
		XmlDocument doc = new XmlDocument(null, new Object());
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

	@Test
	void anElementsMarkupIsReadBackFromTheText() {
		XmlDocument doc = new XmlDocument(null, new Object());
		doc.loadString("<rss>\r\n  <item xmlns:dc=\"urn:dc\" a=\"1\"><title>T</title><dc:x/></item>\n</rss>");
		XmlElement item = doc.getElement("/rss/item");
		assertEquals("<item xmlns:dc=\"urn:dc\" a=\"1\"><title>T</title><dc:x/></item>",
				doc.getRange(item.getDepth(), item.getCount()));
		assertEquals("<title>T</title><dc:x/>", doc.getInnerXml(item.getDepth(), item.getCount()));
		XmlElement empty = doc.getElement("/rss/item/[2]");
		assertEquals("", doc.getInnerXml(empty.getDepth(), empty.getCount()));
		assertEquals("urn:dc", ((XmlAttribute2) item.getNamespaces().get(0)).getUri());
	}

	@Test
	void readValueLeavesTheBufferOnlyWhenLenient() {
		XmlDocument doc = new XmlDocument(null, new Object());
		doc.loadString("<TrustResponse><CertStatus>Accepted</CertStatus></TrustResponse>");
		TextBuffer value = new TextBuffer();
		doc.readValue("/TrustResponse/CertStatus", value);
		assertEquals("Accepted", value.getText());
		assertThrows(ProtocolException.class, () -> doc.readValue("/TrustResponse/ReasonForRejection", value));
		doc.setLenient(true);
		doc.readValue("/TrustResponse/ReasonForRejection", value);
		assertEquals("Accepted", value.getText());
	}
	@Test
	void textPushedInPiecesIsReportedAsItArrives() {
		StringBuilder events = new StringBuilder();
		XmlDocumentHandler handler = (XmlDocumentHandler) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] { XmlDocumentHandler.class }, (proxy, method, args) -> {
					events.append(method.getName()).append(':').append(args[args.length > 2 ? 1 : 0])
							.append(args.length == 4 && (Boolean) args[3] ? "/ " : " ");
					return null;
				});
		XmlDocument doc = new XmlDocument(handler, null);
		char[] text = "<a><b x=\"1\">hi</b><c/></a>".toCharArray();
		doc.input(text, 0, 14);
		assertEquals("onStartElement:a onStartElement:b ", events.toString());
		doc.input(text, 14, text.length - 14);
		assertEquals("onStartElement:a onStartElement:b onText:hi onEndElement:b onStartElement:c onEndElement:c onEndElement:a ",
				events.toString());
		doc.setXPath("/a/c");
		assertEquals("/[1]/[2]", doc.getXPath());
		doc.setXPath("/a");
		assertEquals("<a><b x=\"1\">hi</b><c/></a>", doc.getCurrentXml());
		events.setLength(0);
		doc.loadString("<a><c/></a>");
		assertEquals("onStartElement:a onStartElement:c/ onEndElement:c/ onEndElement:a ", events.toString());
		doc.input("<a><b>".toCharArray(), 0, 6);
		assertThrows(ProtocolException.class, () -> doc.input("</a>".toCharArray(), 0, 4));
	}

	@Test
	void elementsWithoutANamespaceTakeTheDefault() {
		XmlDocument doc = new XmlDocument(null, new Object());
		doc.setDefaultNamespace("urn:atom");
		doc.loadString("<feed><x:id xmlns:x=\"urn:x\"/></feed>");
		assertEquals("urn:atom", doc.root.getUri());
		assertEquals("urn:x", doc.getElement("/feed/[1]").getUri());
		doc.release();
		assertFalse(doc.hasXPath("/feed"));
	}

	@Test
	void externalEntitiesAreResolvedThroughTheCatalog(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir)
			throws Exception {
		java.nio.file.Files.writeString(dir.resolve("e.ent"), "hello");
		java.nio.file.Path catalog = dir.resolve("catalog.xml");
		java.nio.file.Files.writeString(catalog, "<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">"
				+ "<system systemId=\"http://nowhere.invalid/e.ent\" uri=\"" + dir.resolve("e.ent").toUri() + "\"/></catalog>");
		XmlDocument doc = new XmlDocument(null, new Object());
		doc.setCatalog(catalog.toString());
		doc.loadString("<!DOCTYPE a [<!ENTITY e SYSTEM \"http://nowhere.invalid/e.ent\">]><a>&e;</a>");
		assertEquals("hello", doc.getText());
	}
}
