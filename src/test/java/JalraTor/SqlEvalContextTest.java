package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cdata.jdbc.jdbcodbc.JDBCODBCConnection;
import cdata.sql.ComparisonType;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IValueComparer;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A driver connection's evaluation context: the current-time values fixed for one evaluation, and
 * the comparer that the engine's comparisons go through.
 */
class SqlEvalContextTest {

	@TempDir
	Path dir;

	private Connection connection;
	private FormulaEvaluationContext context;

	@BeforeEach
	void open() throws Exception {
		connection = DriverManager.getConnection("jdbc:jdbcodbc:DRIVER=SQLite3;Database=" + dir.resolve("t.db"));
		context = ((JDBCODBCConnection) connection).cdataConnection.getEvaluationContext();
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	@Test
	void currentTimeValuesAreComputedOnceForTheEvaluation() throws Exception {
		Hashtable<String, Object> values = context.getPreEvaluateValues();
		for (String name : new String[] { "CURRENT_TIMESTAMP", "CURRENT_DATE", "CURRENT_TIME", "SYSDATETIME", "SYSUTCDATETIME", "GETDATE", "GETUTCDATE" })
			assertEquals(true, values.get(name) != null, name);
		DateTimeValue today = (DateTimeValue) values.get("CURRENT_DATE");
		assertEquals(0, today.getHour() + today.getMinute() + today.getSecond());
		assertSame(values.get("CURRENT_TIMESTAMP"), context.getPreEvaluateValues().get("CURRENT_TIMESTAMP"));
	}

	@Test
	void theComparerCoercesBothOperandsToOneKind() throws Exception {
		IValueComparer comparer = context.getComparer();
		assertEquals(true, comparer.compare(1, 1.0, ComparisonType.EQUAL));
		assertEquals(true, comparer.compare(new BigDecimal("1.50"), 1.5, ComparisonType.EQUAL));
		assertEquals(true, comparer.compare("10", 9, ComparisonType.BIGGER));
		assertEquals(false, comparer.compare("10", "9", ComparisonType.BIGGER));
		assertEquals(true, comparer.compare(2.5, 3, ComparisonType.SMALLER));
		assertNull(comparer.compare(null, 1, ComparisonType.NOT_EQUAL));
		assertEquals(true, comparer.compare(null, new Object[] { 1 }, ComparisonType.NOT_IN));
		assertEquals(true, comparer.compare(2, new Object[] { 1, null, 2 }, ComparisonType.IN));
		assertEquals(true, comparer.compare("abc", "_b%", ComparisonType.LIKE));
		assertEquals(true, comparer.compare(null, null, ComparisonType.IS));
	}

	@Test
	void dateValuesOrderAgainstTextDates() throws Exception {
		IValueComparer comparer = context.getComparer();
		Object date = context.getConverter().getValueAsObject("2024-01-02", Types.DATE, -1, null);
		assertEquals(true, comparer.compare(date, "2024-01-02", ComparisonType.EQUAL));
		assertEquals(true, comparer.compare(date, "2024-01-01", ComparisonType.BIGGER));
		assertEquals(true, comparer.compare(date, "2024-01-03", ComparisonType.SMALLER_EQUAL));
		assertEquals(false, comparer.compare(date, "2024-01-03", ComparisonType.BIGGER_EQUAL));
		Object timestamp = context.getConverter().getValueAsObject("2024-01-02 10:00:00", Types.TIMESTAMP, -1, null);
		assertEquals(true, comparer.compare(timestamp, "2024-01-02 09:59:59", ComparisonType.BIGGER));
	}
}
