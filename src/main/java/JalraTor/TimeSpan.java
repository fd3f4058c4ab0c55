package JalraTor;

import java.sql.Time;
import java.util.TimeZone;

/**
 * A time read with a day part: a span that may pass 24 hours and may be negative, written as
 * [-][d.]HH:mm:ss[.fraction].
 */
class TimeSpan extends TimeValue2 {
	private boolean negative;
	private int days;
	private int hour;
	private int minute;
	private int second;
	private int nanos;

	TimeSpan(boolean negative, int days, int hour, int minute, int second, int nanos) {
		this.negative = negative;
		this.days = days;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
	}

	@Override
	public boolean isNegative() {
		return negative;
	}

	public int getDays() {
		return days;
	}

	@Override
	public int getHour() {
		return hour;
	}

	@Override
	public int getMinute() {
		return minute;
	}

	@Override
	public int getSecond() {
		return second;
	}

	@Override
	public int getNanos() {
		return nanos;
	}

	@Override
	public long getFraction() {
		return nanos;
	}

	private long totalMillis() {
		long millis = (((days * 24L + hour) * 60 + minute) * 60 + second) * 1000 + nanos / 1000000;
		return negative ? -millis : millis;
	}

	@Override
	public Time getTime() {
		return new Time(totalMillis() - TimeZone.getDefault().getRawOffset());
	}

	@Override
	public int hashCode() {
		return (int) (totalMillis() ^ (totalMillis() >>> 32)) ^ nanos;
	}

	@Override
	public String formatWith(FormatOptions options) {
		StringBuilder sb = new StringBuilder();
		if (negative) {
			sb.append('-');
		}
		if (days != 0) {
			sb.append(days).append('.');
		}
		sb.append(String.format("%02d:%02d:%02d", hour, minute, second));
		appendFraction(sb, nanos);
		return sb.toString();
	}
}
