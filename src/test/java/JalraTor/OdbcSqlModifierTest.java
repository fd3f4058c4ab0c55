package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class OdbcSqlModifierTest {

	private static String modify(String sql) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		OdbcSqlModifier modifier = new OdbcSqlModifier();
		modifier.setOptions(new ConnectionContext(""));
		modifier.modify(parser);
		return SqlBuilder.createBuilder().build(parser.getStatement()).replace("\"", "").replaceAll("T00:00:00[^']*'", "'");
	}

	private static String range(LocalDate from, LocalDate to) {
		return "SELECT a FROM t WHERE d >= '" + from + "' AND d < '" + to + "'";
	}

	@Test
	void anEqualityWithADateLiteralBecomesTheRangeOfDaysItNames() throws Exception {
		LocalDate today = LocalDate.now();
		LocalDate weekStart = today.minusDays(today.getDayOfWeek().getValue() % 7);
		LocalDate nextQuarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1).plusMonths(3);

		assertEquals(range(today.minusDays(3), today), modify("SELECT a FROM t WHERE d = L_LAST_N_DAYS(3)"));
		assertEquals(range(weekStart.plusDays(7), weekStart.plusDays(21)), modify("SELECT a FROM t WHERE L_NEXT_N_WEEKS(2) = d"));
		assertEquals(range(nextQuarter, nextQuarter.plusMonths(3)), modify("SELECT a FROM t WHERE d = L_NEXT_N_QUARTERS(1)"));
	}

	@Test
	void anInequalityWithADateLiteralComparesWithTheEdgeOfItsRange() throws Exception {
		LocalDate today = LocalDate.now();
		LocalDate quarterStart = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);

		assertEquals("SELECT a FROM t WHERE d >= '" + today.plusDays(2) + "'", modify("SELECT a FROM t WHERE d > L_TOMORROW()"));
		assertEquals("SELECT a FROM t WHERE d < '" + quarterStart + "'", modify("SELECT a FROM t WHERE d < L_THIS_QUARTER()"));
		assertEquals("SELECT a FROM t WHERE '" + today.withDayOfMonth(1).plusMonths(2) + "' <= d",
				modify("SELECT a FROM t WHERE L_NEXT_MONTH() < d"));
		assertEquals("SELECT a FROM t WHERE d = L_NO_SUCH()", modify("SELECT a FROM t WHERE d = L_NO_SUCH()"));
	}

	@Test
	void aDateLiteralWithABadCountOrEqualToAnotherIsRefused() {
		Exception badCount = assertThrows(Exception.class, () -> modify("SELECT a FROM t WHERE d = L_LAST_N_DAYS(0)"));
		assertEquals("Invalid parameter in literal 'L_LAST_N_DAYS'", badCount.getMessage());
		Exception twoLiterals = assertThrows(Exception.class, () -> modify("SELECT a FROM t WHERE L_TODAY() = L_TOMORROW()"));
		assertEquals("Equals is not supported in date literals.", twoLiterals.getMessage());
	}

	@Test
	void aDateLiteralKeepsItsCountWhileAnotherQueryGivesTheSameLiteralAnother() throws Exception {
		ConnectionContext connection = new ConnectionContext("");
		ValueSourceBase threeDays = DateLiteralResolver.findLiteralHandler(lastNDays("3"), connection);
		DateLiteralResolver.findLiteralHandler(lastNDays("10"), connection);
		assertEquals(LocalDate.now().minusDays(3).toString(), threeDays.getValueExpression().getValueAsString().substring(0, 10));
	}

	private static SqlFormulaColumn lastNDays(String count) {
		SqlCollection<SqlExpression> parameters = new SqlCollection<SqlExpression>();
		parameters.add(new SqlValueExpression(SqlValueType.NUMBER, count));
		return new SqlFormulaColumn("L_LAST_N_DAYS", parameters);
	}

	/**
	 * An ODBC escape {fn NAME(...)} is parsed as the function "fn NAME", which the modifier maps to
	 * the source's name, its SQL_TSI_* interval to a date part.
	 */
	@Test
	void anOdbcFunctionEscapeIsMappedToTheSourcesFunction() throws Exception {
		assertEquals("SELECT UPPER(a) AS u, CONCAT(a, b), DATEADD('minute', 5, d), DATEDIFF('hour', d, e) FROM t",
				modify("SELECT {fn UCASE(a)} AS u, {fn CONCAT(a, b)}, {fn TIMESTAMPADD(SQL_TSI_MINUTE, 5, d)}, {fn TIMESTAMPDIFF(SQL_TSI_HOUR, d, e)} FROM t"));
	}
}
