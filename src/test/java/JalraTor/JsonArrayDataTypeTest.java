package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.MetaInfo;
import java.sql.Types;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class JsonArrayDataTypeTest {

	@Test
	void timestampElementsUseTheDatetimePattern() throws Exception {
		MetaInfo column = new MetaInfo(0, "", "", "t", null, "at", "at", Types.TIMESTAMP, 0, 0, 0, 0, false, false, false, true, false, false, false, null, null, null);
		JsonArrayDataType array = new JsonArrayDataType(column, null, DataTypeConverter.defaultInstance.copy(), null);
		assertEquals("[\"2024-03-01T12:00:00Z\"]", array.format(Arrays.asList(new DateTimeValue(2024, 3, 1, 12, 0, 0))));
	}
}
