/*
 * Parses date text by trying a list of SimpleDateFormat patterns, formats dates back to text, and
 * wraps one instant in a Calendar together with a broken-out snapshot of its fields. The static
 * helpers (parseWith, parseAnyOf, pickBestDate, formatDate) work on plain Dates and report unknown
 * input or bad patterns as ProtocolException 202. An instance keeps the instant in calendar, and
 * setFields copies year, month, day, time and weekday into the int fields. The pattern interpreter
 * format(TextBuffer, String) reads those fields instead of the calendar, so every change to the
 * instant must be followed by setFields.
 */
package JalraTor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateFormatter {
	/**
	 * Default pattern list for parseAny and parseDefault; every pattern is tried, and pickBestDate
	 * keeps the first that matched unless a later literal-'Z' pattern fits the input length
	 * exactly, so the order here decides the result.
	 */
	public static final String[] formats = {
		"EEE, d MMM yy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss Z",
		"d MMM yy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss Z",
		"MM/dd/yyyy HH:mm:ss",
		"EEEE, MMMM dd, yyyy h:mm:ss a",
		"yyyy'-'MM'-'dd'T'HH':'mm':'ss",
		"yyyy'-'MM'-'dd HH':'mm':'ss",
		"yyyy'-'MM'-'dd HH':'mm':'ss'Z'",
		"M/d/yyyy hh:mm:ss a",
		"M/d/yyyy hh:mm a",
		"EEEE, MMMM dd, yyyy h:mm:ss a",
		"EEEE, MMMM dd yyyy h:mm a",
		"yyMMddHHmmssZ",
		"yyyyMMddHHmmssZ",
		"yyyyMMddHHmmss'Z'",
		"yyMMddHHmmss'Z'",
		"yyMMddHHmmsszzzz",
		"yyyyMMddHHmmsszzzz",
		"yyyyMMddHHmmssSSSS",
		"dd-MMM-yyyy HH:mm:ss",
		"MMM dd yyyy HH:mm:ss"
	};
	
	/**
	 * US locale so month and weekday names are parsed and printed in English whatever the default
	 * locale is.
	 */
	private static Locale locale = Locale.US;
	
	private Calendar calendar = null;

	/**
	 * Indexed by whole-hour zone offset plus 12 in getZoneName, so offset -5 reads index 7, "EST".
	 */
	private static final String[] ZONE_NAMES = new String[] {
		"IDLW", 
		"NT ", 
		"AHST", 
		"YST", 
		"PST", 
		"MST", 
		"CST", 
		"EST", 
		"EDT", 
		"", 
		"AT ", 
		"WAT", 
		"GMT", 
		"CET", 
		"EET", 
		"BT ", 
		"", 
		"", 
		"", 
		"", 
		"CCT", 
		"JST", 
		"GST", 
		"", 
		"IDLE", 
	};

	private static final String[] MONTH_ABBR = new String[] {
		"Jan",
		"Feb",
		"Mar",
		"Apr",
		"May",
		"Jun",
		"Jul",
		"Aug",
		"Sep",
		"Oct",
		"Nov",
		"Dec",
	};

	private static final String[] MONTH_NAMES = new String[] {
		"January",
		"February",
		"March",
		"April",
		"May",
		"June",
		"July",
		"August",
		"September",
		"October",
		"November",
		"December",
	};

	/**
	 * The three weekday tables are indexed by dayOfWeek, 0 being Sunday, and chosen by a 'D' run
	 * of one, two, or three or more letters.
	 */
	private static final String[] DAY_ABBR2 = new String[] {
		"Su",
		"Mo",
		"Tu",
		"We",
		"Th",
		"Fr",
		"Sa",
	};

	private static final String[] DAY_ABBR = new String[] {
		"Sun",
		"Mon",
		"Tue",
		"Wed",
		"Thu",
		"Fri",
		"Sat",
	};

	private static final String[] DAY_NAMES = new String[] {
		"Sunday",
		"Monday",
		"Tuesday",
		"Wednesday",
		"Thursday",
		"Friday",
		"Saturday",
	};

	/**
	 * Snapshot written only by setFields; month is 1-based and dayOfWeek 0-based, and with a null
	 * date they keep these zero defaults.
	 */
	private int year = 0;
	private int month = 0;
	private int dayOfMonth = 0;
	private int dayOfWeek = 0;
	private int hourOfDay = 0;
	private int minute = 0;
	private int second = 0;
	private int millisecond = 0;
	private boolean am = true;
	/**
	 * Whole hours, as computed by getZoneOffset, or 0 after setTime.
	 */
	private int zoneOffset = 0;

	private boolean isNullDate(Date value) {
		return value == null;
	}

	/**
	 * Integer hours from the default zone's raw offset plus one in daylight time; a raw offset of
	 * -18000000 ms gives -5, then -4 if the date falls in daylight time. A null value is checked
	 * against the current time.
	 */
	public int getZoneOffset(Date value) {
		Calendar calendar = Calendar.getInstance();
		int result = calendar.get(Calendar.ZONE_OFFSET) / 3600000;
		Date date = (value == null) ? new Date() : value;
		if (calendar.getTimeZone().inDaylightTime(date)) {
			result += 1;
		}

		return result;
	}
	
	static Date parse(String format, String string) {
		return parseWith(format, string, false);
	}
	
	static Date parse(String string, String[] formats, boolean strict) {
		return parseAnyOf(string, formats, strict);
	}
	
	/**
	 * A pattern ending in a quoted literal Z is read as GMT, since the trailing Z then carries no
	 * offset; any parse failure yields null rather than an exception.
	 */
	static Date parseWith(String format, String string, boolean strict) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(format, locale);
			
			if(format.endsWith("'Z'"))
				f.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			f.setLenient(!strict);
			
			Date d = f.parse(string);
			
			return d;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public static String currentTimestamp() {
		return formatNow("MM/dd/yyyy HH:mm:ss");
	}
	
	public static String formatNow(String format) {
		return new DateFormatter().format(format);
	}
	
	/**
	 * Strict only in name here: parseAnyOf tries each pattern through parse, which always parses
	 * leniently.
	 */
	static Date parseDefault(String string) {
		return parseAny(string, true);
	}
	
	static Date parseAny(String string, boolean strict) {
		return parseAnyOf(string, formats, strict);
	}
	
	/**
	 * Scans matches from last to first and returns a literal-'Z' match whose pattern, quotes
	 * removed, is as long as the input without its final Z; a 14-letter pattern wins for 14 digits
	 * plus Z. Otherwise the first match wins, and null when nothing matched.
	 */
	static Date pickBestDate(Vector formats, Vector dates, String string) {
		if(formats.size() == 0)
			return null;
		
		for(int i = formats.size() - 1; i >= 0; i--) {
			String f = (String)formats.get(i);
			String s = string;
			
			if(f.endsWith("'Z'") && s.endsWith("Z")) {
				f = f.substring(0, f.length() - 3).replace("'", "");
				s = s.substring(0, s.length() - 1);
				
				if(f.length() == s.length())
					return (Date)dates.get(i);
			}
		}
		
		return (Date)dates.get(0);
	}
	
	/**
	 * Collects every pattern that parses, in list order, then lets pickBestDate choose; an
	 * exception on the way is swallowed and, like no match at all, ends in ProtocolException 202.
	 */
	static Date parseAnyOf(String string, String[] formats, boolean strict) {
		try {
			Vector fs = new Vector(), dates = new Vector();
			
			for(int i = 0; i < formats.length; i++) {
				Date date = null;
				
				if((date = parse(formats[i], string)) != null) {
					fs.add(formats[i]);
					dates.add(date);
				}
			}
			
			Date bestDate = pickBestDate(fs, dates, string);
			
			if(bestDate != null)
				return bestDate;
		}
		catch(Exception e)
		{}
		
		throw new ProtocolException(202, "Date string is in an unknown format.");
	}
	
	/**
	 * An invalid pattern or any other formatting failure becomes ProtocolException 202.
	 */
	static String formatDate(Date date, String format) {
		try {
			return new SimpleDateFormat(format, locale).format(date);
		}
		catch(Exception e) {
			throw new ProtocolException(202, "Could not understand date format string.");
		}
	}
	
	/**
	 * Cuts out the text from the first '(' through the first ')' after it, so "A (B) C" becomes "A
	 * C", then parses against the default list and rewrites the result as MM/dd/yyyy HH:mm:ss.
	 */
	static String parseSqlDate(String s) throws ProtocolException {
		int p1;
		int p2;
		
		if((p1 = s.indexOf('(')) > -1 && (p2 = s.indexOf(')')) > p1)
			s = s.substring(0, p1) + s.substring(p2 + 1);
		
		return formatDate(parseDefault(s), "MM/dd/yyyy HH:mm:ss");
	}	
	
	public static String currentRfc822()
	{ return formatNow("EEE, d MMM yyyy HH:mm:ss Z"); }
	
	/**
	 * Same hour arithmetic as getZoneOffset, callable without an instance.
	 */
	public static int timeZoneOffset(Date date) {
		int offset = 0;
		Calendar cal = Calendar.getInstance();
				
		offset = cal.get(Calendar.ZONE_OFFSET) / (60 * 60 *1000);

		if(cal.getTimeZone().inDaylightTime((date == null) ? new Date() : date))
			offset++;
		
		return offset;
	}
	
	public static DateFormatter create()
	{ return new DateFormatter(); }
		
	public DateFormatter() {
		this(new Date());
	}
	
	public DateFormatter(boolean forceDate) {
		this((forceDate) ? new Date() : null);
	}

	/**
	 * With a null date the calendar keeps the current time from Calendar.getInstance, while the
	 * field snapshot keeps its zero defaults.
	 */
	public DateFormatter(Date date) {
		calendar = Calendar.getInstance();
		this.zoneOffset = getZoneOffset(date);
		if (!isNullDate(date)) {
			calendar.setTime(date);
			this.setFields(date, false);
		}
	}
	
	/**
	 * Throws ProtocolException 202 when no default pattern matches.
	 */
	public DateFormatter(String string) {
		this(parseDefault(string));
	}
	
	public DateFormatter(long timestamp) {
		calendar = Calendar.getInstance();
		
		// Flip to GMT to get a value of UTC that represents the UTC timestamp when converted to local
		TimeZone tz = calendar.getTimeZone();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTime(new Date(timestamp));
		
		// Now, take the value of UTC and convert to local time zone
		calendar.setTimeZone(tz);
		this.zoneOffset = getZoneOffset(calendar.getTime());
		this.setFields(calendar.getTime(), false);
	}
	
	/**
	 * Uses the single given pattern, leniently; no match ends in ProtocolException 202.
	 */
	public DateFormatter(String string, String format) {
		this(parseAnyOf(string, new String[] { format }, false));
	}
	
	@Override
	public String toString() {
		return format("MM/dd/yyyy HH:mm:ss");
	}
	
	public String format(String format) {
		return formatDate(getDate(), format);
	}
	
	public Date getDate() {
		return calendar.getTime();
	}
	
	public long getUtcMillis() {
		Calendar utc = (Calendar)calendar.clone();
		
		utc.setTime(getDate());
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return utc.getTimeInMillis();
	}
	
	public long getLocalMillis() {
		// Get a clone using the current timezone
		Calendar local = (Calendar)calendar.clone();
		
		// Set the time to the current set date
		local.setTime(getDate());
		
		// Get the current set date in localtime
		return local.getTimeInMillis();
		
	}
	
	/**
	 * The formatter's own GMT zone decides the printed wall-clock time; the zone on the cloned
	 * calendar does not reach SimpleDateFormat.
	 */
	public String formatUtc(String format) {
		Calendar utc = (Calendar)calendar.clone();
		
		utc.setTime(getDate());
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat f = new SimpleDateFormat(format, locale);
		
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(utc.getTime());
	}
	
	/**
	 * Prints the instant as UTC wall-clock text, then reads that text back in the default zone
	 * through Date(String), so the new object's local fields show the UTC clock time.
	 */
	public DateFormatter toUtc() {
		DateFormatter newDate = new DateFormatter();
		newDate.calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date oldDate = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date tempDate = new Date(sdf.format(oldDate));
		newDate.calendar.setTime(tempDate);
		newDate.setFields(tempDate, false);
		
		return newDate;
	}
	
	public int getTimeZoneOffset() {
		return timeZoneOffset(getDate());
	}
	
	/**
	 * Pads to two digits with a sign: -5 gives "-05:00", 0 gives "+00:00", 10 gives "+10:00".
	 */
	public String getTimeZoneString() {
		String offset = "";
		int off = getTimeZoneOffset();
		
		offset = (off > 0) ? "" + off : "" + -off;

		if(off <= -10)
			offset = "-" + offset + ":00";
		else if(off < 0)
			offset = "-0" + offset + ":00";
		else if(off < 10)
			offset = "+0" + offset + ":00";
		else
			offset = "+" + offset + ":00";
		
		return offset;
	}	
	
	public int getDay() {
		return calendar.get(Calendar.DATE);
	}
	
	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Setting the zone after the time makes the Calendar recompute its fields in UTC, so isUtc
	 * changes the wall-clock values read below but not the instant.
	 */
	private void setFields(Date value, boolean isUtc) {
		Calendar use = Calendar.getInstance();
		use.setTime(value);
		if (isUtc) {
			use.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		year = use.get(Calendar.YEAR);
		month = use.get(Calendar.MONTH) + 1;
		dayOfMonth = use.get(Calendar.DATE);
		// zero-based so it indexes the day name tables directly
		dayOfWeek = use.get(Calendar.DAY_OF_WEEK) - 1;
		am = (use.get(Calendar.AM_PM) == Calendar.AM);
		hourOfDay = use.get(Calendar.HOUR_OF_DAY);
		minute = use.get(Calendar.MINUTE);
		second = use.get(Calendar.SECOND);
		millisecond = use.get(Calendar.MILLISECOND);
	}

	/**
	 * Sets the instant; the fields that format(TextBuffer, String) writes are read as UTC.
	 */
	public void setTime(long tMillis) {
		calendar.setTimeInMillis(tMillis);
		// A zero offset makes 'G' print +00 and getZoneName read ZONE_NAMES[12], "GMT", in line
		// with the UTC fields.
		zoneOffset = 0;
		setFields(new Date(tMillis), true);
	}

	/**
	 * Also refreshes am; 15 gives 3 with am false, while 0 gives 0, which the 'h' case prints as
	 * 12.
	 */
	public int toHour12() {
		am = (hourOfDay < 12);
		return hourOfDay - ((am) ? 0 : 12);
	}

	public String getZoneName() {
		return (zoneOffset == 13) ? ZONE_NAMES[zoneOffset + 1] : ZONE_NAMES[zoneOffset + 12];
	}

	/**
	 * Custom pattern language, not SimpleDateFormat: each run of one repeated letter is a token
	 * whose length picks the form, text in single quotes is copied verbatim, and any other
	 * character is repeated as often as it appears.
	 */
	public int format(TextBuffer output, String formatString) {
		TextBuffer format = new TextBuffer();
		format.setText(formatString);
		int result = 0;

		for (int i = 0; i < format.length(); i++) {
			int count = 1;
			char cur = format.charAt(i);
			// Counts the run so "MMM" is handled once with count 3 and i left on its last letter.
			while ((i + 1 < format.length()) && (format.charAt(i + 1) == cur)) {
				i += 1;
				count++;
			}

			switch (cur) {
				case 'G':
					// Sign, then the hour count; zoneOffset -5 with "GGG" writes "-", "05" and
					// "00", giving "-0500".
					int zo = zoneOffset;
					if (zo < 0) {
						output.append('-');
						zo = -zo;
					}
					else {
						output.append('+');
					}

					appendNumber(output, zo, min(count, 2), '0', false);
					if (count > 2) {
						output.append("00");
					}
					break;
				case 'Z':
					output.append(this.getZoneName());
					break;
				case 'M':
					// One or two letters print the number, three the abbreviation, four or more
					// the full month name.
					switch (count) {
						case 1:
						case 2:
							appendNumber(output, month, min(count, 2), '0', false);
							break;
						case 3:
							output.append(MONTH_ABBR[month - 1]);
							break;
						default:
							output.append(MONTH_NAMES[month - 1]);
							break;
					}
					break;
				case 'D':
					switch (count) {
						case 1:
							output.append(DAY_ABBR2[dayOfWeek]);
							break;
						case 2:
							output.append(DAY_ABBR[dayOfWeek]);
							break;
						default:
							output.append(DAY_NAMES[dayOfWeek]);
							break;
					}
					break;
				case 'x':
					appendNumber(output, this.millisecond, 3, '0', false);
					break;
				case 's':
					appendNumber(output, this.second, min(count, 2), '0', false);
					break;
				case 'm':
					appendNumber(output, this.minute, min(count, 2), '0', false);
					break;
				case 'H':
					appendNumber(output, this.hourOfDay, min(count, 2), '0', false);
					break;
				case 'h':
					int h12 = this.toHour12();
					if (h12 == 0) {
						appendNumber(output, 12, min(count, 2), '0', false);
					}
					else {
						appendNumber(output, h12, min(count, 2), '0', false);
					}
					break;
				case 'a':
				case 'A':
					switch (count) {
						case 1:
							output.append((am) ? "A" : "P");
							break;
						default:
							output.append((am) ? "AM" : "PM");
							break;
					}
					break;
				case 'd':
					appendNumber(output, this.dayOfMonth, min(count, 2), '0', false);
					break;
				// Unlike the other numeric fields, the year asks appendNumber to trim digits
				// beyond two, or beyond four for runs of four or more.
				case 'Y':
				case 'y':
					switch (count) {
						case 1:
						case 2:
						case 3:
							appendNumber(output, year, min(count, 2), '0');
							break;
						default:
							appendNumber(output, year, min(count, 4), '0');
							break;
					}
					break;
				// Copies up to the closing quote and stops on it; the loop's increment then steps
				// past it, and an unclosed quote copies the rest of the pattern.
				case '\'':
					i += 1;
					while (i < format.length()) {
						cur = format.charAt(i);
						if (cur == '\'') {
							break;
						}
						else {
							output.append(cur);
							i += 1;
						}
					}
					break;
				// Separators such as ':' or '/' pass through unchanged, repeated count times.
				default:
					while (count-- > 0) {
						output.append(cur);
					}
					break;
			}
		}

		return result;
	}

	private static int min(int first, int second) {
		return (first > second) ? second : first;
	}

	private int appendNumber(TextBuffer output, int value, int mindig, char zeroPad) {
		return appendNumber(output, value, mindig, zeroPad, true);
	}

	/**
	 * Writes the sign first, then one zeroPad for each digit missing from mindig, so a one-digit
	 * value with mindig 2 gets one pad; trimming applies only when trim is set and there are more
	 * digits than mindig. Returns the digit count after any trim.
	 */
	private int appendNumber(TextBuffer output, int value, int mindig, char zeroPad, boolean trim) {
		TextBuffer numbers = new TextBuffer();
		if (value < 0) {
			output.append("-");
			value = -value;
		}

		int d;
		numbers.append(value);
		for (d = 0; d < mindig - numbers.length(); d++) {
			output.append(zeroPad);
		}

		if ((trim) && (mindig < numbers.length())) {
			numbers.truncate(numbers.length() - mindig);
		}

		output.append(numbers.getText());
		return numbers.length();
	}
	
	/**
	 * Each add method moves the calendar and then refreshes the field snapshot, so
	 * format(TextBuffer, String) prints the new time; chaining works because this is returned.
	 */
	public DateFormatter addMillis(long millis) {
		calendar.setTimeInMillis(calendar.getTimeInMillis() + millis);		
		setFields(calendar.getTime(), false);
		return this;
	}
	
	public DateFormatter addMinutes(int minutes) {
		calendar.add(Calendar.MINUTE, minutes);
		setFields(calendar.getTime(), false);
		return this;
	}
	
	public DateFormatter addSeconds(int seconds) {
		calendar.add(Calendar.SECOND, seconds);		
		setFields(calendar.getTime(), false);
		return this;
	}
	
	/**
	 * Orders by instant only: negative, zero or positive as this is earlier, equal or later.
	 */
	public int compareTo(DateFormatter dt) {
		return getDate().compareTo(dt.getDate());
	}
}
