package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cdata.sql.ColumnInfo;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ColumnConverterFactoryTest {

	private static Object convert(int sourceType, int targetType, Object value) throws Exception {
		return TypeConverters.findConverter(sourceType, targetType).invoke(value, new WriteOptions());
	}

	@Test
	void numbersAreCastToTheTargetNumberTypeAndNumbersAndUuidsWrittenAsText() throws Exception {
		assertEquals(42L, convert(Types.INTEGER, Types.BIGINT, "42"));
		assertEquals(3, convert(Types.DOUBLE, Types.INTEGER, 3.7));
		assertEquals(new BigDecimal("1.5"), convert(Types.DOUBLE, Types.DECIMAL, 1.5));
		assertEquals((short) 7, convert(Types.INTEGER, Types.SMALLINT, 7));
		assertEquals((byte) 7, convert(Types.BIGINT, Types.TINYINT, 7L));
		assertEquals(7.0f, convert(Types.INTEGER, Types.FLOAT, 7));
		assertEquals("7.5", convert(Types.DOUBLE, Types.VARCHAR, 7.5));
		assertEquals("true", convert(Types.BOOLEAN, Types.CHAR, true));
		assertEquals("0A0B0C0D-0000-0000-0000-0000000000FF",
				convert(66647, Types.VARCHAR, java.util.UUID.fromString("0a0b0c0d-0000-0000-0000-0000000000ff")));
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

	private static ColumnInfo timestamp(int type, boolean local) {
		return new ColumnInfo(0, null, null, "t", "c", type, 0, 0, 0, false, false, false, true, false, false, false, null, null,
				Arrays.asList("IsLocalDateTime", String.valueOf(local)));
	}

	@Test
	void aLoggedLocalTimestampIsKeptOrReadInTheGivenZone() throws Exception {
		WriteOptions options = new WriteOptions();
		options.logged = true;
		options.tempDir = "+02:00";
		LocalDateTime ten = LocalDateTime.of(2024, 3, 5, 10, 0);
		ColumnInfo source = timestamp(Types.TIMESTAMP, true);
		assertSame(ten, ColumnConverterFactory.createConverter(source, timestamp(Types.TIMESTAMP, true), options, null).invoke(ten, options));
		assertEquals(Timestamp.from(Instant.parse("2024-03-05T08:00:00Z")),
				ColumnConverterFactory.createConverter(source, timestamp(Types.TIMESTAMP, false), options, null).invoke(ten, options));
		assertEquals("2024-03-05T10:00", ColumnConverterFactory.createConverter(source, timestamp(Types.VARCHAR, false), options, null).invoke(ten, options));
		options.logged = false;
		assertNull(ColumnConverterFactory.createConverter(source, timestamp(Types.TIMESTAMP, false), options, null));
	}
}
