package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The filter that BatchManager runs on UPDATE and DELETE statements when NormalizeBatchStatement
 * is on: criteria on non-key columns are dropped and the key criteria kept.
 */
class KeyColumnFilterTest {

	private static String normalize(String sql) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		Hashtable<String, CachedColumns> keys = new Hashtable<String, CachedColumns>();
		keys.put("t", new CachedColumns(new ColumnInfo[] {
			new ColumnInfo(0, null, null, "t", "id", 4, 10, 10, 0, false, false, false, false, false, true, false, null, null, null),
			new ColumnInfo(1, null, null, "t", "name", 12, 10, 10, 0, false, false, false, true, false, false, false, null, null, null)}));
		new KeyColumnFilter(keys, parser.getStatement().getTable()).modify(parser);
		return SqlBuilder.createBuilder().build(parser.getStatement());
	}

	@Test
	void anOrThatWouldLoseASideStaysWhole() throws Exception {
		assertEquals("DELETE FROM \"t\" WHERE \"id\" = 1", normalize("DELETE FROM t WHERE id = 1 AND name = 'a'"));
		assertEquals("DELETE FROM \"t\" WHERE \"id\" = 1 OR \"name\" = 'a'", normalize("DELETE FROM t WHERE id = 1 OR name = 'a'"));
	}

	@Test
	void twoCriteriaOnOneColumnAreMergedOnlyUnderAnd() throws Exception {
		assertEquals("DELETE FROM \"t\" WHERE \"id\" = 1", normalize("DELETE FROM t WHERE id > 0 AND id = 1"));
		assertEquals("DELETE FROM \"t\" WHERE \"id\" = 1 OR \"id\" = 2", normalize("DELETE FROM t WHERE id = 1 OR id = 2"));
	}
}
