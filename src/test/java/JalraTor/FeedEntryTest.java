package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class FeedEntryTest {

	@Test
	void anEntryIsWrittenAsReadUntilItChanges() {
		XmlDocument doc = new XmlDocument(null, new Object());
		doc.loadString("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>T</title></entry></feed>");
		doc.setXPath("/feed/entry");
		FeedEntry entry = new FeedEntry(doc.current, doc.current.getParent(), -1, "<entry>as read</entry>");
		ByteQueue out = new ByteQueue();
		entry.writeTo(out);
		assertEquals("<entry>as read</entry>", new String(out.toBytes()));
		entry.dirty = true;
		Vector namespaces = new Vector();
		namespaces.add(new XmlAttribute2("http://www.w3.org/2005/Atom", "xmlns"));
		entry.setNamespaces(namespaces);
		out = new ByteQueue();
		entry.writeTo(out);
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<entry xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "\r\n\t<title>T</title>\r\n</entry>", new String(out.toBytes()));
	}

	@Test
	void aChangedEntryEscapesItsTextAndAttributeValues() {
		XmlDocument doc = new XmlDocument(null, new Object());
		doc.loadString("<feed><entry><title>A &amp; B</title><link href=\"q?a=1&amp;b=2\"/></entry></feed>");
		doc.setXPath("/feed/entry");
		FeedEntry entry = new FeedEntry(doc.current, doc.current.getParent(), -1, "");
		entry.dirty = true;
		ByteQueue out = new ByteQueue();
		entry.writeTo(out);
		String written = new String(out.toBytes());
		assertTrue(written.contains("<title>A &amp; B</title>"), written);
		assertTrue(written.contains("href=\"q?a=1&amp;b=2\""), written);
	}

	@Test
	void aNewEntryJoinsTheFeedElement() {
		XmlDocument doc = new XmlDocument(null, new Object());
		doc.loadString("<feed><id>1</id></feed>");
		FeedEntryList entries = new FeedEntryList(doc.root);
		entries.addEntry(new FeedEntry());
		assertEquals(1, entries.size());
		assertEquals("entry", doc.root.childAt(1).getName());
	}
}
