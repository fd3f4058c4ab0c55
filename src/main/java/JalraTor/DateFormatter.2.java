package JalraTor;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats a local or UTC date/time into text using letter-run patterns, where the length of each
 * run of one letter picks the style.
 */
public class DateFormatter {
    /**
     * Indexed by whole-hour zone offset plus 12, so index 12 is offset 0; empty entries give an
     * empty name.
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

    private int year = 0;
    private int month = 0;
    private int dayOfMonth = 0;
    private int dayOfWeek = 0;
    private int hourOfDay = 0;
    private int minute = 0;
    private int second = 0;
    private int millisecond = 0;
    private boolean am = true;
    private int zoneOffset = 0;

    private boolean isNullDate(Date value) {
        return value == null;
    }

    /**
     * Returns the default zone's standard offset in whole hours, plus one if the given date (or
     * now, when null) falls in daylight time; fractional-hour zones are truncated by the integer
     * division.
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

    public DateFormatter() {
        this(false);
    }

    public DateFormatter(boolean forceDate) {
        // With forceDate false, no fields are set and everything stays zero, so month and day-name
        // patterns would index tables at -1.
        this((forceDate) ? new Date() : null);
    }

    public DateFormatter(Date value) {
        this.zoneOffset = getZoneOffset(value);
        if (!isNullDate(value)) {
            this.setFields(value, false);
        }
    }

    /**
     * When isUtc is true the zone is switched after setTime, so the same instant is read back as
     * UTC fields.
     */
    private void setFields(Date value, boolean isUtc) {
        Calendar use = Calendar.getInstance();
        use.setTime(value);
        if (isUtc) {
            use.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        year = use.get(Calendar.YEAR);
        // Calendar months are zero-based; stored one-based, so the name tables are read at month -
        // 1.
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

    public void setMillis(long tMillis) {
        // UTC values always report a zero offset, so 'G' prints +00 and 'Z' prints GMT.
        zoneOffset = 0;
        setFields(new Date(tMillis), true);
    }

    /**
     * Also refreshes the am flag from hourOfDay, so a following 'a' pattern agrees with the hour;
     * 0 and 12 both give 0 here and 'h' prints 12 for it.
     */
    public int toHour12() {
        am = (hourOfDay < 12);
        return hourOfDay - ((am) ? 0 : 12);
    }

    public String getZoneName() {
        // An offset of 13 maps to index 14 instead of 25, so it shares a name with +2; any offset
        // outside -12..12 otherwise reads outside the table.
        return (zoneOffset == 13) ? ZONE_NAMES[zoneOffset + 1] : ZONE_NAMES[zoneOffset + 12];
    }

    /**
     * Each run of identical characters is consumed as one token, e.g. "yyyy-MM-dd" gives tokens
     * yyyy, -, MM, -, dd. The return value is always 0.
     */
    public int format(TextBuffer output, String formatString) {
        TextBuffer format = new TextBuffer();
        format.setText(formatString);
        int result = 0;

        for (int i = 0; i < format.length(); i++) {
            int count = 1;
            char cur = format.charAt(i);
            while ((i + 1 < format.length()) && (format.charAt(i + 1) == cur)) {
                i += 1;
                count++;
            }

            switch (cur) {
                case 'G':
                    int zo = zoneOffset;
                    if (zo < 0) {
                        output.append('-');
                        zo = -zo;
                    }
                    else {
                        output.append('+');
                    }

                    // Count 3 or more prints two hour digits and then "00", e.g. offset -5 with
                    // "GGGG" gives -0500.
                    appendNumber(output, zo, min(count, 2), '0', false);
                    if (count > 2) {
                        output.append("00");
                    }
                    break;
                case 'Z':
                    output.append(this.getZoneName());
                    break;
                case 'M':
                    switch (count) {
                        case 1:
                        case 2:
                            appendNumber(output, month, min(count, 2), '0');
                            break;
                        case 3:
                            // Three letters give the short month name, four or more the full name.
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
                    // Milliseconds are always padded to three digits whatever the run length.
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
                case 'Y':
                case 'y':
                    switch (count) {
                        case 1:
                        case 2:
                        case 3:
                            // Unlike the other fields, the year uses trimming, keeping only the
                            // last two digits: 2024 with "yy" gives 24.
                            appendNumber(output, year, min(count, 2), '0');
                            break;
                        default:
                            appendNumber(output, year, min(count, 4), '0');
                            break;
                    }
                    break;
                // Text between single quotes is copied verbatim; the loop stops on the closing
                // quote, which the outer increment then skips. An unclosed quote copies to the
                // end.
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
                default:
                    // Unknown characters are copied as many times as they appeared in the run.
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
     * Left-pads with zeroPad to mindig digits; with trim, keeps only the last mindig digits. A
     * negative sign is written before the padding, e.g. -5 with 2 digits gives -05.
     */
    private int appendNumber(TextBuffer output, int value, int mindig, char zeroPad, boolean trim) {
        TextBuffer numbers = new TextBuffer();
        if (value < 0) {
            output.append("-");
            value = -value;
        }

        int d;
        numbers.append(value);
        // The bound is re-evaluated each pass but numbers does not change, so this pads exactly
        // mindig minus the digit count.
        for (d = 0; d < mindig - numbers.length(); d++) {
            output.append(zeroPad);
        }

        if ((trim) && (mindig < numbers.length())) {
            numbers.truncate(numbers.length() - mindig);
        }

        return output.append(numbers.getText());
    }
}
