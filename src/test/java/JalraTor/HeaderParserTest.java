package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HeaderParserTest {

	@Test
	void theListenerHearsEachHeaderWithFoldedLinesJoined() {
		List<String> heard = new ArrayList<String>();
		HeaderParser parser = new HeaderParser(new HeaderListener() {
			public void onHeader(String name, String value) {
				heard.add(name + "=" + value.trim());
			}

			public void onParameter(String name, String value) {
				heard.add("param " + name);
			}
		});
		parser.parse("Subject: a\r\n folded\r\nTo: b@c: d");
		assertEquals(2, heard.size());
		assertEquals("Subject=afolded", heard.get(0));
		assertEquals("To=b@c: d", heard.get(1));
	}

	@Test
	void theValueIsSplitFromItsParameters() {
		List<String> heard = new ArrayList<String>();
		new HeaderParser(new HeaderListener() {
			public void onHeader(String name, String value) {
				heard.add(name + "=" + value.trim());
			}

			public void onParameter(String name, String value) {
				heard.add(name.trim() + "=" + value);
			}
		}).parse("Content-Type: text/plain; charset=utf-8");
		assertEquals("[Content-Type=text/plain, charset=utf-8]", heard.toString());
	}
}
