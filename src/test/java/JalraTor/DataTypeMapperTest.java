package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class DataTypeMapperTest {

	private static MarkableByteInputStream bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return new MarkableByteInputStream(b);
	}

	@Test
	void binaryParametersAreReadInTheFormOfTheirType() throws Exception {
		assertEquals(-2, DataTypeMapper.readValue(DataTypeMapper.MYSQL_TINY, bytes(0xFE), StandardCharsets.UTF_8));
		assertEquals(65536, DataTypeMapper.readValue(DataTypeMapper.MYSQL_LONG, bytes(0, 0, 1, 0), StandardCharsets.UTF_8));
		assertEquals("h\u00e9", DataTypeMapper.readValue(DataTypeMapper.MYSQL_VAR_STRING, bytes(3, 'h', 0xC3, 0xA9), StandardCharsets.UTF_8));
		assertEquals(Timestamp.valueOf("2024-02-29 13:05:09"),
				DataTypeMapper.readValue(DataTypeMapper.MYSQL_DATETIME, bytes(7, 0xE8, 0x07, 2, 29, 13, 5, 9), StandardCharsets.UTF_8));
		assertEquals("-26:00:05", DataTypeMapper.readValue(DataTypeMapper.MYSQL_TIME, bytes(8, 1, 1, 0, 0, 0, 2, 0, 5), StandardCharsets.UTF_8));
	}

	@Test
	void typeNamesAndColumnTypesFollowMySql() {
		int[] precisionAndScale = new int[2];
		assertEquals("int", DataTypeMapper.getDataTypeName(Types.INTEGER, precisionAndScale));
		assertEquals(10, precisionAndScale[0]);
		assertEquals("varchar(40)", DataTypeMapper.getColumnType(Types.VARCHAR, 40, 0, 0));
		assertEquals("decimal(12,2)", DataTypeMapper.getColumnType(Types.DECIMAL, 0, 12, 2));
		assertEquals("tinyint(1)", DataTypeMapper.getColumnType(Types.BOOLEAN, 1, 0, 0));
		assertEquals(DataTypeMapper.MYSQL_VAR_STRING, DataTypeMapper.toMysqlType("varchar(40)"));
		assertEquals(DataTypeMapper.MYSQL_NEWDECIMAL, DataTypeMapper.toMysqlType("DECIMAL(12,2)"));
		assertEquals(DataTypeMapper.MYSQL_DATETIME, DataTypeMapper.toMysqlType(Types.TIMESTAMP));
		assertEquals("1", DataTypeMapper.convert(DataTypeMapper.MYSQL_TINY, "true"));
		assertEquals("true", DataTypeMapper.convert(DataTypeMapper.MYSQL_VAR_STRING, "true"));
	}
}
