package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cdata.sql.IFunction;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;

import org.junit.jupiter.api.Test;

/**
 * The string functions' rules, registered on a connection and run as a statement folds them, or as
 * a select list evaluates them through the connection's evaluation context.
 */
class StringFunctionsTest {

	private static ConnectionContext connection() {
		ConnectionContext connection = new ConnectionContext("");
		for (IFunction function : new IFunction[] { new RightFunction2(), new StuffFunction2(), new ReplaceFunction(), new ReplicateFunction(),
				new LocateFunction(), new PatIndexFunction2(), new SoundexFunction(), new ConcatFunction(), new LtrimFunction(),
				new SplitFunction(), new MaskFunction(), new UpperFunction2(), new StrFunction2() })
			connection.registerFunction(function);
		return connection;
	}

	@Test
	void stringFunctionsCutSearchAndFormatByTheirRules() throws Exception {
		assertEquals("SELECT 'ef' AS \"a\", 'ab' AS \"b\", 'aXYef' AS \"c\", 'ayby' AS \"d\", 'ababab' AS \"e\", 4 AS \"f\", 3 AS \"g\","
				+ " 'R163' AS \"h\", NULL AS \"i\", 'a ' AS \"j\", 'b' AS \"k\", '1***5' AS \"l\", NULL AS \"m\", '123.46' AS \"n\","
				+ " '3.00' AS \"o\", '-1.5' AS \"p\", '***' AS \"q\" FROM \"t\"",
			FunctionFormulaTest.fold(connection(), "SELECT RIGHT('abcdef', 2) AS a, RIGHT('ab', 5) AS b, STUFF('abcdef', 2, 3, 'XY') AS c,"
				+ " REPLACE('aXbX', 'X', 'y') AS d, REPLICATE('ab', 3) AS e, LOCATE('b', 'abcb', 3) AS f, PATINDEX('%c%', 'abcd') AS g,"
				+ " SOUNDEX('Robert') AS h, CONCAT('a', NULL) AS i, LTRIM('  a ') AS j, SPLIT('a,b,c', ',', 2) AS k, MASK('12345', '*', 1, 1) AS l,"
				+ " UPPER(NULL) AS m, STR(123.456, 7, 2) AS n, STR(2.999, 6, 2) AS o, STR(-1.5, 6, 1) AS p, STR(12345, 3) AS q FROM t"));
	}

	@Test
	void strRoundsADecimalThatADoubleHoldsJustBelowIt() throws Exception {
		assertEquals("SELECT '0.15' AS \"a\" FROM \"t\"", FunctionFormulaTest.fold(connection(), "SELECT STR(0.15, 6, 2) AS a FROM t"));
	}

	@Test
	void unicodeOfAnEmptyStringIsZero() throws Exception {
		assertEquals("SELECT 0 AS \"a\", 65 AS \"b\" FROM \"t\"", FunctionFormulaTest.fold(connection(), "SELECT UNICODE('') AS a, UNICODE('Ab') AS b FROM t"));
	}

	@Test
	void ncharAndUnicodeOfNullAreNull() throws Exception {
		assertEquals("SELECT NULL AS \"a\", NULL AS \"b\", 'A' AS \"c\" FROM \"t\"",
			FunctionFormulaTest.fold(connection(), "SELECT NCHAR(NULL) AS a, UNICODE(NULL) AS b, NCHAR(65) AS c FROM t"));
	}

	@Test
	void isAlphabeticAcceptsLettersAlone() throws Exception {
		assertEquals(1, new IsAlphabeticFunction2().evaluate(null, new Object[] { "abc" }));
		assertEquals(0, new IsAlphabeticFunction2().evaluate(null, new Object[] { "123" }));
	}

	@Test
	void aCallWithTheWrongArgumentsIsRefused() throws Exception {
		ConnectionContext connection = connection();
		for (String call : new String[] { "RIGHT('a')", "STR(1, -1)", "REPLACE('a', 'b')" }) {
			SqlFormulaColumn column = (SqlFormulaColumn) ((SqlSelectStatement) SqlParser.Parse("SELECT " + call).getStatement()).getColumns().get(0);
			assertThrows(ConnectorException.class, () -> connection.getFormulaBuilder().build(column).evaluate(connection.getEvaluationContext(), null), call);
		}
	}
}
