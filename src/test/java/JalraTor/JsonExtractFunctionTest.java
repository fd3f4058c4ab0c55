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
 * JSON_EXTRACT over a column of JSON text, as a select list is applied to a source's rows
 * (ResultSetBuilder2.applyStatement): each row's document is read once and queried by path.
 */
class JsonExtractFunctionTest {

	@Test
	void aPathGivesTheNodeAsJsonOrItsTextAndNullWhereItLeadsNowhere() throws Exception {
		ConnectionContext connection = new ConnectionContext("");
		connection.registerFunction(new JsonExtractFunction());
		ColumnInfo[] schema = { new MetaInfo(0, "", "", "t", null, "doc", "doc", 12, 0, 0, 0, 0, false, false, false, true, false, false, false, null, null, null) };
		Vector<Vector> data = new Vector<Vector>();
		data.add(new Vector<Object>(Arrays.asList("{\"a\":{\"b\":[1,2,3],\"s\":\"q\\\"r\"}}")));
		data.add(new Vector<Object>(Arrays.asList("{\"a\":7}")));
		IResultSet rs = new ResultSetBuilder2(connection, null).withData(schema, data)
			.applyStatement(new SqlFormulaBuilder(), SqlParser.Parse("SELECT JSON_EXTRACT(doc, '$.a'), JSON_EXTRACT(doc, '$.a.b[1]'),"
				+ " JSON_EXTRACT(doc, '$.a.s'), JSON_EXTRACT(doc, '$.z') FROM t").getStatement(), false)
			.getResultSet();

		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next())
			rows.add(Arrays.asList(rs.getValue(0), rs.getValue(1), rs.getValue(2), rs.getValue(3)));
		assertEquals(Arrays.asList(Arrays.asList("{\"b\":[1,2,3],\"s\":\"q\\\"r\"}", "2", "q\\\"r", null), Arrays.asList("7", null, null, null)), rows);
	}
}
