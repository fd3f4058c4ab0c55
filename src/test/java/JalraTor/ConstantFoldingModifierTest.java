package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

/**
 * The folding of constant expressions that a statement runs before it executes
 * (BaseStatement2.evaluateExpressions), through the formulas SqlFormulaBuilder builds.
 */
class ConstantFoldingModifierTest {

	private static String fold(String sql) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		new ConstantFoldingModifier(new ConnectionContext("")).modify(parser);
		return SqlBuilder.createBuilder().build(parser.getStatement());
	}

	@Test
	void operationsFoldByTheTypeOfTheirOperands() throws Exception {
		assertEquals("SELECT 7 AS \"x\", 3 AS \"i\", 3.5 AS \"d\", -2 AS \"m\", 'ab' AS \"c\", 'ab' AS \"p\", NULL AS \"n\", \"a\" + 1 AS \"k\""
				+ " FROM \"t\" WHERE \"b\" = 6",
			fold("SELECT 1 + 2 * 3 AS x, 7 / 2 AS i, 7.0 / 2 AS d, 7 - 9 AS m, 'a' || 'b' AS c, 'a' + 'b' AS p, 1 + NULL AS n, a + 1 AS k"
				+ " FROM t WHERE b = 2 * 3"));
	}

	@Test
	void caseFoldsToTheBranchItsConditionsPick() throws Exception {
		assertEquals("SELECT 1 AS \"s\", 'b' AS \"w\", 'two' AS \"v\", 'in' AS \"i\", 'out' AS \"o\", 'y' AS \"n\", 'n' AS \"u\", 'y' AS \"r\","
				+ " CASE 2 WHEN 2 THEN 'two' END AS \"e\" FROM \"t\"",
			fold("SELECT CASE WHEN 7 > 5 THEN 1 ELSE 0 END AS s,"
				+ " CASE WHEN 1 > 2 THEN 'a' WHEN 2 > 1 THEN 'b' ELSE 'c' END AS w,"
				+ " CASE 2 WHEN 1 THEN 'one' WHEN 2 THEN 'two' ELSE 'many' END AS v,"
				+ " CASE WHEN 1 IN (3, 1) THEN 'in' ELSE 'out' END AS i,"
				+ " CASE WHEN 1 NOT IN (3, 1) THEN 'in' ELSE 'out' END AS o,"
				+ " CASE WHEN NULL > 1 OR 2 > 1 THEN 'y' ELSE 'n' END AS n,"
				+ " CASE WHEN NULL > 1 AND 2 > 1 THEN 'y' ELSE 'n' END AS u,"
				+ " CASE WHEN NOT (1 > 2) THEN 'y' ELSE 'n' END AS r,"
				+ " CASE 2 WHEN 2 THEN 'two' END AS e FROM t"));
	}

	@Test
	void aCastFoldsToItsTargetTypeAndOneThatFailsStays() throws Exception {
		assertEquals("SELECT 12 AS \"c\", '7' AS \"v\", 2 AS \"i\", CAST('x' AS INTEGER) AS \"bad\" FROM \"t\"",
			fold("SELECT CAST('12' AS INTEGER) AS c, CAST(7 AS VARCHAR) AS v, CAST(2.5 AS INTEGER) AS i, CAST('x' AS INTEGER) AS bad FROM t"));
	}

	/**
	 * A function is looked up among the connection's registered ones, then offered to the query
	 * evaluation of the connection's data access (a script data access asks the connection back).
	 */
	@Test
	void aRegisteredFunctionFoldsAndAnUnknownOneIsLeftForTheSource() throws Exception {
		ConnectionContext connection = new ConnectionContext("");
		connection.registerFunction(new UpperFunction2());
		SqlParser parser = SqlParser.Parse("SELECT UPPER('ab') AS u, MY_UDF(-2) AS a, b FROM t");
		new ConstantFoldingModifier(connection).modify(parser);
		assertEquals("SELECT 'AB' AS \"u\", MY_UDF(-2) AS \"a\", \"b\" FROM \"t\"", SqlBuilder.createBuilder().build(parser.getStatement()));
	}

	@Test
	void aCastKeepsThePrecisionAndScaleOfItsType() throws Exception {
		assertEquals("SELECT 12.30 AS \"c\", 12.35 AS \"c2\", CAST(\"a\" AS DECIMAL(5,2)) AS \"d\", CAST(\"a\" AS VARCHAR(10)) AS \"v\" FROM \"t\"",
			fold("SELECT CAST('12.3' AS DECIMAL(5,2)) AS c, CAST('12.3456' AS DECIMAL(5,2)) AS c2, CAST(a AS DECIMAL(5, 2)) AS d, a::VARCHAR(10) AS v FROM t"));
	}
}
