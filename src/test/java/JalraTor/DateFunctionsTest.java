package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.IFunction;

import org.junit.jupiter.api.Test;

/**
 * Date arithmetic and date parts, registered on a connection and run as a statement folds them.
 */
class DateFunctionsTest {

	private static String fold(String sql) throws Exception {
		ConnectionContext connection = new ConnectionContext("");
		for (IFunction function : new IFunction[] { new DateAddFunction2(), new EomonthFunction2(), new DateFromPartsFunction2(),
				new DateTruncFunction(), new FirstDayOfWeekFunction(), new QuarterEndFunction(), new DateNameFunction2(), new MakeDateFunction(),
				new DayOfYearFunction(), new WeekFunction() })
			connection.registerFunction(function);
		return FunctionFormulaTest.fold(connection, sql);
	}

	@Test
	void dateAdditionKeepsToTheMonthsLastDayAndCrossesDays() throws Exception {
		assertEquals("SELECT '2024-02-29 00:00:00' AS \"a\", '2025-02-28 00:00:00' AS \"b\", '2023-12-25 00:00:00' AS \"c\","
				+ " '2024-01-02 00:30:00' AS \"d\", NULL AS \"e\", '2023-02-28 00:00:00' AS \"f\", '2024-02-29 00:00:00' AS \"g\","
				+ " NULL AS \"h\", DATEADD('fortnight', 1, '2024-01-01') AS \"i\" FROM \"t\"",
			fold("SELECT DATEADD('month', 1, '2024-01-31') AS a, DATEADD('year', 1, '2024-02-29') AS b, DATEADD('week', -1, '2024-01-01') AS c,"
				+ " DATEADD('minute', 90, '2024-01-01 23:00:00') AS d, DATEADD('day', NULL, '2024-01-01') AS e, EOMONTH('2023-12-15', -10) AS f,"
				+ " DATEFROMPARTS(2024, 2, 29) AS g, DATEFROMPARTS(NULL, 2, 1) AS h, DATEADD('fortnight', 1, '2024-01-01') AS i FROM t"));
	}

	@Test
	void periodsStartAndEndOnTheirBoundaries() throws Exception {
		assertEquals("SELECT '2024-04-01 00:00:00' AS \"q\", '2024-05-17 10:00:00' AS \"h\", '2001-01-01 00:00:00' AS \"c\","
				+ " '2024-05-12 00:00:00' AS \"w\", '2024-06-30 00:00:00' AS \"e\", '138' AS \"n\", '2024-02-29 00:00:00' AS \"m\","
				+ " 61 AS \"y\", 2 AS \"k\", '2024-05-06 00:00:00' AS \"ww\" FROM \"t\"",
			fold("SELECT DATE_TRUNC('2024-05-17 10:11:12', 'Q') AS q, DATE_TRUNC('2024-05-17 10:11:12', 'HH') AS h,"
				+ " DATE_TRUNC('2024-05-17 10:11:12', 'CC') AS c, FDWEEK('2024-05-17') AS w, LDQUARTER('2024-05-17') AS e,"
				+ " DATENAME('dayofyear', '2024-05-17') AS n, MAKEDATE(2024, 60) AS m, DAYOFYEAR('2024-03-01') AS y, WEEK('2024-01-07') AS k,"
				+ " DATE_TRUNC('2024-05-12', 'WW') AS ww FROM t"));
	}
}
