/*
 * Holds a point in time as wall-clock ticks with a kind and an optional UTC offset, and converts
 * it to and from text, epoch milliseconds, Date and Timestamp. Getters and calendar arithmetic go
 * through wall(), which reads the ticks as a LocalDateTime counted as if on UTC, and setWall,
 * which writes one back. An instant pairs that wall time with the stored offset or, without one,
 * the system zone's offset at that time. parseLoose tries epoch digits, ISO text, a time of day
 * and then fixed layouts, and formatCustom reads .NET-style letters. equals, compareTo and
 * hashCode all use sortKey, the instant's UTC ticks.
 */
package JalraTor;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and time of day held as ticks: 100-nanosecond units since 0001-01-01 00:00:00 of the
 * proleptic Gregorian calendar, counted on the wall clock.
 * <p>
 * The kind tells what the value stands for: 0 a date and time, 1 a date only, 2 a time of day
 * only. The offset, in seconds east of UTC, tells the zone of the wall clock; a value without an
 * offset is on the local zone.
 */
public class DateTimeValue implements Comparable<DateTimeValue> {
    /**
     * These three layouts are read by formatCustom's .NET rules, and their letters mean the same
     * in Java layouts.
     */
    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String TIME_PATTERN = "HH:mm:ss";
    /**
     * Used when a layout is empty, on both the .NET and the Java path of format. This works
     * because every letter in it means the same in both.
     */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final long TICKS_PER_MILLISECOND = 10000L;
    public static final long TICKS_PER_SECOND = 10000000L;
    /**
     * 86400 seconds times 10,000,000 ticks gives 864,000,000,000 ticks per day. Since ticks count
     * the wall clock, no daylight-saving change alters this length.
     */
    public static final long TICKS_PER_DAY = 86400L * TICKS_PER_SECOND;
    /** The ticks of 1970-01-01 00:00:00. */
    public static final long EPOCH_TICKS = 621355968000000000L;

    /**
     * Groups: 1 year (four digits, optional minus), 2 month, 3 day, 4 hour, 5 minute, 6 second, 7
     * a fraction of up to nine digits, 8 an offset written as Z, ±hh, ±hhmm or ±hh:mm. The time
     * part is optional, and the whole text must match.
     */
    private static final Pattern ISO = Pattern.compile(
        "(-?\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");
    /**
     * Groups: 1 hour, 2 minute, 3 second, 4 fraction, 5 an AM/PM marker in any letter case.
     */
    private static final Pattern TIME_ONLY = Pattern.compile(
        "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?\\s*([AaPp][Mm])?");
    /**
     * Java layouts that parseLoose tries in this order after ISO and time-of-day text fail. The
     * first layout whose strict parse consumes the whole text wins.
     */
    private static final String[] LOOSE_PATTERNS = {
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy hh:mm:ss a",
        "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy", "MMM dd yyyy HH:mm:ss", "MMM dd yyyy",
        "MMM dd, yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM dd HH:mm:ss zzz yyyy", "yyyyMMdd" };

    /**
     * Wall-clock ticks, never adjusted for the offset, so two values with equal ticks but
     * different offsets are different instants.
     */
    private long ticks;
    /**
     * In this class the kind changes only what toString prints; equals, compareTo and hashCode
     * ignore it.
     */
    private int kind;
    /**
     * Seconds east of UTC, or null for the system zone. For null, the offset is looked up at the
     * wall time on each use, so it follows the zone's daylight-saving rules.
     */
    private Integer offsetSeconds;

    public DateTimeValue() {
        this(System.currentTimeMillis());
    }

    public DateTimeValue(int year, int month, int day) {
        // Month is 1-based here, so 3 means March.
        this(year, month, day, 0, 0, 0, 0);
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second) {
        this(year, month, day, hour, minute, second, 0);
    }

    /**
     * LocalDateTime.of rejects out-of-range fields with a DateTimeException. The millisecond is
     * not checked, only added as ticks, so 1500 lands 1.5 seconds after the given second.
     */
    public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        this.ticks = toTicks(LocalDateTime.of(year, month, day, hour, minute, second)) + millisecond * TICKS_PER_MILLISECOND;
    }

    /**
     * The local date and time of the instant given in milliseconds since 1970-01-01 UTC.
     */
    public DateTimeValue(long epochMillis) {
        // Converted through the system zone and stored as local wall time with no offset. The
        // milliseconds survive because toTicks keeps nanos down to 100 ns.
        Instant instant = Instant.ofEpochMilli(epochMillis);
        this.ticks = toTicks(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()));
    }

    public DateTimeValue(Date date) {
        // A java.sql.Time becomes kind 2; any other Date stays kind 0.
        this(date.getTime());
        if (date instanceof Time)
            this.kind = 2;
    }

    public DateTimeValue(Timestamp timestamp) {
        this(timestamp.getTime());
        // getTime carries only whole milliseconds, so the full nanosecond field is written back
        // afterwards and then truncated to 100 ns by toTicks.
        setNanos(timestamp.getNanos());
    }

    /**
     * A value from ticks counted from 0001-01-01, or with fromYearOne off from 1970-01-01; with
     * utc the ticks count UTC time.
     */
    public DateTimeValue(long ticks, boolean utc, boolean fromYearOne) {
        // Without fromYearOne the ticks are relative to 1970-01-01, so EPOCH_TICKS is added, and 0
        // then means 1970-01-01 00:00.
        this.ticks = fromYearOne ? ticks : EPOCH_TICKS + ticks;
        if (utc)
            this.offsetSeconds = 0;
    }

    private DateTimeValue(DateTimeValue other) {
        this.ticks = other.ticks;
        this.kind = other.kind;
        this.offsetSeconds = other.offsetSeconds;
    }

    private static long toTicks(LocalDateTime wall) {
        // Counts the wall time as if it were UTC, which is plain calendar arithmetic, and drops
        // nanoseconds below 100. For one day after 1970-01-01 00:00 the result is EPOCH_TICKS +
        // 864,000,000,000.
        return EPOCH_TICKS + wall.toEpochSecond(ZoneOffset.UTC) * TICKS_PER_SECOND + wall.getNano() / 100;
    }

    private LocalDateTime wall() {
        long rel = this.ticks - EPOCH_TICKS;
        // floorDiv and floorMod keep the nanos non-negative before 1970: rel = -1 gives seconds -1
        // and nanos 999,999,900. The cast comes before the multiply, and the product fits in an
        // int because the remainder is under 10,000,000.
        long seconds = Math.floorDiv(rel, TICKS_PER_SECOND);
        int nanos = (int) Math.floorMod(rel, TICKS_PER_SECOND) * 100;
        return LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC);
    }

    private void setWall(LocalDateTime wall) {
        // The kind and offset are left as they were, so addYears, addMonths and setNanos never
        // change the zone.
        this.ticks = toTicks(wall);
    }

    // ---- factories ----

    public static DateTimeValue now() {
        return new DateTimeValue();
    }

    public static DateTimeValue current() {
        return now();
    }

    public static DateTimeValue getInstance() {
        return now();
    }

    /**
     * The value used when a date argument is missing: the current date and time.
     */
    public static DateTimeValue getDefault() {
        return now();
    }

    public static DateTimeValue createDefault() {
        return now();
    }

    public static DateTimeValue defaultDate() {
        return now();
    }

    public static DateTimeValue defaultContext() {
        return now();
    }

    public static DateTimeValue defaultOptions() {
        return now();
    }

    public static DateTimeValue defaultFormat() {
        return now();
    }

    public static DateTimeValue nowUtc() {
        // now() is local with no offset; toUtc moves it to the UTC clock and marks it with offset
        // 0.
        return now().toUtc();
    }

    /**
     * The instant given in milliseconds since 1970-01-01 UTC, as UTC time with utc, else as local
     * time.
     */
    public static DateTimeValue fromMillis(long epochMillis, boolean utc) {
        DateTimeValue v = new DateTimeValue(epochMillis);
        return utc ? v.toUtc() : v;
    }

    public static DateTimeValue fromTicks(long ticks, boolean utc) {
        return new DateTimeValue(ticks, utc, true);
    }

    public static boolean isLeapYear(int year) {
        // Gregorian rule: year 100 is not a leap year, year 400 is.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    // ---- parsing ----

    public static DateTimeValue parseDateTime(String str) throws ConnectorException {
        return parse(str);
    }

    /**
     * Reads ISO 8601 text (a date, a date and time with up to nine fraction digits and an
     * optional offset), a time of day, or one of the common date layouts.
     */
    public static DateTimeValue parse(String str) throws ConnectorException {
        // parseLoose returns null only for null or blank text. Unreadable text already throws
        // inside it with the same message.
        DateTimeValue v = parseLoose(str, false, Locale.US);
        if (v == null)
            throw new ConnectorException("ParseException", "Error parsing date value [" + str + "].");
        return v;
    }

    /**
     * Reads the text with the given layout; an empty layout reads it as parse does.
     */
    public static DateTimeValue parse(String str, String format) throws ConnectorException {
        if (format == null || format.length() == 0)
            return parse(str);
        // The layout is read in .NET letters and converted by toJavaPattern before a strict parse.
        return parseExact(str, format);
    }

    public static DateTimeValue parseExact(String str, String format) throws ConnectorException {
        // The parse is strict: a field out of range, such as minute 61, or any trailing text makes
        // it fail and throw.
        DateTimeValue v = parsePattern(str, toJavaPattern(format), Locale.US, true);
        if (v == null)
            throw new ConnectorException("ParseException", "Error parsing date value [" + str + "] with format [" + format + "].");
        return v;
    }

    public static DateTimeValue parseWithPattern(String str, String pattern) throws ConnectorException {
        return parseExact(str, pattern);
    }

    public static DateTimeValue parseWithFormat(String text, String format) throws Exception {
        if (format == null || format.length() <= 0) {
            throw new Exception("Error parsing Date value with no format.");
        }
        // Unlike parseExact, the layout here is a Java one used as is, and names such as months
        // are read in the default locale.
        DateTimeValue v = parsePattern(text, format, Locale.getDefault(), true);
        if (v == null)
            throw new Exception("Error parsing Date value [" + text + "].");
        return v;
    }

    /**
     * Reads the text as parse does; digits alone are milliseconds since 1970-01-01, counted in UTC
     * when isGmtEpoch is set, else in local time. No text gives null; text that can't be read is
     * refused.
     */
    public static DateTimeValue parseLoose(String str, boolean isGmtEpoch, Locale locale) throws ConnectorException {
        if (str == null)
            return null;
        String s = str.trim();
        if (s.length() == 0)
            return null;
        // Nine or more digits, with an optional minus, are taken as epoch milliseconds. Shorter
        // digit runs fall through to the layouts, where yyyyMMdd can read eight digits as a date.
        if (s.matches("-?\\d{9,}"))
            return fromMillis(Long.parseLong(s), isGmtEpoch);
        Matcher m = ISO.matcher(s);
        if (m.matches()) {
            // Month and day are checked by LocalDateTime.of. A value such as month 13 throws
            // DateTimeException, which is not turned into a ConnectorException.
            DateTimeValue v = new DateTimeValue(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)), 0);
            // Text with no time part yields a date-only value.
            if (m.group(4) == null)
                v.kind = 1;
            if (m.group(7) != null)
                v.setNanos(Integer.parseInt((m.group(7) + "00000000").substring(0, 9)));
            if (m.group(8) != null)
                v.offsetSeconds = parseOffset(m.group(8));
            return v;
        }
        m = TIME_ONLY.matcher(s);
        if (m.matches()) {
            int hour = Integer.parseInt(m.group(1));
            if (m.group(5) != null) {
                // 12 AM becomes hour 0 and 12 PM becomes hour 12, because 12 % 12 is 0 and PM adds
                // 12. 1 PM becomes 13. Without a marker, the hour is kept as written.
                hour = hour % 12;
                if (m.group(5).equalsIgnoreCase("pm"))
                    hour += 12;
            }
            // A time of day is stored on 0001-01-01, the first day the ticks can hold.
            DateTimeValue v = new DateTimeValue(1, 1, 1, hour, Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), 0);
            if (m.group(4) != null)
                v.setNanos(Integer.parseInt((m.group(4) + "00000000").substring(0, 9)));
            v.kind = 2;
            return v;
        }
        for (String pattern : LOOSE_PATTERNS) {
            // parsePattern returns local wall time. A zone in the text, as in the EEE ... zzz
            // layouts, therefore converts the instant to the local clock and is not kept as an
            // offset.
            DateTimeValue v = parsePattern(s, pattern, locale == null ? Locale.US : locale, true);
            if (v != null)
                return v;
        }
        throw new ConnectorException("ParseException", "Error parsing date value [" + str + "].");
    }

    /**
     * Tries each format in turn (layouts in either the .NET or the Java letters), then, unless
     * strict, reads the text as parseLoose does. With isDate the result is a date.
     */
    public static DateTimeValue parseWithFormats(String str, String[] formats, boolean isGmtEpoch, boolean preferNetFormat,
            boolean allowLoose, Locale locale, boolean isDate, boolean checkNumericRanges) throws ConnectorException {
        DateTimeValue v = null;
        if (formats != null) {
            // Stops at the first format that parses, and skips null or empty entries.
            for (int i = 0; i < formats.length && v == null; i++) {
                if (formats[i] == null || formats[i].length() == 0)
                    continue;
                String pattern = preferNetFormat ? toJavaPattern(formats[i]) : formats[i];
                v = parsePattern(str == null ? null : str.trim(), pattern, locale == null ? Locale.US : locale, true);
            }
        }
        if (v == null && allowLoose) {
            String s = str == null ? "" : str.trim();
            // With checkNumericRanges, one to eight digits are refused before loose parsing, so
            // such text is never read by a layout like yyyyMMdd.
            if (checkNumericRanges && s.matches("-?\\d{1,8}"))
                throw new ConnectorException("ParseException", "Error parsing date value [" + str + "].");
            // Empty text makes parseLoose return null, which is refused just below.
            v = parseLoose(s, isGmtEpoch, locale);
        }
        if (v == null)
            throw new ConnectorException("ParseException", "Error parsing date value [" + str + "].");
        // Only the kind changes; any time of day read from the text stays in the ticks.
        if (isDate)
            v.kind = 1;
        return v;
    }

    private static Integer parseOffset(String text) {
        if (text.equals("Z"))
            return 0;
        int sign = text.charAt(0) == '-' ? -1 : 1;
        // Offsets come as ±hh, ±hhmm or ±hh:mm. "+05:30" gives 19800, and "-08" gives -28800.
        String digits = text.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
        return sign * (hours * 3600 + minutes * 60);
    }

    /**
     * Turns the .NET layout letters that differ from Java's (f for fractions, ddd for day names,
     * z and K for the offset, t for AM/PM) into Java's; quoted text is kept.
     */
    static String toJavaPattern(String format) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
                sb.append(c);
                continue;
            }
            if (quoted) {
                sb.append(c);
                continue;
            }
            // Counts the run of equal letters, so each letter is mapped by its repeat count.
            int run = 1;
            while (i + run < format.length() && format.charAt(i + run) == c)
                run++;
            // Runs of f or F become at most SSS, since SimpleDateFormat holds only milliseconds,
            // so "fffffff" gives "SSS". ddd and dddd become day names, z and zz become x (±hh),
            // zzz or longer becomes xxx (±hh:mm), and t or tt becomes a. Other runs, such as yyyy
            // and HH, are copied unchanged.
            if (c == 'f' || c == 'F')
                sb.append("SSS".substring(0, Math.min(run, 3)));
            else if (c == 'd' && run >= 3)
                sb.append(run == 3 ? "EEE" : "EEEE");
            else if (c == 'K')
                sb.append("XXX");
            else if (c == 'z')
                sb.append(run >= 3 ? "xxx" : "x");
            else if (c == 't')
                sb.append('a');
            else
                sb.append(format, i, i + run);
            // Skips the rest of the run, since the whole run was handled at once.
            i += run - 1;
        }
        return sb.toString();
    }

    private static DateTimeValue parsePattern(String str, String pattern, Locale locale, boolean strict) {
        if (str == null)
            return null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);
            simpleDateFormat.setLenient(!strict);
            // With a ParsePosition, parse returns null instead of throwing, and the index shows
            // how much text was consumed. Any text left over counts as failure.
            ParsePosition pos = new ParsePosition(0);
            Date parse = simpleDateFormat.parse(str, pos);
            if (parse == null || pos.getIndex() != str.length())
                return null;
            // Going through Date, the result keeps only milliseconds and becomes local wall time
            // without an offset.
            DateTimeValue v = new DateTimeValue(parse.getTime());
            // A layout without hours or minutes yields a date-only value. Uppercase M is the month
            // and does not count.
            if (pattern.indexOf('H') < 0 && pattern.indexOf('h') < 0 && pattern.indexOf('m') < 0)
                v.kind = 1;
            return v;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- parts ----

    public String toDateTimeString() {
        return format(DATETIME_PATTERN);
    }

    public String toDateString() {
        return format(DATE_PATTERN);
    }

    public int getYear() {
        return wall().getYear();
    }

    public int getMonth() {
        return wall().getMonthValue();
    }

    public int getDay() {
        return wall().getDayOfMonth();
    }

    public int getDayOfMonth() {
        return getDay();
    }

    public int getHour() {
        return wall().getHour();
    }

    public int getHours() {
        return getHour();
    }

    public int getMinute() {
        return wall().getMinute();
    }

    public int getMinutes() {
        return getMinute();
    }

    public int getSecond() {
        return wall().getSecond();
    }

    public int getSeconds() {
        return getSecond();
    }

    public int getMillisecond() {
        return wall().getNano() / 1000000;
    }

    public int getSubsecond() {
        return getMillisecond();
    }

    /**
     * Adds millis milliseconds; a negative value moves back.
     */
    public void setSubsecond(int millis) {
        addMilliseconds(millis);
    }

    /**
     * The nanoseconds within the second.
     */
    public int getNanos() {
        return wall().getNano();
    }

    public int getFraction() {
        return getNanos();
    }

    public void setNanos(int nanos) {
        // withNano replaces the sub-second part, so it accepts only 0 to 999,999,999. The stored
        // value keeps nanos to 100 ns.
        setWall(wall().withNano(nanos));
    }

    public void setFraction(long nanos) {
        setNanos((int) nanos);
    }

    /**
     * The day of the week, from 0 for Sunday to 6 for Saturday.
     */
    public int getDayOfWeek() {
        // DayOfWeek counts Monday 1 to Sunday 7; % 7 turns Sunday into 0 and leaves the other days
        // unchanged.
        return wall().getDayOfWeek().getValue() % 7;
    }

    public int getWeekday() {
        return getDayOfWeek();
    }

    public int toDayNumber() {
        return getDayOfWeek();
    }

    public int getDayOfYear() {
        return wall().getDayOfYear();
    }

    /**
     * The week of the year, weeks starting on Sunday and week 1 holding January 1.
     */
    public int getWeek() {
        // jan1 is the weekday of January 1 in this value's year. If that is a Saturday (6), day of
        // year 2 gives (1 + 6) / 7 + 1 = week 2, because that Sunday starts a new week.
        int jan1 = new DateTimeValue(getYear(), 1, 1).getDayOfWeek();
        return (getDayOfYear() - 1 + jan1) / 7 + 1;
    }

    /** The ISO 8601 week of the week-based year: weeks start on Monday, week 1 holds a Thursday. */
    public int getIsoWeek() {
        return wall().get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /** The ISO 8601 day of the week, from 1 for Monday to 7 for Sunday. */
    public int getIsoDayOfWeek() {
        return wall().getDayOfWeek().getValue();
    }

    public int getIsoYear() {
        return wall().get(java.time.temporal.IsoFields.WEEK_BASED_YEAR);
    }

    public int getDaysInMonth() {
        return wall().toLocalDate().lengthOfMonth();
    }

    public int getKind() {
        return this.kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getValueType() {
        return this.kind;
    }

    public void setPrecision(int kind) {
        this.kind = kind;
    }

    /**
     * Changes only the zone the ticks are read in, not the ticks, so the instant moves by the
     * difference between the old and the new offset.
     */
    public void setOffset(int offsetSeconds) {
        this.offsetSeconds = offsetSeconds;
    }

    // ---- ticks and instants ----

    public long getTicks() {
        return this.ticks;
    }

    /**
     * Sets the value to millis milliseconds after 0001-01-01 00:00:00.
     */
    public void setTicks(long millis) {
        // The kind and offset are kept.
        this.ticks = millis * TICKS_PER_MILLISECOND;
    }

    private ZoneOffset zoneOffset() {
        // For a value with no offset, the system zone's rules give the offset at that wall time.
        // In a daylight-saving gap or overlap, they return the offset before the transition.
        if (this.offsetSeconds != null)
            return ZoneOffset.ofTotalSeconds(this.offsetSeconds);
        return ZoneId.systemDefault().getRules().getOffset(wall());
    }

    private Instant instant() {
        return wall().toInstant(zoneOffset());
    }

    /**
     * The offset of the local zone from UTC at this value, in seconds.
     */
    public int getLocalOffset() {
        // Uses the system zone at the value's instant, whatever offset the value itself carries.
        return ZoneId.systemDefault().getRules().getOffset(instant()).getTotalSeconds();
    }

    /**
     * Milliseconds since 1970-01-01 UTC.
     */
    public long getMillis() {
        return instant().toEpochMilli();
    }

    public long getTime() {
        return getMillis();
    }

    public long toMillis() {
        return getMillis();
    }

    /**
     * The ticks of the instant in UTC, which orders values of any zone.
     */
    public long sortKey() {
        // Example: 10:00 with offset +05:30 becomes the ticks of 04:30. A local value for the same
        // instant gets the same key.
        return toTicks(LocalDateTime.ofInstant(instant(), ZoneOffset.UTC));
    }

    public Date toDate() {
        return new Date(getMillis());
    }

    public Date toJavaDate() {
        return toDate();
    }

    public Timestamp toTimestamp() {
        // new Timestamp keeps only whole milliseconds; setNanos then restores the full sub-second
        // part.
        Timestamp timestamp = new Timestamp(getMillis());
        timestamp.setNanos(getNanos());
        return timestamp;
    }

    public Timestamp toSqlValue() {
        return toTimestamp();
    }

    public Timestamp getValue() {
        return toTimestamp();
    }

    /**
     * The same instant on the UTC clock.
     */
    public DateTimeValue toUtc() {
        DateTimeValue v = new DateTimeValue(this);
        // The kind is kept; only the clock changes.
        v.ticks = sortKey();
        v.offsetSeconds = 0;
        return v;
    }

    /**
     * The same wall-clock time, on a clock hours:minutes:seconds east of UTC.
     */
    public DateTimeValue withOffset(int hours, int minutes, int seconds) {
        DateTimeValue v = new DateTimeValue(this);
        // The components add as given, so for zones west of UTC every part is passed negative.
        // (-3, -30, 0) gives -12600, while (-3, 30, 0) gives -9000, that is -2:30.
        v.offsetSeconds = hours * 3600 + minutes * 60 + seconds;
        return v;
    }

    // ---- arithmetic ----

    public void addYears(int years) {
        // Goes through LocalDateTime so month lengths are honoured: adding one month to January 31
        // gives the last day of February.
        setWall(wall().plusYears(years));
    }

    public void addMonths(int months) {
        setWall(wall().plusMonths(months));
    }

    public void addDays(int days) {
        // Each day adds exactly TICKS_PER_DAY on the wall clock, so the time of day never shifts.
        // The int is widened to long by the multiply.
        this.ticks += days * TICKS_PER_DAY;
    }

    public void addHours(int hours) {
        // 3600L forces long arithmetic, so large hour counts do not overflow an int.
        this.ticks += hours * 3600L * TICKS_PER_SECOND;
    }

    public void addMinutes(int minutes) {
        this.ticks += minutes * 60L * TICKS_PER_SECOND;
    }

    public void addSeconds(long seconds) {
        this.ticks += seconds * TICKS_PER_SECOND;
    }

    public void addMilliseconds(long millis) {
        this.ticks += millis * TICKS_PER_MILLISECOND;
    }

    /**
     * This value less other, in whole units: 0 days, 1 hours, 2 minutes, 3 seconds, 4
     * milliseconds, any other unit ticks.
     */
    public long difference(DateTimeValue other, int units) {
        // Compared on UTC ticks, so values on different clocks subtract correctly. Division
        // truncates toward zero: a delta of -1.5 days gives -1 for unit 0.
        long delta = sortKey() - other.sortKey();
        switch (units) {
            case 0: return delta / TICKS_PER_DAY;
            case 1: return delta / (3600L * TICKS_PER_SECOND);
            case 2: return delta / (60L * TICKS_PER_SECOND);
            case 3: return delta / TICKS_PER_SECOND;
            case 4: return delta / TICKS_PER_MILLISECOND;
            default: return delta;
        }
    }

    public long diff(DateTimeValue other, int units) {
        return difference(other, units);
    }

    @Override
    public int compareTo(DateTimeValue other) {
        // Orders by instant only; kind and offset never break ties, in line with equals.
        return Long.compare(sortKey(), other.sortKey());
    }

    public boolean sameAs(DateTimeValue other) {
        return other != null && sortKey() == other.sortKey();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DateTimeValue && sameAs((DateTimeValue) obj);
    }

    @Override
    public int hashCode() {
        // Built from the same sortKey as equals, so equal values hash alike.
        return Long.hashCode(sortKey());
    }

    /**
     * Formats with a .NET layout: a standard one-letter format (d, D, f, F, g, G, M, O, R, s,
     * t, T, u, U, Y), "file" for the Windows file time, or a custom layout of y, M, d, H, h, m,
     * s, f, F, t, z and K with quoted literals. An empty layout gives DATETIME_PATTERN.
     */
    public String format(String str) {
        if (str == null || str.length() <= 0) {
            // DEFAULT_PATTERN is read here with .NET letters, which mean the same as in Java.
            str = DEFAULT_PATTERN;
        }
        return formatNet(str, Locale.US);
    }

    public String format(String pattern, boolean javaPattern) {
        return format(pattern, javaPattern, Locale.US);
    }

    /**
     * Formats with a Java layout, or with javaPattern off a .NET one (f for fractions, zzz for
     * the offset), in the locale's names.
     */
    public String format(String pattern, boolean javaPattern, Locale locale) {
        String p = pattern == null || pattern.length() == 0 ? DEFAULT_PATTERN : pattern;
        // The .NET path does not use SimpleDateFormat at all.
        if (!javaPattern)
            return formatNet(p, locale == null ? Locale.US : locale);
        SimpleDateFormat f = new SimpleDateFormat(p, locale == null ? Locale.US : locale);
        // The formatter's zone is the value's own offset, or the system zone's offset at the wall
        // time, so the printed fields match the stored wall clock. toDate keeps only milliseconds.
        f.setTimeZone(TimeZone.getTimeZone(zoneOffset()));
        return f.format(toDate());
    }

    /** The ticks of 1601-01-01, where Windows file times start. */
    private static final long FILE_TIME_START_TICKS = 504911232000000000L;

    private String formatNet(String pattern, Locale locale) {
        // sortKey gives UTC ticks, so subtracting the 1601 start gives 100-ns units since then, in
        // UTC.
        if (pattern.equalsIgnoreCase("file"))
            return Long.toString(sortKey() - FILE_TIME_START_TICKS);
        DateTimeValue v = this;
        // Only a single-letter layout is a standard format. A two-letter layout such as "%d" goes
        // to formatCustom as a custom layout.
        if (pattern.length() == 1) {
            char c = pattern.charAt(0);
            // R, r, u and U print UTC time, so the value is moved to the UTC clock first.
            if (c == 'R' || c == 'r' || c == 'u' || c == 'U')
                v = toUtc();
            switch (c) {
                case 'd': pattern = "MM/dd/yyyy"; break;
                case 'D': pattern = "dddd, dd MMMM yyyy"; break;
                case 'f': pattern = "dddd, dd MMMM yyyy HH:mm"; break;
                case 'F': case 'U': pattern = "dddd, dd MMMM yyyy HH:mm:ss"; break;
                case 'g': pattern = "MM/dd/yyyy HH:mm"; break;
                case 'G': pattern = "MM/dd/yyyy HH:mm:ss"; break;
                case 'M': case 'm': pattern = "MMMM dd"; break;
                case 'O': case 'o': pattern = "yyyy-MM-dd'T'HH:mm:ss.fffffffK"; break;
                case 'R': case 'r': pattern = "ddd, dd MMM yyyy HH:mm:ss 'GMT'"; break;
                case 's': pattern = "yyyy-MM-dd'T'HH:mm:ss"; break;
                case 't': pattern = "HH:mm"; break;
                case 'T': pattern = "HH:mm:ss"; break;
                case 'u': pattern = "yyyy-MM-dd HH:mm:ss'Z'"; break;
                case 'Y': case 'y': pattern = "yyyy MMMM"; break;
                // Any other single letter stays as written and is read as a custom layout, so "H"
                // prints the hour without padding.
                default: break;
            }
        }
        return v.formatCustom(pattern, locale);
    }

    private String formatCustom(String pattern, Locale locale) {
        LocalDateTime w = wall();
        java.text.DateFormatSymbols names = java.text.DateFormatSymbols.getInstance(locale);
        // The seven digits of ticks within the second, zero-padded: 1,234,567 ticks gives
        // "1234567", and "fff" takes "123". floorMod keeps the value non-negative before 1970.
        String fraction = String.format("%07d", (int) Math.floorMod(this.ticks, TICKS_PER_SECOND));
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // "%x" forces a single letter to be read as a custom specifier, so the % is skipped.
        if (pattern.length() == 2 && pattern.charAt(0) == '%')
            i = 1;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // A backslash copies the next character literally. A trailing backslash falls through
            // and is copied as an ordinary character.
            if (c == '\\' && i + 1 < pattern.length()) {
                sb.append(pattern.charAt(i + 1));
                i += 2;
                continue;
            }
            // Text between matching ' or " is copied without the quotes. An unclosed quote copies
            // the rest of the layout.
            if (c == '\'' || c == '"') {
                int end = pattern.indexOf(c, i + 1);
                if (end < 0)
                    end = pattern.length();
                sb.append(pattern, i + 1, end);
                i = end + 1;
                continue;
            }
            // n is the run length of the current letter, and each case decides its output from n.
            int n = 1;
            while (i + n < pattern.length() && pattern.charAt(i + n) == c)
                n++;
            switch (c) {
                case 'y':
                    // y and yy print the last two digits (year % 100, padded to n); yyy and longer
                    // pad the full year to n digits.
                    sb.append(n <= 2 ? pad(w.getYear() % 100, n) : pad(w.getYear(), n));
                    break;
                case 'M':
                    // MMM gives the short month name and MMMM or longer the full name. The symbol
                    // arrays start at January, hence the - 1.
                    sb.append(n <= 2 ? pad(w.getMonthValue(), n) : n == 3 ? names.getShortMonths()[w.getMonthValue() - 1]
                        : names.getMonths()[w.getMonthValue() - 1]);
                    break;
                case 'd':
                    // The weekday arrays of DateFormatSymbols put Sunday at index 1, which matches
                    // getDayOfWeek() + 1.
                    sb.append(n <= 2 ? pad(w.getDayOfMonth(), n) : n == 3 ? names.getShortWeekdays()[getDayOfWeek() + 1]
                        : names.getWeekdays()[getDayOfWeek() + 1]);
                    break;
                case 'H':
                    // Runs longer than two still print two digits.
                    sb.append(pad(w.getHour(), Math.min(n, 2)));
                    break;
                case 'h':
                    // 12-hour clock: hour 0 prints 12, and hour 13 prints 1.
                    sb.append(pad(w.getHour() % 12 == 0 ? 12 : w.getHour() % 12, Math.min(n, 2)));
                    break;
                case 'm':
                    sb.append(pad(w.getMinute(), Math.min(n, 2)));
                    break;
                case 's':
                    sb.append(pad(w.getSecond(), Math.min(n, 2)));
                    break;
                case 'f':
                    sb.append(fraction, 0, Math.min(n, 7));
                    break;
                case 'F': {
                    // F drops trailing zeros. If nothing remains, a dot just before it is removed
                    // too, so "ss.FFF" with no fraction prints "05" rather than "05.".
                    String digits = fraction.substring(0, Math.min(n, 7)).replaceAll("0+$", "");
                    if (digits.isEmpty() && sb.length() > 0 && sb.charAt(sb.length() - 1) == '.')
                        sb.setLength(sb.length() - 1);
                    sb.append(digits);
                    break;
                }
                case 't': {
                    String ampm = names.getAmPmStrings()[w.getHour() < 12 ? 0 : 1];
                    // t gives the first letter of the marker; tt or longer gives the whole marker.
                    sb.append(n == 1 ? ampm.substring(0, 1) : ampm);
                    break;
                }
                case 'z': {
                    // For offset 19800, z prints +5, zz prints +05 and zzz prints +05:30. For
                    // -28800, zzz prints -08:00.
                    int offset = zoneOffset().getTotalSeconds();
                    String sign = offset < 0 ? "-" : "+";
                    int abs = Math.abs(offset);
                    sb.append(sign).append(n == 1 ? Integer.toString(abs / 3600) : pad(abs / 3600, 2));
                    if (n >= 3)
                        sb.append(':').append(pad(abs % 3600 / 60, 2));
                    break;
                }
                case 'K':
                    // K prints Z for a UTC value and the offset, such as +05:30, for other fixed
                    // offsets. It prints nothing for a local value without an offset.
                    if (this.offsetSeconds != null && this.offsetSeconds == 0)
                        sb.append('Z');
                    else if (this.offsetSeconds != null)
                        sb.append(zoneOffset().getId());
                    break;
                default:
                    // Any other character, letter or not, is copied as many times as it repeats.
                    for (int k = 0; k < n; k++)
                        sb.append(c);
            }
            i += n;
        }
        return sb.toString();
    }

    private static String pad(int value, int width) {
        // Pads with leading zeros up to width but never truncates: pad(7, 2) is "07", and pad(123,
        // 2) stays "123".
        String s = Integer.toString(value);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < width; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    @Override
    public String toString() {
        // The layout follows the kind, so a date-only value prints without its time.
        return format(this.kind == 1 ? DATE_PATTERN : this.kind == 2 ? TIME_PATTERN : DATETIME_PATTERN);
    }
}
