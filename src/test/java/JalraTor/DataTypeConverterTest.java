package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The converter a result set reads its text values with, made from its connection's settings
 * (PageableResultSet.getValue).
 */
class DataTypeConverterTest {

	private static DataTypeConverter converter(String connectionString) {
		return DataTypeConverter.fromServerSettings(new ConnectionContext(connectionString));
	}

	@Test
	void textIsReadAsTheColumnsType() throws Exception {
		DataTypeConverter converter = converter("");
		assertEquals(42, converter.convertToObject(" 42 ", Types.INTEGER, 0));
		assertEquals(0, converter.convertToObject("", Types.INTEGER, 0));
		assertEquals("", converter.convertToObject("", Types.VARCHAR, 0));
		assertEquals(9999999999L, converter.convertToObject("9999999999", Types.BIGINT, 0));
		assertEquals(new BigDecimal("1.500"), converter.convertToObject("1.5", Types.DECIMAL, 3));
		assertEquals(true, converter.convertToObject("1", Types.BOOLEAN, 0));
		assertEquals(true, converter.convertToObject("yes", Types.BOOLEAN, 0));
		assertEquals(false, converter.convertToObject("FALSE", Types.BOOLEAN, 0));
		assertEquals(UUID.fromString("123e4567-e89b-12d3-a456-426614174000"), converter.convertToObject("123e4567-e89b-12d3-a456-426614174000", 66647, 0));
		assertEquals("2024-03-05", converter.convertToString(converter.convertToObject("2024-03-05", Types.DATE, 0)));
		assertEquals("2024-03-05T10:20:30.456", converter.convertToString(converter.convertToObject("2024-03-05 10:20:30.456", Types.TIMESTAMP, 0)).substring(0, 23));
		DateTimeValue scaled = (DateTimeValue) converter("DefaultTimestampScale=1").convertToObject("2024-03-05 10:20:30.456", Types.TIMESTAMP, 0);
		assertEquals(400, scaled.getSubsecond());
	}

	@Test
	void valuesThatCannotBeReadFailUnlessTheConnectionAsksForNull() throws Exception {
		Exception date = assertThrows(ConnectorException.class, () -> converter("").convertToObject("bad", Types.TIMESTAMP, 0));
		assertEquals("Error parsing date value [bad].", date.getMessage());
		assertThrows(ConnectorException.class, () -> converter("").convertToObject("x", Types.INTEGER, 0));

		DataTypeConverter nullDates = converter("ReplaceInvalidDatesWithNull=true");
		assertNull(nullDates.convertToObject("bad", Types.DATE, 0));
		assertNull(nullDates.convertToObject("bad", Types.TIMESTAMP, 0));
		assertThrows(ConnectorException.class, () -> nullDates.convertToObject("x", Types.BOOLEAN, 0));

		DataTypeConverter nullValues = converter("ReplaceInvalidValuesWithNull=true");
		assertNull(nullValues.convertToObject("x", Types.INTEGER, 0));
		assertNull(nullValues.convertToObject("", Types.INTEGER, 0));
	}

	@Test
	void aTimeIsReadOnTheEmptyDateValue() throws Exception {
		DataTypeConverter converter = converter("EmptyDateValue=Mar/05/2024");
		assertEquals(new DateTimeValue(2024, 3, 5, 10, 20, 30).getTicks(), ((DateTimeValue) converter.convertToObject("10:20:30", Types.TIME, 0)).getTicks());
		assertEquals(new DateTimeValue(2024, 3, 5, 12, 30, 0).getTicks(), ((DateTimeValue) converter.convertToObject("12:30 PM", Types.TIME, 0)).getTicks());
		assertEquals(new DateTimeValue(2024, 3, 5, 0, 30, 0).getTicks(), ((DateTimeValue) converter.convertToObject("12:30 am", Types.TIME, 0)).getTicks());
		assertEquals(new DateTimeValue(2024, 3, 5, 13, 30, 0).getTicks(), ((DateTimeValue) converter.convertToObject("1:30 PM", Types.TIME, 0)).getTicks());
	}
}
