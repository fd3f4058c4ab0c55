package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A select list applied to the rows a source returned, as SelectQueryBase and PassthroughDataAccess
 * do through ResultSetBuilder2.applyStatement.
 */
class StatementResultSetTest {

	private static ColumnInfo column(int ordinal, String name, int type) {
		return new MetaInfo(ordinal, "", "", "t", null, name, name, type, 0, 0, 0, 0, false, false, false, true, false, false, false, null, null, null);
	}

	@Test
	void theSelectListPicksRawColumnsByNameAndComputesConstantsCaseAndCast() throws Exception {
		ColumnInfo[] schema = { column(0, "a", 4), column(1, "b", 4), column(2, "s", 12) };
		Vector<Vector> data = new Vector<Vector>();
		data.add(new Vector<Object>(Arrays.asList(7, 2, "q")));
		data.add(new Vector<Object>(Arrays.asList(8, 3, "r")));
		IResultSet rs = new ResultSetBuilder2(new ConnectionContext(""), null).withData(schema, data)
			.applyStatement(new SqlFormulaBuilder(), SqlParser.Parse("SELECT s, A AS x, 'k' AS c, CASE WHEN 1 > 2 THEN 'y' ELSE 'n' END AS w, b, CAST('12' AS INTEGER) AS n FROM t").getStatement(), false)
			.getResultSet();

		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 0; i < rs.getMetadata().length; i++)
				row.add(rs.getValue(i));
			rows.add(row);
		}
		assertEquals(Arrays.asList(Arrays.asList("q", 7, "k", "n", 2, 12), Arrays.asList("r", 8, "k", "n", 3, 12)), rows);
		assertEquals("x", rs.getMetadata()[1].getColumnAlias());
		assertEquals(12, rs.getMetadata()[3].getDataType());
	}
}
