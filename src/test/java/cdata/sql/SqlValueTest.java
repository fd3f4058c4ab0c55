package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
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
}
