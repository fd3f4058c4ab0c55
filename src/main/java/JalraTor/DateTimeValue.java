package JalraTor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeValue {
    private GregorianCalendar calendar = null;
    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String TIME_PATTERN = "HH:mm:ss";
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public DateTimeValue() {
        this.calendar = new GregorianCalendar();
    }

    public DateTimeValue(int i, int i2, int i3) {
        // Month is 1-based here; GregorianCalendar takes 0-based months, so 3 means March.
        this.calendar = new GregorianCalendar(i, i2 - 1, i3);
    }

    public DateTimeValue(int i, int i2, int i3, int i4, int i5, int i6) {
        this.calendar = new GregorianCalendar(i, i2 - 1, i3, i4, i5, i6);
    }

    public static DateTimeValue parseDateTime(String str) throws ConnectorException {
        throw new ConnectorException("parse", "TODO: Doesn't implementation in Java version.");
    }

    public static DateTimeValue parseWithFormat(String str, String str2) throws Exception {
        // A null or empty format is rejected before any parsing.
        if (str2 == null || str2.length() <= 0) {
            throw new Exception("Error parsing Date value with no format.");
        }
        Object obj = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(str2);
            // Strict parsing refuses out-of-range values such as a 13th month instead of rolling
            // them over.
            simpleDateFormat.setLenient(false);
            Date parse = simpleDateFormat.parse(str);
            // Date returns years since 1900 and 0-based months; the constructor takes a full year and 1-based month
            return new DateTimeValue(parse.getYear() + 1900, parse.getMonth() + 1, parse.getDate(), parse.getHours(), parse.getMinutes(), parse.getSeconds());
        } catch (Exception e) {
            // The cause is dropped; only the input text is reported.
            throw new Exception("Error parsing Date value [" + str + "].");
        }
    }

    public static DateTimeValue now() {
        return new DateTimeValue();
    }

    public String toDateTimeString() {
        return format(DATETIME_PATTERN);
    }

    public String toDateString() {
        return format(DATE_PATTERN);
    }

    public int getYear() {
        return this.calendar.get(1);
    }

    public int getMonth() {
        // Calendar months are 0-based, so 1 is added to give January as 1.
        return this.calendar.get(2) + 1;
    }

    public int getDay() {
        return this.calendar.get(5);
    }

    public int getHour() {
        return this.calendar.get(11);
    }

    public int getMinute() {
        return this.calendar.get(12);
    }

    public int getSecond() {
        return this.calendar.get(13);
    }

    public int getMillisecond() {
        return this.calendar.get(14);
    }

    public String format(String str) {
        // A null or empty pattern falls back to the full date and time pattern.
        if (str == null || str.length() <= 0) {
            str = DEFAULT_PATTERN;
        }
        return new SimpleDateFormat(str).format(this.calendar.getTime());
    }
}
