package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class QueryParameterTest {
    @Test
    void valuesAreWrittenInTheSourceFormats() {
        QueryParameter parameter = new QueryParameter("p0", Types.TIMESTAMP, Timestamp.valueOf("2024-03-05 07:08:09.123"));
        assertEquals("2024-03-05 07:08:09.123", parameter.getValueAsString());
        parameter.setSourceDateTimeFormats(new SourceDataTimeFormats("yyyy", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "HH:mm"));
        assertEquals("05.03.2024 07:08", parameter.getValueAsString());
        parameter.setValue(java.sql.Date.valueOf("2024-03-05"));
        assertEquals("05.03.2024", parameter.getValueAsString());
        parameter.setValue(new BigDecimal("1E+3"));
        assertEquals("1000", parameter.getValueAsString());
        parameter.setValue(new byte[] {0x0f, (byte) 0xa0});
        assertEquals("0fa0", parameter.getValueAsString());
        parameter.setValue(null);
        assertNull(parameter.getValueAsString());
    }

    @Test
    void theDataTypeFollowsTheValueWhenNoneIsGiven() {
        assertEquals(Types.INTEGER, new QueryParameter("a", 5).getDataType());
        assertEquals(Types.BOOLEAN, new QueryParameter("a", Boolean.TRUE).getDataType());
        assertEquals(Types.DATE, new QueryParameter("a", java.sql.Date.valueOf("2024-01-01")).getDataType());
        assertEquals(Types.VARCHAR, new QueryParameter("a", "x").getDataType());
        assertEquals(Types.VARCHAR, new QueryParameter("a", null).getDataType());
    }
}
