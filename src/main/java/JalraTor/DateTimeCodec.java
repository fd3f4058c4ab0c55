package JalraTor;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Locale;

/**
 * Formats and parses LocalDateTime values with the same layouts that DateTimeValue takes.
 */
class DateTimeCodec {

    /**
     * The layout uses the .NET letters; a null or empty one gives DateTimeValue's default.
     */
    static String format(LocalDateTime value, String format, Locale locale) {
        return new DateTimeValue(Timestamp.valueOf(value)).format(format, false, locale);
    }

    /**
     * Tries each layout in turn, then reads the text loosely; text that none of them reads fails.
     */
    static LocalDateTime parse(String value, String[] formats, Locale locale) throws ConnectorException {
        DateTimeValue parsed = DateTimeValue.parseWithFormats(value, formats, false, false, true, locale, false, false);
        return parsed.toTimestamp().toLocalDateTime();
    }
}
