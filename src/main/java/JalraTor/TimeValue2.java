/*
 * Parses, builds and compares time-of-day values; the factory methods return TimeValue,
 * TimeWithZone or TimeSpan objects, while the instance getters here return only zeros or null. The
 * parse paths share thread-local state: every pattern that fully parses an input is recorded under
 * that input's length. parseWithLocale tries those recorded patterns first, then the locale's
 * short time format, then fallbackPatterns, then the default-locale time styles. parseWithOptions
 * is separate: a hand-written scanner that reads signs, day part, hour, minute, second, fraction,
 * AM/PM and zone, and never uses SimpleDateFormat.
 */
package JalraTor;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class TimeValue2 {
	/**
	 * Set once in the static block; parse() passes this instance to parseWithOptions.
	 */
	private static ParseOptions defaultParseOptions;

	private static FormatOptions defaultFormatOptions;

	/**
	 * Maps a pattern given to convertPattern to its converted form; it is one static map shared by
	 * all threads and entries are never removed.
	 */
	private static HashMap patternCache = new HashMap();

	/**
	 * The same bit values appear as literals in parseWithOptions, both in the fields mask and as
	 * fieldState steps; 65536 is the end state there.
	 */
	private static final int FIELD_NONE = 0;

	private static final int FIELD_DATE = 1;

	private static final int FIELD_HOUR = 2;

	private static final int FIELD_MINUTE = 4;

	private static final int FIELD_SECOND = 8;

	private static final int FIELD_FRACTION = 16;

	private static final int FIELD_ZONE = 32;

	private static final int FIELD_MERIDIEM = 64;

	private static final int FLAG_LENIENT = 65536;

	/**
	 * Per-thread map from input string length to a Vector of patterns that have already parsed a
	 * string of that length, kept in insertion order.
	 */
	private static ThreadLocal<HashMap> threadPatternCache = new ThreadLocal<>();

	/**
	 * The reused per-thread formatter from getCachedTimeFormat, paired with the locale it was
	 * built for in threadLocale.
	 */
	private static ThreadLocal<SimpleDateFormat> threadFormat = new ThreadLocal<>();

	private static ThreadLocal<Locale> threadLocale = new ThreadLocal<>();

	/**
	 * parseWithLocale tries these in order, unconverted and with the caller's locale; the first
	 * pattern that consumes the whole string wins.
	 */
	protected static final String[] fallbackPatterns = new String[] { "HH:mm:sszzz", "HH:mm:ss ZZZZ", "HH:mm:ss ZZZ", "HH:mm:ss ZZ", "HH:mm:ss Z", "HH:mm:ssZZZZ", "HH:mm:ssZZZ", "HH:mm:ssZZ", "HH:mm:ssZ", "HH:mm:ss.SSSZZZZ", "HH:mm:ss.SSSZZZ", "HH:mm:ss.SSSZZ", "HH:mm:ss.SSSZ", "HH:mm:ss.SSS", "HH:mm:ss", "HH:mmZZZZ", "HH:mmZZZ",
			"HH:mmZZ", "HH:mmZ", "HH:mm", "hh:mm:ss.SSS a", "hh:mm:ss.SSS a ZZZZ", "hh:mm:ss.SSS a ZZZ", "hh:mm:ss.SSS a ZZ", "hh:mm:ss.SSS a Z", "hh:mm:ss a", "hh:mm:ss aZZZZ", "hh:mm:ss aZZZ", "hh:mm:ss aZZ", "hh:mm:ss aZ", "hh:mm:ss.SSS a", "hh:mm:ss.SSS aZZZZ", "hh:mm:ss.SSS aZZZ", "hh:mm:ss.SSS aZZ", "hh:mm:ss.SSS aZ", "HH:mm:ss.SSS a", "HH:mm:ss.SSS aZZZZ",
			"HH:mm:ss.SSS aZZZ", "HH:mm:ss.SSS aZZ", "HH:mm:ss.SSS aZ", "HH:mm:ss a", "HH:mm:ss aZZZZ", "HH:mm:ss aZZZ", "HH:mm:ss aZZ", "HH:mm:ss aZ", "hh:mm:ss a", "hh:mm:ss aZZZZ", "hh:mm:ss aZZZ", "hh:mm:ss aZZ", "hh:mm:ss aZ", "hh:mm:ss.SSS a", "hh:mm:ss.SSS aZZZZ", "hh:mm:ss.SSS aZZZ", "hh:mm:ss.SSS aZZ", "hh:mm:ss.SSS aZ", "hh:mm:ss a", "hh:mm:ss a ZZZZ",
			"hh:mm:ss a ZZZ", "hh:mm:ss a ZZ", "hh:mm:ss a Z", "HH:mm:ss.SSS a", "HH:mm:ss.SSS aZZZZ", "HH:mm:ss.SSS aZZZ", "HH:mm:ss.SSS aZZ", "HH:mm:ss.SSS aZ", "HH:mm:ss aZZZZ", "HH:mm:ss aZZZ", "HH:mm:ss aZZ", "HH:mm:ss aZ", "hh:mma", "hh:mmaZZZZ", "hh:mmaZZZ", "hh:mmaZZ", "hh:mmaZ", "hh:mm a", "hh:mm aZZZZ", "hh:mm aZZZ", "hh:mm aZZ", "hh:mm aZ", "h:mm a ZZZ",
			"HH:mm:ssZZZ", "hh:mmaa", "hh:mm:ss a", "HH:mm:ss.SSSSSSS ZZZZ", "HH:mm:ss.SSSSSS ZZZZ", "HH:mm:ss.SSSSS ZZZZ", "HH:mm:ss.SSSS ZZZZ", "HH:mm:ss.SSS ZZZZ", "HH:mm:ss.SS ZZZZ", "HH:mm:ss.S ZZZZ", "HH:mm:ss.S ZZZ", "HH:mm:ss.S ZZ", "HH:mm:ss.SSS ZZZ", "HH:mm:ss.SSS ZZ", "HH:mm ZZZZ", "HH:mm ZZZ",
			"HH:mm ZZ", "HH:mm Z" };

	static {
		defaultParseOptions = new ParseOptions();
		defaultFormatOptions = new FormatOptions();
	}

	/**
	 * Protected, so instances come from the static factories or from subclasses.
	 */
	protected TimeValue2() {
	}

	private static HashMap threadPatternMap() {
		if (threadPatternCache.get() == null) {
			threadPatternCache.set(new HashMap());
		}
		return threadPatternCache.get();
	}

	public static ParseOptions newParseOptions() {
		return new ParseOptions();
	}

	public static FormatOptions newFormatOptions() {
		return new FormatOptions();
	}

	public static TimeValue2 ofMillis(int hour, int minute, int second, int millis) {
		// The leading 0 fills the day-part slot, and millis are scaled to nanoseconds, so 250 ms
		// is stored as 250,000,000.
		return new TimeValue(0, hour, minute, second, millis * 1000000);
	}

	public static TimeValue2 ofNanos(int hour, int minute, int second, int nanos) {
		return new TimeValue(0, hour, minute, second, nanos);
	}

	public static TimeValue2 fromSqlTime(Time time) {
		// Adds the default zone's raw offset to the epoch millis; the raw offset ignores daylight
		// saving.
		return new TimeValue(time.getTime() + TimeZone.getDefault().getRawOffset());
	}

	public static TimeValue2 ofTimeWithZone(int hour, int minute, int second, int fraction, int zoneOffset) {
		// The zone offset is narrowed to short; parseWithOptions passes the hhmm-style value it
		// builds, such as 530.
		return new TimeWithZone(hour, minute, second, fraction, (short) zoneOffset);
	}

	public long getSecondsSince2000() {
		return getMillisSince2000() / 1000L;
	}

	/**
	 * Subtracts local midnight of 1 January 2000 (default zone) from the instant returned by
	 * getTime; getSecondsSince2000 truncates this toward zero.
	 */
	public long getMillisSince2000() {
		GregorianCalendar cal = new GregorianCalendar(2000, 0, 1, 0, 0, 0);
		long start = cal.getTimeInMillis();
		cal.setTime(getTime());
		cal.setMinimalDaysInFirstWeek(7);
		return cal.getTimeInMillis() - start;
	}

	/**
	 * Rewrites letters outside single quotes (f and F become S, Z becomes ZZZ, z becomes Z, t
	 * becomes a) and copies quoted text unchanged, quote characters included. Z is expanded before
	 * z is narrowed, so "z" ends as "Z" and not "ZZZ". Example: "HH:mm 'at' z" becomes "HH:mm 'at'
	 * Z". Quotes must be balanced: with an unmatched quote, end is -1 inside a quoted segment and
	 * substring throws. Null or empty input is returned unchanged and not cached.
	 */
	private static String convertPattern(String pattern) {
		if (StringUtils3.isNullOrEmpty(pattern)) {
			return pattern;
		}
		if (patternCache.containsKey(pattern)) {
			return (String) patternCache.get(pattern);
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int literalStart = 0;
		boolean inliteral = true;
		int apos = -1;
		while (true) {
			apos = pattern.indexOf("'", apos + 1);
			int end = apos;
			if (inliteral) {
				// Only the last unquoted segment runs to the end of the string.
				if (apos == -1) {
					end = pattern.length();
				}
				String pat = pattern.substring(start, end);
				pat = pat.replaceAll("f", "S").replaceAll("F", "S").replaceAll("Z", "ZZZ").replaceAll("z", "Z").replaceAll("t", "a");
				sb.append(pat);
				inliteral = false;
			} else {
				// The segment from the opening quote up to, not including, the closing quote; the
				// closing quote starts the next unquoted segment.
				sb.append(pattern.substring(start, end));
				inliteral = true;
			}
			start = apos;
			if (apos <= -1) {
				break;
			}
		}
		patternCache.put(pattern, sb.toString());
		return sb.toString();
	}

	/**
	 * Each candidate is a fresh non-lenient formatter and must consume the whole string; a partial
	 * match or any exception moves on to the next pattern. When none succeeds, or the list is
	 * null, parsing goes to parseWithLocale.
	 */
	public static TimeValue2 parseWithPatternList(String timeStr, String[] fmtPatterns, boolean shouldConvert, boolean localePatternFirst, Locale locale) throws ConnectorException {
		int timeStrLen = timeStr.length();
		TimeValue2 timeValue = null;
		if (fmtPatterns != null) {
			for (int i = 0; i < fmtPatterns.length; i++) {
				try {
					String pattern = fmtPatterns[i];
					if (shouldConvert) {
						pattern = convertPattern(pattern);
					}
					SimpleDateFormat fmt = new SimpleDateFormat(pattern, locale);
					fmt.setLenient(false);
					ParsePosition pp = new ParsePosition(0);
					DateTimeValue dt = new DateTimeValue(fmt.parse(timeStr, pp));
					if (timeStr.length() != pp.getIndex()) {
						continue;
					}
					timeValue = ofMillis(dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());
					// Records the pattern so later strings of the same length try it first in
					// parseWithLocale.
					cachePattern(timeStrLen, pattern);
					break;
				} catch (Exception e) {
					timeValue = null;
				}
			}
		}
		if (timeValue == null) {
			return parseWithLocale(timeStr, locale);
		}
		return timeValue;
	}

	public static TimeValue2 parseWithLocale(String timeStr, Locale locale) throws ConnectorException {
		if (StringUtils3.isNullOrEmpty(timeStr)) {
			throw new DataFormatException("The time value is null or empty");
		}
		String s = timeStr;
		int nslen = s.length();
		TimeValue2 timeValue = null;
		HashMap templateMap = threadPatternMap();
		// Keys are autoboxed lengths, matching the keys cachePattern stores.
		if (templateMap.containsKey(nslen)) {
			Vector templateVector = (Vector) templateMap.get(nslen);
			if (templateVector != null) {
				for (int i = 0; i < templateVector.size(); i++) {
					String template = (String) templateVector.get(i);
					try {
						// parseWithPattern throws unless the whole string is consumed, so each
						// failure falls through to the next cached pattern.
						return parseWithPattern(s, template, false, locale);
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
		ParsePosition pp = new ParsePosition(0);
		try {
			SimpleDateFormat shortDateFmt;
			// Style 3 is DateFormat.SHORT for the given locale.
			shortDateFmt = getTimeFormat(locale);
			DateTimeValue dt = new DateTimeValue(shortDateFmt.parse(timeStr, pp));
			// When this locale format matches the whole string, its value is returned here.
			if (timeStr.length() == pp.getIndex()) {
				timeValue = ofMillis(dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());
				cachePattern(nslen, shortDateFmt.toPattern());
				return timeValue;
			}
		} catch (Exception e) {
		}
		// Reached only when the cached patterns and the locale format both failed; zonedPattern is
		// false, so no conversion is applied.
		for (int i = 0; i < fallbackPatterns.length; i++) {
			try {
				return parseWithPattern(s, fallbackPatterns[i], false, locale);
			} catch (Exception e) {
				continue;
			}
		}
		// Styles 3 down to 0 are SHORT, MEDIUM, LONG and FULL, built for the default locale, not
		// the caller's; the ParsePosition is reused and reset on each pass.
		for (int style = 3; style >= 0; style--) {
			DateFormat dateFormat = DateFormat.getTimeInstance(style);
			dateFormat.setLenient(false);
			pp.setIndex(0);
			DateTimeValue dt = new DateTimeValue(dateFormat.parse(timeStr, pp));
			if (timeStr.length() == pp.getIndex()) {
				TimeValue2 tv = ofMillis(dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());
				cachePattern(nslen, ((SimpleDateFormat) dateFormat).toPattern());
				return tv;
			}
			timeValue = null;
		}
		// timeValue is still null whenever the loop finishes, so reaching this line always throws.
		if (timeValue == null) {
			throw new DataFormatException("Error parsing Time value [" + s + "].");
		}
		return timeValue;
	}

	/**
	 * Converts the pattern only when zonedPattern is true. It parses with the thread's shared
	 * formatter, which the next call on the same thread reconfigures. The match must cover the
	 * whole string, and a successful pattern is recorded under the input length.
	 */
	public static TimeValue2 parseWithPattern(String timeStr, String pattern, boolean zonedPattern, Locale locale) throws ConnectorException {
		int nslen = timeStr.length();
		SimpleDateFormat sdf = null;
		if (zonedPattern) {
			pattern = convertPattern(pattern);
		}
		sdf = getCachedTimeFormat(pattern, locale);
		ParsePosition pp = new ParsePosition(0);
		DateTimeValue dt = new DateTimeValue(sdf.parse(timeStr, pp));
		if (timeStr.length() != pp.getIndex()) {
			throw new DataFormatException("Error parsing Time value [" + timeStr + "].");
		}
		TimeValue2 timeValue = ofMillis(dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());
		cachePattern(nslen, pattern);
		return timeValue;
	}

	/**
	 * Splits patternString on ';' and tries each part. DateFormat.parse(String) needs only a
	 * prefix to match, so trailing text can still succeed. When no part parses, or patternString
	 * is empty, the string goes to parse(), which ignores the locale.
	 */
	public static TimeValue2 parseWithPatterns(String timeStr, String patternString, boolean isJavaStyle, Locale locale) throws ConnectorException {
		int nslen = timeStr.length();
		TimeValue2 timeValue = null;
		DataFormatException dfx = null;
		if (!StringUtils3.isNullOrEmpty(patternString)) {
			String[] patterns = StringUtils3.split(patternString, true, ';');
			for (int i = 0; i < patterns.length; i++) {
				try {
					String pattern = patterns[i];
					if (isJavaStyle) {
						pattern = convertPattern(pattern);
					}
					SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
					sdf.setLenient(false);
					DateTimeValue dt = new DateTimeValue(sdf.parse(timeStr));
					timeValue = ofMillis(dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());
					cachePattern(nslen, pattern);
					break;
				} catch (Exception e) {
					dfx = new DataFormatException("Error parsing Time value [" + timeStr + "].");
				}
			}
		}
		// A value from any matching pattern is returned; only when none matched does the string
		// go to parse().
		if (timeValue != null) {
			return timeValue;
		}
		return parse(timeStr);
	}

	public static TimeValue2 parseLocalized(String timeStr, Locale locale) throws ConnectorException {
		return parseWithLocale(timeStr, locale);
	}

	/**
	 * The defaults are mode 0, non-lenient, with the colon search enabled.
	 */
	public static TimeValue2 parse(String timeStr) throws ConnectorException {
		return parseWithOptions(timeStr, defaultParseOptions);
	}

	/**
	 * Scans an optional sign, then a first number. If '.' follows, that number is the day part; if
	 * ':' follows, it is the hour. fieldState then steps through hour (2), minute (4), second (8),
	 * fraction (16), zone (32) and meridiem (64) until 65536. AM/PM and zones are accepted only
	 * after seconds or a fraction: in "12:30 PM", the 'P' after the minutes throws.
	 */
	public static TimeValue2 parseWithOptions(String timeStr, ParseOptions options) throws ConnectorException {
		ParseState parseState = new ParseState(0, 0);
		boolean isNegative = false;
		int dayPart = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int fraction = 0;
		int fractionLength = 0;
		int hourOffset = 0;
		int fields = 0;
		short zoneOffsetMinutes = 0;
		if (options.allowZone && (options.mode == 0 || options.mode == 2)) {
			// Moves the cursor to the digits just before the first colon, so leading text such as
			// a date or "T" is skipped.
			skipToColon(timeStr, parseState);
		}
		char next = nextChar(timeStr, parseState);
		boolean isNegative2 = next == '-';
		if (!isNegative2 && next != '+' && next != 0) {
			throw parseError(timeStr);
		}
		isNegative = isNegative2;
		int n = parseNumber(timeStr, parseState);
		next = nextChar(timeStr, parseState);
		int i = n;
		if (next == '.') {
			dayPart = i;
			fields = 0 | 1;
			parseState.fieldState = 2;
		} else {
			if (next != ':') {
				throw parseError(timeStr);
			}
			hour = i;
			fields = 0 | 2;
			parseState.fieldState = 4;
		}
		while (parseState.fieldState != 65536) {
			switch (parseState.fieldState) {
			case 2:
				hour = parseNumber(timeStr, parseState);
				fields |= 2;
				next = nextChar(timeStr, parseState);
				if (next == '.') {
					parseState.fieldState = 16;
					break;
				} else if (next == ':') {
					parseState.fieldState = 4;
					break;
				} else if (next != 0) {
					throw parseError(timeStr);
				}
				break;
			case 4:
				minute = parseNumber(timeStr, parseState);
				fields |= 4;
				next = nextChar(timeStr, parseState);
				if (next == '.') {
					parseState.fieldState = 16;
					break;
				} else if (next == ':') {
					parseState.fieldState = 8;
					break;
				} else if (next != 0) {
					throw parseError(timeStr);
				}
				break;
			case 8:
				second = parseNumber(timeStr, parseState);
				fields |= 8;
				next = nextChar(timeStr, parseState);
				if (next == '.') {
					parseState.fieldState = 16;
					break;
				} else if (next == '+' || next == '-' || next == 'z' || next == 'Z') {
					parseState.fieldState = 32;
					break;
				} else if (next == 'a' || next == 'A' || next == 'p' || next == 'P') {
					parseState.fieldState = 64;
					break;
				} else if (next != 0) {
					throw parseError(timeStr);
				}
				break;
			case 16:
				fraction = parseNumber(timeStr, parseState);
				// The digit count lets scaleFraction turn ".5" (5, 1 digit) into 500,000,000 ns.
				fractionLength = parseState.lastLength;
				fields |= 16;
				next = nextChar(timeStr, parseState);
				if (next == '.') {
					parseState.fieldState = 32;
					break;
				} else if (next == '+' || next == '-' || next == 'z' || next == 'Z') {
					parseState.fieldState = 32;
					break;
				} else if (next == 'a' || next == 'A' || next == 'p' || next == 'P') {
					parseState.fieldState = 64;
					break;
				} else if (next != 0) {
					throw parseError(timeStr);
				}
				break;
			case 32:
				// next still holds the sign or Z that caused the jump here; nextChar has already
				// consumed it.
				boolean reverse = false;
				reverse = next == '-';
				if (reverse || next == '+') {
					int tzHour = parseNumber(timeStr, parseState);
					next = nextChar(timeStr, parseState);
					if (next == ':') {
						int tzMinutes = parseNumber(timeStr, parseState);
						// Stores hours*100+minutes, not a minute total: "+05:30" gives 530, and
						// "-0530" (no colon) gives -530.
						zoneOffsetMinutes = (short) (tzHour * 100 + tzMinutes);
					} else {
						zoneOffsetMinutes = (short) tzHour;
					}
					if (reverse) {
						zoneOffsetMinutes = (short) -zoneOffsetMinutes;
					}
					fields |= 32;
					parseState.fieldState = 65536;
					break;
				} else if (next == 'z' || next == 'Z') {
					zoneOffsetMinutes = 0;
					fields |= 32;
					parseState.fieldState = 65536;
					break;
				} else {
					throw parseError(timeStr);
				}
			case 64:
				// The 'a' or 'p' was already consumed; PM is recognised only when an 'm' follows
				// 'p'.
				char lastChar = next;
				next = nextChar(timeStr, parseState);
				if ((next == 'm' || next == 'M') && (lastChar == 'p' || lastChar == 'P')) {
					hourOffset = 12;
				}
				// Reads past the meridiem; only a zone sign or the end of input may follow.
				next = nextChar(timeStr, parseState);
				if (next == '+' || next == '-') {
					parseState.fieldState = 32;
					break;
				} else if (next != 0) {
					throw parseError(timeStr);
				}
				break;
			default:
				break;
			}
		}
		// Only trailing spaces may remain after the last field.
		expectEnd(timeStr, parseState);
		int mode = options.mode;
		// Mode 1 always gives a TimeSpan, and mode 0 gives one when a day part was read; the sign
		// is kept only in a TimeSpan.
		if ((mode == 0 && (fields & 1) != 0) || mode == 1) {
			return new TimeSpan(isNegative, dayPart, hour, minute, second, (int) scaleFraction(fraction, fractionLength, 9));
		} else if ((fields & 32) != 0 && !options.lenient) {
			return new TimeWithZone(adjustHour(hour, hourOffset), minute, second, (int) scaleFraction(fraction, fractionLength, 9), zoneOffsetMinutes);
		} else {
			return new TimeValue(dayPart, adjustHour(hour, hourOffset), minute, second, (int) scaleFraction(fraction, fractionLength, 9));
		}
	}

	/**
	 * Builds a new non-lenient SHORT formatter on every call; the cast assumes the locale supplies
	 * a SimpleDateFormat.
	 */
	private static SimpleDateFormat getTimeFormat(Locale locale) {
		SimpleDateFormat result = (SimpleDateFormat) DateFormat.getTimeInstance(3, locale);
		result.setLenient(false);
		return result;
	}

	/**
	 * Rebuilds the per-thread formatter only when none exists or the locale differs; threadLocale
	 * is set together with threadFormat, so it is non-null whenever format is. The time zone is
	 * reset to the default on each call, and the pattern is reapplied only when it differs.
	 */
	private static SimpleDateFormat getCachedTimeFormat(String pattern, Locale locale) {
		SimpleDateFormat format = threadFormat.get();
		Locale lastLocale = threadLocale.get();
		if (format == null || !lastLocale.equals(locale)) {
			format = (SimpleDateFormat) DateFormat.getTimeInstance(3, locale);
			format.setLenient(false);
			threadFormat.set(format);
			threadLocale.set(locale);
		}
		format.setTimeZone(TimeZone.getDefault());
		if (!format.toPattern().equals(pattern)) {
			format.applyPattern(pattern);
		}
		return format;
	}

	/**
	 * Cuts at the first '(' and drops at most one space before it: "HH:mm (24h)" becomes "HH:mm".
	 */
	private static String stripComment(String pattern) {
		String result = pattern;
		if (pattern.indexOf('(') > -1) {
			result = pattern.substring(0, pattern.indexOf("("));
			if (result.endsWith(" ")) {
				result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}

	/**
	 * Appends the pattern to this thread's list for that length, skipping duplicates; list order
	 * is the trial order in parseWithLocale.
	 */
	private static void cachePattern(int length, String pattern) {
		Vector formatPatterns = null;
		HashMap templateMap = threadPatternMap();
		if (!templateMap.containsKey(length)) {
			formatPatterns = new Vector();
			formatPatterns.add(pattern);
			templateMap.put(length, formatPatterns);
		} else {
			formatPatterns = (Vector) templateMap.get(length);
			if (!formatPatterns.contains(pattern)) {
				formatPatterns.add(pattern);
			}
		}
	}

	public boolean isNegative() {
		return false;
	}

	public int getHour() {
		return 0;
	}

	public int getMinute() {
		return 0;
	}

	public int getSecond() {
		return 0;
	}

	public int getNanos() {
		return 0;
	}

	public int getMillisecond() {
		// Integer division, so 1,999,999 ns gives 1 ms.
		return getNanos() / 1000000;
	}

	public int getZoneOffset() {
		return 0;
	}

	public long getFraction() {
		return 0L;
	}

	public Time getTime() {
		return null;
	}

	@Override
	public String toString() {
		return formatWith(defaultFormatOptions);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public int compareTo3(TimeValue2 other) {
		// Compares the Time objects returned by getTime.
		return getTime().compareTo(other.getTime());
	}

	public int compareParts(DateTimeValue other) {
		return 0;
	}

	public String formatWith(FormatOptions options) {
		return null;
	}

	/**
	 * Writes nothing for zero. Otherwise it left-pads to nine digits, then drops trailing zeros
	 * down to milli- or microsecond precision. Example: 5,000,000 has 7 digits, giving ".00" and
	 * then "5", so ".005". Another: 123,456,000 needs no padding and is divisible by 1000, so it
	 * becomes ".123456".
	 */
	protected static void appendFraction(StringBuilder sb, int nanos) {
		if (nanos > 0) {
			sb.append(".");
			int count = 0;
			int divisor = 1;
			while (nanos >= divisor && count <= 9) {
				count++;
				divisor *= 10;
			}
			for (int j = count; j < 9; j++) {
				sb.append('0');
			}
			if (nanos % 1000000 == 0) {
				sb.append(nanos / 1000000);
			} else {
				if (nanos % 1000 == 0) {
					sb.append(nanos / 1000);
				} else {
					sb.append(nanos);
				}
			}
		}
	}

	private static void expectEnd(String text, ParseState state) throws ConnectorException {
		int srclen = text.length();
		while (state.position < srclen) {
			if (text.charAt(state.position) != ' ') {
				throw parseError(text);
			}
			state.position++;
		}
	}

	private static void skipSpaces(String text, ParseState state) {
		int srclen = text.length();
		while (state.position < srclen) {
			if (text.charAt(state.position) != ' ') {
				return;
			}
			state.position++;
		}
	}

	/**
	 * Backs up over spaces, then over digits, before the first colon: in "T 12:30" the cursor
	 * lands on '1', and in "12 :30" it lands at 0. Without a colon the cursor does not move.
	 */
	private static void skipToColon(String text, ParseState state) {
		int colon = text.indexOf(':', state.position);
		if (colon > -1) {
			int pos = colon;
			while (pos > 0 && text.charAt(pos - 1) == ' ') {
				pos--;
			}
			while (pos > 0) {
				char ch = text.charAt(pos - 1);
				if (ch < '0' || ch > '9') {
					break;
				}
				pos--;
			}
			state.position = pos;
			return;
		}
		return;
	}

	/**
	 * lastLength ends as the digit count. At end of input it returns -1 and sets the end state;
	 * when no digit is present it throws.
	 */
	private static int parseNumber(String text, ParseState state) throws ConnectorException {
		int result = 0;
		state.lastLength = 0;
		skipSpaces(text, state);
		int srclen = text.length();
		if (state.position >= srclen) {
			state.fieldState = 65536;
			return -1;
		}
		int initialPos = state.position;
		while (state.position < srclen) {
			char digit = text.charAt(state.position);
			if (digit < '0' || digit > '9') {
				break;
			}
			state.lastLength++;
			// accumulated negatively and negated on return
			result = (result * 10) - Character.digit(digit, 10);
			state.position++;
		}
		if (initialPos == state.position) {
			throw parseError(text);
		}
		return -result;
	}

	/**
	 * Returns 0 without consuming when a digit comes next, and also at the end of input, where it
	 * also sets fieldState to 65536. Callers tell the two cases apart by fieldState.
	 */
	private static char nextChar(String src, ParseState state) {
		state.lastLength = 0;
		skipSpaces(src, state);
		if (state.position < src.length()) {
			char result = src.charAt(state.position);
			if (result >= '0' && result <= '9') {
				return (char) 0;
			}
			state.position++;
			state.lastLength = 1;
			return result;
		}
		state.fieldState = 65536;
		return (char) 0;
	}

	private static int adjustHour(int hour, int hourOffset) {
		// Only hours 0 to 11 get the PM offset: "01:00:00 pm" gives 13, while "12:00:00 pm" and
		// "12:00:00 am" both stay 12.
		if (hour >= 0 && hour < 12) {
			return hour + hourOffset;
		}
		return hour;
	}

	/**
	 * Pads with zeros or truncates digits to reach reqDigits: (5, 1, 9) gives 500,000,000, and a
	 * 10-digit fraction is divided by 10 once.
	 */
	private static long scaleFraction(long value, int digits, int reqDigits) {
		if (value == 0 || reqDigits == digits) {
			return value;
		}
		long result = value;
		if (reqDigits > digits) {
			int counter = 0;
			while (counter < reqDigits - digits) {
				result *= 10;
				counter++;
			}
		}
		if (reqDigits < digits) {
			int counter2 = 0;
			while (counter2 < digits - reqDigits) {
				result /= 10;
				counter2++;
			}
		}
		return result;
	}

	private static ConnectorException parseError(String text) {
		return new DataFormatException("Error parsing Time value [" + text + "].");
	}

	/**
	 * In parseWithOptions, mode 1 always yields a TimeSpan; modes 0 and 2 run the colon search
	 * when allowZone is set, and only mode 0 turns a day part into a span. lenient drops parsed
	 * zone data.
	 */
	public static class ParseOptions {
		public static final int CONST_A = 0;

		public static final int CONST_B = 1;

		public static final int CONST_C = 2;

		public int mode = 0;

		public boolean lenient = false;

		public boolean allowZone = true;
	}

	/**
	 * toString passes the shared default instance to formatWith.
	 */
	public static class FormatOptions {
		public static final int STYLE_A = 1;

		public static final int STYLE_B = 1;

		public static final int STYLE_C = 2;

		public String pattern;

		public Locale locale;

		public int dayOffset = 0;

		public int width = 1;

		public char padChar = ' ';
	}

	/**
	 * Cursor and step state for parseWithOptions: position is the next index; lastLength is the
	 * digit count of the last number, or 1 after a consumed separator.
	 */
	static class ParseState {
		public int position;

		public int fieldState;

		public int lastLength;

		public ParseState(int position, int fieldState) {
			this.position = position;
			this.fieldState = fieldState;
			this.lastLength = 0;
		}
	}
}
