package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The rewrite that UpdateExecutor runs on an UPDATE when AllowNonKeyColumnInWhereClause is off:
 * criteria on columns that are neither keys nor valid in WHERE are dropped.
 */
class ColumnVisibilityModifierTest {

	private static String rewrite(String sql) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		Hashtable<String, CachedColumns> columns = new Hashtable<String, CachedColumns>();
		columns.put("t", new CachedColumns(new ColumnInfo[] {
			new ColumnInfo(0, null, null, "t", "id", 4, 10, 10, 0, false, false, false, false, false, true, false, null, null, null),
			new ColumnInfo(1, null, null, "t", "name", 12, 10, 10, 0, false, false, false, true, false, false, false, null, null, null)}));
		new ColumnVisibilityModifier(columns, parser.getStatement().getTable(), true).modify(parser);
		return SqlBuilder.createBuilder().build(parser.getStatement());
	}

	@Test
	void anAndDropsItsNonKeySideButAnOrStaysWhole() throws Exception {
		assertEquals("UPDATE \"t\" SET \"name\" = 'b' WHERE \"id\" = 1", rewrite("UPDATE t SET name = 'b' WHERE id = 1 AND name = 'a'"));
		assertEquals("UPDATE \"t\" SET \"name\" = 'b' WHERE \"id\" = 1 OR \"name\" = 'a'", rewrite("UPDATE t SET name = 'b' WHERE id = 1 OR name = 'a'"));
	}
}
