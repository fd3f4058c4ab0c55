package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateFormatterTest {

	@Test
	void formatsTheInstantAsUtcWhateverTheLocalZone() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			DateFormatter formatter = new DateFormatter();
			formatter.setTime(1700000000123L);
			TextBuffer out = new TextBuffer();
			formatter.format(out, "yyyy-MM-ddTHH:mm:ss.xxx'Z'");
			assertEquals("2023-11-14T22:13:20.123Z", out.getText());
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
