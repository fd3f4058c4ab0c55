package JalraTor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateFormatter {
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
	
	private static Locale locale = Locale.US;
	
	private Calendar calendar = null;
	
	static Date parse(String format, String string) {
		return parseWith(format, string, false);
	}
	
	static Date parseWith(String format, String string, boolean strict) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(format, locale);
			
			// A literal 'Z' in the pattern carries no zone information, so the text is read as GMT
			// rather than the default zone.
			if(format.endsWith("'Z'"))
				f.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			// Non-strict parsing is lenient, so out-of-range fields roll over instead of failing.
			f.setLenient(!strict);
			
			Date d = f.parse(string);
			
			return d;
		}
		catch(Exception e) {
			// Any parse failure, including a bad pattern, yields null so callers can try the next
			// format.
			return null;
		}
	}
	
	public static String currentTimestamp() {
		return formatNow("MM/dd/yyyy HH:mm:ss");
	}
	
	public static String formatNow(String format) {
		return new DateFormatter().format(format);
	}
	
	static Date parseDefault(String string) {
		return parseAny(string, true);
	}
	
	static Date parseAny(String string, boolean strict) {
		return parseAnyOf(string, formats, strict);
	}
	
	static Date pickBestDate(Vector formats, Vector dates, String string) {
		if(formats.size() == 0)
			return null;
		
		// Scans from the last match back, so a later entry in the format list wins. A literal 'Z'
		// format only wins when the input, minus its trailing Z, has exactly the pattern's length.
		for(int i = formats.size() - 1; i >= 0; i--) {
			String f = (String)formats.get(i);
			String s = string;
			
			if(f.endsWith("'Z'") && s.endsWith("Z")) {
				f = f.substring(0, f.length() - 3);
				s = s.substring(0, s.length() - 1);
				
				if(f.length() == s.length())
					return (Date)dates.get(i);
			}
		}
		
		// With no length match, the first format that parsed wins, following the order of the
		// list.
		return (Date)dates.get(0);
	}
	
	/**
	 * Tries every format and collects each one that parses. Throws ProtocolException 202 when none
	 * match or when selection fails.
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
	
	static String formatDate(Date date, String format) {
		try {
			return new SimpleDateFormat(format, locale).format(date);
		}
		catch(Exception e) {
			throw new ProtocolException(202, "Could not understand date format string.");
		}
	}
	
	static String parseSqlDate(String s) throws ProtocolException {
		int p1;
		int p2;
		
		// Removes the first parenthesised section, such as a zone name, before parsing. This only
		// happens when ')' comes after '('.
		if((p1 = s.indexOf('(')) > -1 && (p2 = s.indexOf(')')) > p1)
			s = s.substring(0, p1) + s.substring(p2 + 1);
		
		return formatDate(parseDefault(s), "MM/dd/yyyy HH:mm:ss");
	}	
	
	public static String currentRfc822()
	{ return formatNow("EEE, d MMM yyyy HH:mm:ss Z"); }
	
	public static int timeZoneOffset(Date date) {
		int offset = 0;
		Calendar cal = Calendar.getInstance();
				
		// Whole hours only, so a zone offset of +5:30 becomes 5.
		offset = cal.get(Calendar.ZONE_OFFSET) / (60 * 60 *1000);

		// Adds one hour when the date falls in daylight time. A null date checks the current
		// moment instead.
		if(cal.getTimeZone().inDaylightTime((date == null) ? new Date() : date))
			offset++;
		
		return offset;
	}
	
	public static DateFormatter create()
	{ return new DateFormatter(); }
		
	public DateFormatter() {
		this(new Date());
	}
	
	public DateFormatter(Date date) {
		calendar = Calendar.getInstance();
		calendar.setTime(date);
	}
	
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
	}
	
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
		
		// Date is an absolute instant, so the result equals the calendar's own millis whatever
		// zone is set.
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
	
	public String formatUtc(String format) {
		Calendar utc = (Calendar)calendar.clone();
		
		utc.setTime(getDate());
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat f = new SimpleDateFormat(format, locale);
		
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(utc.getTime());
	}
	
	public DateFormatter toUtc() {
		DateFormatter newDate = new DateFormatter();
		newDate.calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date oldDate = calendar.getTime();
		// Formats the instant as UTC wall-clock text, then reads that text back in the local zone.
		// The result is shifted by the local offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date tempDate = new Date(sdf.format(oldDate));
		newDate.calendar.setTime(tempDate);
		
		return newDate;
	}
	
	public int getTimeZoneOffset() {
		return timeZoneOffset(getDate());
	}
	
	public String getTimeZoneString() {
		String offset = "";
		int off = getTimeZoneOffset();
		
		// Uses the absolute value; the sign is prepended below. For example, -5 becomes "-05:00"
		// and 10 becomes "+10:00".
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
	
	public void setTime(long millis) {
		calendar.setTimeInMillis(millis);
	}
	
	/**
	 * Writes the time as UTC text in the given format into out, in place of its contents.
	 */
	public void format(TextBuffer out, String format) {
		out.setText(formatUtc(format));
	}
	
	public DateFormatter addMillis(long millis) {
		// Adds to the raw instant, so daylight-saving changes do not adjust the result.
		calendar.setTimeInMillis(calendar.getTimeInMillis() + millis);		
		return this;
	}
	
	public DateFormatter addMinutes(int minutes) {
		// Calendar.add carries overflow into the higher fields.
		calendar.add(Calendar.MINUTE, minutes);
		return this;
	}
	
	public DateFormatter addSeconds(int seconds) {
		calendar.add(Calendar.SECOND, seconds);		
		return this;
	}
	
	public int compareTo(DateFormatter dt) {
		return getDate().compareTo(dt.getDate());
	}
}
