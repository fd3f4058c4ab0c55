package JalraTor;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * A time of day read with a zone offset, kept as signed hhmm digits (+05:30 is 530), written as
 * HH:mm:ss[.fraction]+hh:mm.
 */
class TimeWithZone extends TimeValue2 {
	private int hour;
	private int minute;
	private int second;
	private int nanos;
	private short zoneOffset;

	TimeWithZone(int hour, int minute, int second, int nanos, short zoneOffset) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanos = nanos;
		this.zoneOffset = zoneOffset;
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
	public int getZoneOffset() {
		return zoneOffset;
	}

	@Override
	public long getFraction() {
		return nanos;
	}

	private int offsetMinutes() {
		int offset = Math.abs(zoneOffset);
		int minutes = offset / 100 * 60 + offset % 100;
		return zoneOffset < 0 ? -minutes : minutes;
	}

	@Override
	public Time getTime() {
		long utcMillis = ((hour * 60L + minute - offsetMinutes()) * 60 + second) * 1000 + nanos / 1000000;
		return new Time(utcMillis);
	}

	@Override
	public int hashCode() {
		return ((hour * 60 + minute) * 60 + second) ^ nanos ^ zoneOffset;
	}

	@Override
	public String formatWith(FormatOptions options) {
		if (options != null && options.pattern != null) {
			SimpleDateFormat format = new SimpleDateFormat(options.pattern,
					options.locale == null ? Locale.US : options.locale);
			format.setTimeZone(new SimpleTimeZone(offsetMinutes() * 60000, "GMT"));
			return format.format(getTime());
		}
		StringBuilder sb = new StringBuilder(String.format("%02d:%02d:%02d", hour, minute, second));
		appendFraction(sb, nanos);
		int offset = Math.abs(zoneOffset);
		sb.append(zoneOffset < 0 ? '-' : '+').append(String.format("%02d:%02d", offset / 100, offset % 100));
		return sb.toString();
	}
}
