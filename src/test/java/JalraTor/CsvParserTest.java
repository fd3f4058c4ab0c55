package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class CsvParserTest {

	private static Vector<Vector> parse(String delimiter, boolean skipHeader, String... chunks) {
		GroupCollector rows = new GroupCollector();
		CsvParser parser = new CsvParser(rows, delimiter, skipHeader);
		for (String chunk : chunks) {
			parser.parse(chunk.toCharArray(), 0, chunk.length());
		}
		parser.finish();
		return rows.getGroups();
	}

	private static List<Object> row(Object... values) {
		return Arrays.asList(values);
	}

	@Test
	void splitsQuotedFieldsAcrossChunksAndLineEnds() {
		Vector<Vector> rows = parse(",", false, "a,\"b,\"\"c\"\"\"", "\r\nd\"\",e\n", "f,\"g\nh\"");
		assertEquals(3, rows.size());
		assertEquals(row("a", "b,\"c\""), rows.get(0));
		assertEquals(row("d\"\"", "e"), rows.get(1));
		assertEquals(row("f", "g\nh"), rows.get(2));
	}

	@Test
	void matchesALongDelimiterSplitOverChunksAndDropsTheHeader() {
		Vector<Vector> rows = parse("||", true, "h1||h2\n1|", "|2|3\n");
		assertEquals(1, rows.size());
		assertEquals(row("1", "2|3"), rows.get(0));
	}
}
