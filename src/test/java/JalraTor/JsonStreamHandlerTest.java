package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonStreamHandlerTest {

	private static final class Rows implements ResponseWriter {
		final List<RowKey> items = new ArrayList<RowKey>();

		public void beginOperation(RequestContext context) { }
		public void writeItem(RequestContext context, RowKey item) { items.add(item); }
		public void writeFooter(RequestContext context) { }
		public void writeError(RequestContext context, ConnectorException error) { }
	}

	private static InputStreamReader reader(String text) {
		return new InputStreamReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	private static JsonStreamHandler handler(Rows rows) throws Exception {
		ExecutionContext2 context = (ExecutionContext2) new OdbcDriver().createSession();
		context.getSettings().writer = rows;
		JsonStreamHandler handler = new JsonStreamHandler();
		handler.setContext(context);
		return handler;
	}

	@Test
	void readsAFlatObjectAsOneRowOfDecodedValues() throws Exception {
		Rows rows = new Rows();
		handler(rows).readFrom(reader("{\"name\":\"a\\\"b\",\"count\":3}"));
		assertEquals(1, rows.items.size());
		assertEquals("a\"b", rows.items.get(0).getAttribute("name"));
		assertEquals("3", rows.items.get(0).getAttribute("count"));
	}

	@Test
	void raisesTheParseErrorAfterReading() throws Exception {
		assertThrows(ConnectorException.class, () -> handler(new Rows()).readFrom(reader("{\"name\":")));
	}
}
