package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DateTimeCodecTest {

	@Test
	void localDateTimesKeepTheirWallClockThroughNetLayouts() throws Exception {
		LocalDateTime value = LocalDateTime.of(2024, 3, 5, 14, 7, 9, 123000000);
		assertEquals("2024-03-05 14:07:09.123", DateTimeCodec.format(value, "yyyy-MM-dd HH:mm:ss.fff", Locale.US));
		assertEquals(value.withNano(0), DateTimeCodec.parse("05/03/2024 14:07:09", new String[] {"MM/dd/yyyy", "dd/MM/yyyy HH:mm:ss"}, Locale.US));
		assertEquals(value.withNano(0), DateTimeCodec.parse("2024-03-05T14:07:09", new String[0], Locale.US));
		assertThrows(ConnectorException.class, () -> DateTimeCodec.parse("not a date", null, null));
	}
}
