package JalraTor;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time, formatted with java.text date patterns; a new instance holds the current time.
 */
class DateTimeValue3 {

    // Tried in order by parseAny; each must match the whole text.
    private static final String[] PATTERNS = {
        "yyyyMMddHHmmssSSSS", "yyyyMMddHHmmss", "yyMMddHHmmss", "MM/dd/yyyy HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy"
    };

    private final Date value;

    public DateTimeValue3() {
        this(new Date());
    }

    public DateTimeValue3(Date value) {
        this.value = value;
    }

    public String format5(String pattern) {
        return format(this.value, pattern);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatNow(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * Reads a date in any of the known forms, such as 20240131235959 or 01/31/2024 23:59:59, in
     * UTC or in the local time zone.
     */
    public static Date parseAny(String text, boolean utc) {
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            if (pattern.length() - countQuotes(pattern) != trimmed.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            if (utc) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        throw new ProtocolException(311, "Invalid date: " + text);
    }

    private static int countQuotes(String pattern) {
        return pattern.length() - pattern.replace("'", "").length();
    }
}
