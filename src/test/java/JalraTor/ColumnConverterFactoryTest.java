package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class ColumnConverterFactoryTest {

	private static Object convert(int sourceType, int targetType, Object value) throws Exception {
		return TypeConverters.findConverter(sourceType, targetType).invoke(value, new WriteOptions());
	}

	@Test
	void numbersAreCastToTheTargetNumberTypeOrWrittenAsText() throws Exception {
		assertEquals(42L, convert(Types.INTEGER, Types.BIGINT, "42"));
		assertEquals(3, convert(Types.DOUBLE, Types.INTEGER, 3.7));
		assertEquals(new BigDecimal("1.5"), convert(Types.DOUBLE, Types.DECIMAL, 1.5));
		assertEquals((short) 7, convert(Types.INTEGER, Types.SMALLINT, 7));
		assertEquals((byte) 7, convert(Types.BIGINT, Types.TINYINT, 7L));
		assertEquals(7.0f, convert(Types.INTEGER, Types.FLOAT, 7));
		assertEquals("7.5", convert(Types.DOUBLE, Types.VARCHAR, 7.5));
		assertEquals("true", convert(Types.BOOLEAN, Types.CHAR, true));
		assertNull(convert(Types.INTEGER, Types.BIGINT, null));
		assertSame(TypeConverters.IDENTITY, TypeConverters.findConverter(Types.INTEGER, Types.INTEGER));
		assertSame(TypeConverters.IDENTITY, TypeConverters.findConverter(Types.VARCHAR, Types.INTEGER));
	}

	@Test
	void datesAndTimesAreFormattedWithTheDefaultOrGivenPattern() throws Exception {
		assertEquals("2024-03-05", convert(Types.DATE, Types.VARCHAR, Date.valueOf("2024-03-05")));
		assertEquals("13:04:05.000", convert(Types.TIME, Types.VARCHAR, Time.valueOf("13:04:05")));
		WriteOptions options = new WriteOptions();
		options.userName = "yyyy/MM/dd HH:mm";
		assertEquals("2024/03/05 13:04", TypeConverters.findConverter(Types.TIMESTAMP, Types.VARCHAR)
				.invoke(Timestamp.valueOf("2024-03-05 13:04:05.123"), options));
		assertThrows(ConnectorException.class, () -> convert(Types.DATE, Types.VARCHAR, "2024-03-05"));
	}
}
