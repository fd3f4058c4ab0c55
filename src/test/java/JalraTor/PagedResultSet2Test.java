package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The paged reader that ResultSetBuilder2.paginate puts over a page of rows: further pages come
 * from the source, and pages kept in its cache are replayed after a rewind.
 */
class PagedResultSet2Test {

	private static List<ResultRow> page(int rows) {
		List<ResultRow> page = new ArrayList<ResultRow>();
		for (int i = 0; i < rows; i++) {
			page.add(new ItemAdapter(new RowKey("row")));
		}
		return page;
	}

	/** A source that hands out the given pages, then no more. */
	private static ManagedConnection source(List<ResultRow>... pages) {
		Iterator<List<ResultRow>> next = Arrays.asList(pages).iterator();
		return new ManagedConnection() {
			public void open() { }
			public boolean isReady() { return true; }
			public String getServerVersion() { return null; }
			public List<ResultRow> getSettings() { return next.hasNext() ? next.next() : null; }
			public List<ResultRow> getDefaultSettings() { return null; }
			public CachedColumns getResultSet() { return null; }
			public Exception getLastError() { return null; }
		};
	}

	@Test
	void aCachedPageReplayedAfterARewindStartsAfterThePreviousPage() throws Exception {
		DataAccessFactory connection = new DataAccessFactory("test");
		PagedResultSet2 rs = new PagedResultSet2(connection, source(page(3), page(1)), new CachedResultSet2(connection, null, page(2)));
		rs.enableCaching(5);
		for (int pass = 0; pass < 2; pass++) {
			for (int row = 0; row < 6; row++) {
				assertTrue(rs.next());
				assertEquals(row, rs.getRow());
			}
			assertTrue(rs.absolute(-1));
		}
	}
}
