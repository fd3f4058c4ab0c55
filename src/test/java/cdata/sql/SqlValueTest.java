package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class SqlValueTest
{
	@Test
	void numberLiteralsTakeTheJdbcTypeTheirTextNeeds()
	{
		assertEquals(Types.INTEGER, new SqlValue(SqlValueType.NUMBER, "-42").getDataType());
		assertEquals(Types.BIGINT, new SqlValue(SqlValueType.NUMBER, "12345678901").getDataType());
		assertEquals(Types.DECIMAL, new SqlValue(SqlValueType.NUMBER, "1.50").getDataType());
		assertEquals(Types.DOUBLE, new SqlValue(SqlValueType.NUMBER, "1e3").getDataType());
	}

	@Test
	void jdbcTypesMapToValueKinds()
	{
		assertEquals(SqlValueType.STRING, new SqlValue(Types.NVARCHAR, "x", null).getValueType());
		assertEquals(SqlValueType.DATETIME, new SqlValue(Types.DATE, "2020-01-01", null).getValueType());
		assertEquals(SqlValueType.BOOLEAN, new SqlValue(Types.BIT, "1", null).getValueType());
		assertTrue(new SqlValue(Types.INTEGER, null, null).isNull());
	}

	@Test
	void convertsTextToBooleansAndNumbers()
	{
		assertTrue(new SqlValue(SqlValueType.STRING, "yes").getValueAsBool(false));
		assertFalse(new SqlValue(SqlValueType.STRING, "0").getValueAsBool(true));
		assertTrue(new SqlValue(SqlValueType.STRING, "maybe").getValueAsBool(true));
		assertEquals(3, new SqlValue(SqlValueType.NUMBER, "3.9").getValueAsInt(-1));
		assertEquals(-1, new SqlValue(SqlValueType.STRING, "abc").getValueAsInt(-1));
		assertEquals("dflt", SqlValue.getNullValueInstance().getValueAsString("dflt"));
	}

	@Test
	void writesJavaValuesInTheSourceFormats()
	{
		SourceDataTimeFormats formats = new SourceDataTimeFormats("yyyy/MM/dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy", "HH:mm");
		Timestamp ts = Timestamp.valueOf("2021-03-04 05:06:07");
		assertEquals("2021-03-04T05:06:07", SqlValue.getValueAsString(ts, null, formats, Locale.ROOT));
		assertEquals("04.03.2021", SqlValue.getValueAsString(java.sql.Date.valueOf("2021-03-04"), null, formats, Locale.ROOT));
		assertEquals("100000000000000000000", SqlValue.getValueAsString(1e20, null, formats, Locale.ROOT));
		assertEquals("none", SqlValue.getValueAsString(null, "none", formats, Locale.ROOT));
	}
}
