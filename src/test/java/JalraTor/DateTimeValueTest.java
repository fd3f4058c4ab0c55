package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DateTimeValueTest {

	@Test
	void isoTextWithFractionAndOffset() throws Exception {
		DateTimeValue v = DateTimeValue.parse("2024-03-05T10:20:30.123456789+02:00");
		assertEquals(123456700, v.getNanos());
		DateTimeValue utc = v.toUtc();
		assertEquals(8, utc.getHour());
		assertEquals(DateTimeValue.parse("2024-03-05T08:20:30.1234567Z").getMillis(), v.getMillis());
		assertEquals(1, DateTimeValue.parse("2024-03-05").getKind());
		assertEquals(2, DateTimeValue.parse("7:05 PM").getKind());
		assertEquals(19, DateTimeValue.parse("7:05 PM").getHour());
		assertThrows(ConnectorException.class, () -> DateTimeValue.parse("not a date"));
	}

	@Test
	void netLayouts() throws Exception {
		DateTimeValue v = DateTimeValue.parse("2024-03-05T14:07:09.1234567");
		assertEquals("Tuesday 05 Mar 2024 02:07:09 PM .123", v.format("dddd dd MMM yyyy hh:mm:ss tt .fff"));
		assertEquals("123456700", v.format("fffffff00"));
		assertEquals("2024-03-05T14:07:09", v.format("s"));
		assertEquals("2024-03-05T14:07:09.1234567+02:00", v.withOffset(2, 0, 0).format("yyyy-MM-dd'T'HH:mm:ss.fffffffzzz"));
		assertEquals("14:07:09", v.format("HH:mm:ss.FFF").substring(0, 8));
		assertEquals(DateTimeValue.parse("1601-01-01T00:00:01Z").format("file"), "10000000");
	}

	@Test
	void ticksCountFromYearOne() {
		DateTimeValue epoch = DateTimeValue.fromTicks(DateTimeValue.EPOCH_TICKS, true);
		assertEquals(0L, epoch.getMillis());
		assertEquals(1970, epoch.getYear());
	}

	@Test
	void calendarArithmetic() throws Exception {
		DateTimeValue v = new DateTimeValue(2024, 1, 31);
		v.addMonths(1);
		assertEquals(29, v.getDay());
		assertEquals(4, v.getDayOfWeek());
		assertEquals(9, v.getWeek());
		DateTimeValue w = new DateTimeValue(2024, 3, 1, 12, 0, 0);
		assertEquals(1, w.difference(v, 0));
		assertEquals(36, w.difference(v, 1));
		DateTimeValue m = new DateTimeValue(2024, 1, 1, 0, 0, 0, 456);
		m.setSubsecond(-56);
		assertEquals(400, m.getMillisecond());
	}
}
