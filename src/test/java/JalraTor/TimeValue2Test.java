package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * TimeValue2.parse, as a data access reads a TIME column's text.
 */
class TimeValue2Test {

	@Test
	void readsFractionsMeridiemsZonesAndALeadingDate() throws Exception {
		TimeValue2 fraction = TimeValue2.parse("10:30:15.5");
		assertEquals(500000000, fraction.getNanos());
		assertEquals("10:30:15.500", fraction.toString());
		assertEquals(123456789, TimeValue2.parse("10:30:15.123456789").getNanos());

		assertEquals(14, TimeValue2.parse("02:03:04 PM").getHour());
		assertEquals(11, TimeValue2.parse("11:59:59 am").getHour());
		assertEquals("10:30:15", TimeValue2.parse("2024-01-01 10:30:15").toString());

		TimeValue2 zoned = TimeValue2.parse("10:30:15+05:30");
		assertEquals(530, zoned.getZoneOffset());
		assertEquals("10:30:15+05:30", zoned.toString());
		assertEquals("10:30:15.250-08:00", TimeValue2.parse("10:30:15.25-0800").toString());
		assertEquals("10:30:15+00:00", TimeValue2.parse("10:30:15Z").toString());
	}

	@Test
	void aTimeReadWithItsDateKeepsItsTimeOfDay() {
		java.sql.Time time = new java.sql.Time(java.sql.Timestamp.valueOf("2024-03-05 10:20:30").getTime());
		assertEquals("10:20:30", TimeValue2.fromSqlTime(time).toString());
	}

	@Test
	void textThatIsNotATimeIsRefused() {
		for (String text : new String[] { "10:30:15 x", "abc", "", "10:30:15:00" })
			assertThrows(ConnectorException.class, () -> TimeValue2.parse(text), text);
	}
}
