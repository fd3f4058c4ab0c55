package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonEventParserTest {

	private static final class Recorder implements JsonElementSink {
		final List<String> events = new ArrayList<String>();

		public void characters(String message) { events.add("text " + message); }
		public void endElement(String message) { events.add("end " + message); }
		public void parseError(int code, String message) { events.add("error"); }
		public void warning(String message) { events.add("warning " + message); }
		public void startElement(String message) { events.add("start " + message); }
	}

	@Test
	void reportsElementsAndQuotedValuesWithTheirEscapes() {
		Recorder sink = new Recorder();
		JsonEventParser parser = new JsonEventParser(sink, new Object());
		parser.setStrict(false);
		parser.setValidating(false);
		parser.parse("{\"a\":\"x\\\"y\",\"n\":12}");
		assertEquals(Arrays.asList("start json", "start a", "text \"x\\\"y\"", "end a", "start n", "text \"12\"", "end n", "end json"), sink.events);
	}

	@Test
	void reportsAParseErrorToTheLogWithoutThrowing() {
		Recorder sink = new Recorder();
		new JsonEventParser(sink, new Object()).parse("{\"a\":");
		assertEquals("error", sink.events.get(sink.events.size() - 1));
	}
}
