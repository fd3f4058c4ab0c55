package JalraTor;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wraps a Calendar built in the default time zone; year, month and day are read from it, so
 * comparisons ignore the time of day.
 */
public class FlexDate {

    /**
     * One cache shared by every static parse call in the process.
     */
    private static DateFormatCache formatCache = new DateFormatCache();

    private Calendar calendar;

    private FlexDate(Date date, TimeZone timeZone, Locale locale) {
        calendar = Calendar.getInstance(timeZone, locale);
        calendar.setTime(date);
    }

    public static DateFormat getDateFormat(String format) {
        return formatCache.findFormat(format);
    }

    public static FlexDate parseDefault(String value) throws ConnectorException {
        return parse(value, null, null, null, formatCache);
    }

    public static FlexDate parse(String value, String format) throws ConnectorException {
        return parse(value, format, null, null, formatCache);
    }

    public static FlexDate parse(String value, String format, String[] fallbackFormats)
            throws ConnectorException {
        return parse(value, format, fallbackFormats, null, formatCache);
    }

    public static FlexDate parse(String value, String format, String[] fallbackFormats, Locale locale)
            throws ConnectorException {
        return parse(value, format, fallbackFormats, locale, formatCache);
    }

    public static FlexDate fromDate(Date date) {
        return new FlexDate(date, TimeZone.getDefault(), Locale.getDefault());
    }

    public static FlexDate now() {
        return fromDate(new Date());
    }

    /**
     * Tries sources in a fixed order: the explicit format, every cached format, the fallback
     * patterns, the locale's default formats, then the cached pattern strings. The first parse
     * that consumes the whole value wins.
     */
    static FlexDate parse(String value, String format, String[] fallbackFormats, Locale locale,
            DateFormatCache cache) throws ConnectorException {
        FlexDate result;
        TimeZone timeZone = TimeZone.getDefault();
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // A given format that fails returns null from tryFormat, so later sources are still tried
        // for that call.
        if (!StringUtils3.isNullOrEmpty(format)) {
            DateFormat cached = cache.findFormat(format);
            if (cached == null) {
                if ((result = tryFormat(value, newFormat(format, timeZone, locale), timeZone, locale)) != null) {
                    return result;
                }
            } else if ((result = tryFormat(value, cached, timeZone, locale)) != null) {
                // Only a format already found in the cache is re-added after success; a freshly
                // built one is not cached here.
                cache.addFormat(cached);
                return result;
            }
        }

        if ((result = tryCache(value, cache, timeZone, locale)) != null) {
            return result;
        }

        if (fallbackFormats != null && fallbackFormats.length > 0
                && (result = tryPatterns(value, fallbackFormats, cache, timeZone, locale)) != null) {
            return result;
        }

        if ((result = tryLocaleFormats(value, cache, timeZone, locale)) != null) {
            return result;
        }

        String[] cached = cache.getPatterns();
        if (cached != null && cached.length > 0
                && (result = tryPatterns(value, cached, cache, timeZone, locale)) != null) {
            return result;
        }

        // Reached only when no source consumed the entire string.
        throw new ConnectorException("", "Error parsing Date value [" + value + "].");
    }

    private static FlexDate tryFormat(String value, DateFormat df, TimeZone timeZone, Locale locale)
            throws ConnectorException {
        // A partial parse counts as failure here, so "2020-01-01x" is rejected by "yyyy-MM-dd".
        Date date = parseWith(value, df);
        if (date == null) {
            return null;
        }
        return new FlexDate(date, timeZone, locale);
    }

    private static FlexDate tryCache(String value, DateFormatCache cache, TimeZone timeZone, Locale locale) {
        DateFormatCache.Node node = cache.getHead();
        while (node != null) {
            Date date;
            if ((date = parseWith(value, node.format)) != null) {
                return new FlexDate(date, timeZone, locale);
            }
            node = node.next;
        }
        return null;
    }

    private static FlexDate tryPatterns(String value, String[] patterns, DateFormatCache cache,
            TimeZone timeZone, Locale locale) {
        SimpleDateFormat df = null;
        Date date = null;
        // One SimpleDateFormat is reused across patterns via applyPattern, so the instance cached
        // on success carries the pattern that matched.
        for (int i = 0; patterns != null && i < patterns.length; i++) {
            if (df == null) {
                df = newFormat(patterns[i], timeZone, locale);
            } else {
                df.applyPattern(patterns[i]);
            }
            if ((date = parseWith(value, df)) != null) {
                cache.addFormat(df);
                return new FlexDate(date, timeZone, locale);
            }
        }
        return null;
    }

    private static FlexDate tryLocaleFormats(String value, DateFormatCache cache, TimeZone timeZone, Locale locale) {
        ArrayList defaults = cache.defaultFormats(locale);
        for (int i = 0; i < defaults.size(); i++) {
            DateFormat df = (DateFormat) defaults.get(i);
            Date date;
            if ((date = parseWith(value, df)) != null) {
                cache.addFormat(df);
                return new FlexDate(date, timeZone, locale);
            }
        }
        return null;
    }

    /**
     * Succeeds only when the parse position reaches the end of the string; trailing text yields
     * null even if a date was read.
     */
    private static Date parseWith(String value, DateFormat df) {
        ParsePosition pp = new ParsePosition(0);
        Date date = df.parse(value, pp);
        if (value.length() != pp.getIndex()) {
            return null;
        }
        return date;
    }

    private static SimpleDateFormat newFormat(String format, TimeZone timeZone, Locale locale) {
        SimpleDateFormat df = new SimpleDateFormat(format, locale);
        // Strict parsing rejects values such as month 13 instead of rolling them over.
        df.setLenient(false);
        df.setTimeZone(timeZone);
        return df;
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        // Calendar months start at 0, so January returns 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DATE);
    }

    public Date getTime() {
        return calendar.getTime();
    }

    public void addDays(int days) {
        calendar.add(Calendar.DAY_OF_YEAR, days);
    }

    /**
     * Orders by calendar date only; two instants on the same day compare as 0.
     */
    public int compareTo(FlexDate other) {
        if (getYear() != other.getYear()) {
            return getYear() < other.getYear() ? -1 : 1;
        }
        if (getMonth() != other.getMonth()) {
            return getMonth() < other.getMonth() ? -1 : 1;
        }
        return getDay() < other.getDay() ? -1 : getDay() == other.getDay() ? 0 : 1;
    }

    @Override
    public String toString() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return format(df);
    }

    public String format(DateFormat df) {
        return df.format(calendar.getTime());
    }

    public String format(String format) {
        return format(format, Locale.getDefault());
    }

    public String format(String format, Locale locale) {
        DateFormat df = newFormat(format, TimeZone.getDefault(), locale);
        return format(df);
    }
}
