package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class RowWriterTest {

	@Test
	void itemWritesRssNamesBareAttributesOnTheirElementAndEscapedValues() throws Exception {
		RowKey row = new RowKey();
		row.setAttribute("rss:title", "a < b");
		row.setAttribute("rss:link@rel", "self");
		row.setAttribute("rss:link", "http://h/");
		row.setAttribute("count", "2");
		Hashtable namespaces = new Hashtable();
		namespaces.put("x", "xmlns:x=\"u\"");
		RowWriter writer = new RowWriter(namespaces, false, row);
		writer.indented = false;
		assertEquals("<item xmlns:x=\"u\"><title>a &lt; b</title><link rel=\"self\">http://h/</link><x:count>2</x:count></item>",
				writer.render());
	}

	@Test
	void channelHasNoWrapperAndRepeatsAValuePerIndex() throws Exception {
		RowKey row = new RowKey();
		row.setAttribute("dc:subject#1", "one");
		row.setAttribute("dc:subject#2", "two");
		RowWriter writer = new RowWriter(new Hashtable(), true, row);
		writer.indented = false;
		assertEquals("<dc:subject>one</dc:subject><dc:subject>two</dc:subject>", writer.render());
	}
}
