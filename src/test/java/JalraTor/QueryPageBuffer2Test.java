package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryPageBuffer2Test {

	/** Takes the pages handed back to it, as a page source's idle pool does. */
	static class IdlePool implements PageSource {
		final List<WritablePage> returned = new ArrayList<WritablePage>();

		public void prepare(int pages, String[] partitions) {}
		public WritablePage getResult() { return null; }
		public void setResult(WritablePage task) {}
		public Page fetch(int timeout) { return null; }
		public boolean hasNext() { return false; }
		public void addBatch(WritablePage task) { returned.add(task); }
		public void close() {}
	}

	@Test
	void fillsRowsAndRefusesOneTooMany() throws Exception {
		QueryPageBuffer2 page = new QueryPageBuffer2(new IdlePool(), new String[] {"id", "name"}, 2);
		page.open();
		page.setString(0, "1");
		page.setString(1, "a");
		page.open();
		page.setString(1, "b");
		page.setStringAt(0, 1, "A");

		assertTrue(page.isOpen());
		assertEquals(2, page.getRowCount());
		assertEquals("A", page.getCell(0, 1));
		assertNull(page.getCell(1, 0));
		assertThrows(ConnectorException.class, page::open);
		assertThrows(ConnectorException.class, () -> page.getCell(2, 0));
		assertThrows(ConnectorException.class, () -> page.setString(2, "x"));
	}

	@Test
	void writesNeedAnOpenRowAndReleaseEmptiesThePage() throws Exception {
		IdlePool pool = new IdlePool();
		QueryPageBuffer2 page = new QueryPageBuffer2(pool, new String[] {"id"}, 3);
		assertThrows(ConnectorException.class, () -> page.setString(0, "1"));

		page.open();
		page.setString(0, "1");
		page.release();
		assertEquals(0, page.getRowCount());
		assertFalse(page.isOpen());
		page.open();
		assertNull(page.getCell(0, 0));

		page.release2();
		assertSame(page, pool.returned.get(0));
	}
}
