package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

/**
 * The type rules of the formulas SqlFormulaBuilder builds (CASE, ISNULL, operations, and the
 * functions whose result takes their argument's type), as a statement folds its constant
 * expressions (ConstantFoldingModifier) with the functions the application registered.
 */
class FunctionFormulaTest {

	static String fold(ConnectionContext connection, String sql) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		new ConstantFoldingModifier(connection).modify(parser);
		return SqlBuilder.createBuilder().build(parser.getStatement());
	}

	@Test
	void aDecimalKeepsItsFractionAndANullFirstArgumentGivesWayToTheSecond() throws Exception {
		assertEquals("SELECT 2.500000 AS \"c\", 1.000000 AS \"e\", 'y' AS \"n\", 'x' AS \"i\", 3 AS \"k\", NULL AS \"b\","
				+ " 0.3333333333333333333333333333333333 AS \"d\", 1.5 AS \"m\", 7 / 0 AS \"z\" FROM \"t\"",
			fold(new ConnectionContext(""), "SELECT CASE WHEN 1 = 1 THEN 2.5 ELSE 1 END AS c, CASE WHEN 1 = 2 THEN 2.5 ELSE 1 END AS e,"
				+ " CASE WHEN 1 = 2 THEN NULL ELSE 'y' END AS n, ISNULL(NULL, 'x') AS i, ISNULL(3, 'x') AS k, ISNULL(NULL, NULL) AS b,"
				+ " 1.0 / 3 AS d, 7.5 % 2 AS m, 7 / 0 AS z FROM t"));
	}

	@Test
	void aNumericFunctionTakesItsArgumentsTypeAndANullArgumentGivesNull() throws Exception {
		ConnectionContext connection = new ConnectionContext("");
		for (cdata.sql.IFunction function : new cdata.sql.IFunction[] { new PowerFunction3(), new LeastFunction(), new NegateFunction(),
				new RoundFunction(), new FloorFunction(), new SignFunction(), new TruncateFunction() })
			connection.registerFunction(function);
		assertEquals("SELECT 0 AS \"p\", 0.500000 AS \"q\", NULL AS \"r\", 2.500000 AS \"l\", 'a' AS \"s\", NULL AS \"u\", -2.5 AS \"n\","
				+ " 2.57 AS \"o\", -3 AS \"f\", -1 AS \"g\", 2.7 AS \"t\", POWER(\"a\", 2) AS \"v\" FROM \"t\"",
			fold(connection, "SELECT POWER(2, -1) AS p, POWER(2.0, -1) AS q, POWER(NULL, 2) AS r, LEAST(4, 2.5, 9) AS l, LEAST('b', 'a') AS s,"
				+ " LEAST(4, NULL, 1) AS u, NEGATE(2.5) AS n, ROUND(2.567, 2) AS o, FLOOR(-2.5) AS f, SIGN(-3) AS g, TRUNC(2.789, 1) AS t,"
				+ " POWER(a, 2) AS v FROM t"));
	}
}
