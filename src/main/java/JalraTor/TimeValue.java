/*
 * Stores a time as a whole-second count plus nanoseconds and derives hour, minute and second from
 * that count, converting to java.sql.Time for formatting.
 */
package JalraTor;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class TimeValue extends TimeValue2 {
    protected int totalSeconds;
    private int nanos;

    protected TimeValue(int days, int hour, int min, int sec, int nanos) {
	// Days are folded into the count, so days=1 with 2:03:04 gives 93784 and getHour still returns
	// 2; the int holds up to about 24855 days.
	this.totalSeconds = ((days * 24 * 3600) + (hour * 3600) + (min * 60) + sec);
	this.nanos = nanos;
    }

    protected TimeValue(long millis) {
	this.totalSeconds = (int) (millis / 1000);
	// Leftover milliseconds become nanoseconds: 1500 ms gives 1 second and 500000000 nanos.
	this.nanos = (int) (millis % 1000) * 1000 * 1000;
    }

    @Override
    public int getHour() {
	return (totalSeconds / 3600) % 24;
    }

    @Override
    public int getMinute() {
	return (totalSeconds / 60) % 60;
    }

    @Override
    public int getSecond() {
	return totalSeconds % 60;
    }

    @Override
    public int getNanos() {
	return nanos;
    }

    @Override
    public long getFraction() {
	return nanos;
    }

    @Override
    public java.sql.Time getTime() {
	// Subtracting the default zone's raw offset lets formatting in that zone show the stored hour
	// rather than a shifted one.
	return new Time(totalSeconds * 1000L + getMillisecond() - TimeZone.getDefault().getRawOffset());
    }

    @Override
    public String formatWith(FormatOptions options) {
	String pattern = options.pattern;
	if (pattern == null) {
	    // Without a pattern, milliseconds are printed only when nonzero.
	    if (getMillisecond() == 0) {
		pattern = "HH:mm:ss";
	    } else {
		pattern = "HH:mm:ss.SSS";
	    }
	}
	return new SimpleDateFormat(pattern, options.locale == null ? Locale.US : options.locale)
						.format(getTime());
    }

    @Override
    public int hashCode() {
	return totalSeconds ^ nanos;
    }

    @Override
    public int compareTo3(TimeValue2 timeValue) {
	if (timeValue instanceof TimeValue) {
	    TimeValue other = (TimeValue) timeValue;
	    // Seconds decide first; nanos only break ties.
	    int mag = totalSeconds - other.totalSeconds;
	    if (mag > 0) {
		return 1;
	    }
	    if (mag < 0) {
		return -1;
	    }
	    mag = nanos - other.nanos;
	    if (mag > 0) {
		return 1;
	    }
	    if (mag < 0) {
		return -1;
	    }
	    return 0;
	}
	return super.compareTo3(timeValue);
    }

    @Override
    public int compareParts(DateTimeValue dateTime) {
	// Builds nanoseconds from the other value's hours through milliseconds plus (ticks % 1000) *
	// 100, with no day part, so this value compares greater whenever its count includes days.
	long millis = (((((0 * 24 + dateTime.getHours()) * 3600) + (dateTime.getMinutes() * 60) + dateTime.getSeconds())*1000)
						 + dateTime.getMillis())*1000000L
						+ (dateTime.getTicks() % 1000)*100;
	long myMillis = (long)totalSeconds * 1000*1000*1000 + (long)nanos;
			if (myMillis == millis) {
			    return 0;
			}
			if (myMillis > millis) {
			    return 1;
			}
			return -1;
    }
}
