/*
 * Converts values of mixed runtime types into requested Java types. Most typed getters follow one
 * pattern. A null input returns the caller's default. A String is parsed by a DataTypeConverter
 * using a java.sql.Types code. Numeric, boolean and date-time wrappers are widened or narrowed
 * with plain Java casts. Any other class raises an ErrorFactory4 error naming the source class and
 * the target. getValueAsObject dispatches on a Types code to these getters, and otherwise
 * round-trips the value through the converter's string form. The only state is the optional
 * converter, resolved through getConverter on every use.
 */
package JalraTor;

import cdata.sql.IValueConverter;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.UUID;

public class ObjectConverter implements IValueConverter {

	/**
	 * Leaves the converter null, so every string parse goes to DataTypeConverter.defaultInstance.
	 */
	public ObjectConverter() {
		this(null);
	}

	/**
	 * A null converter is allowed and behaves like the no-argument constructor.
	 */
	public ObjectConverter(DataTypeConverter converter) {
		this.converter = converter;
	}

	@Override
	public BigDecimal getValueAsDecimal(Object object, BigDecimal defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			// Strings are parsed as DECIMAL with length -1, while the other getters pass 0; the
			// result is cast, so any other returned type raises ClassCastException.
			return (BigDecimal) getConverter().convertToObject(object.toString(), Types.DECIMAL, -1);
		}

		// A DateTimeValue becomes its millisecond count, as java.sql.Time and java.util.Date do
		// below through getTime.
		if (object instanceof DateTimeValue) {
			return BigDecimal.valueOf(((DateTimeValue) object).getMillis());
		}

		if (object instanceof BigDecimal) {
			return ((BigDecimal) object);
		}

		if (object instanceof Double) {
			// BigDecimal.valueOf(double) goes through Double.toString, so 0.1 becomes exactly 0.1
			// rather than the double's binary expansion.
			return BigDecimal.valueOf(((Double) object).doubleValue());
		}

		if (object instanceof Float) {
			// The float is widened to double first, so 0.1f yields 0.10000000149011612.
			return BigDecimal.valueOf(((Float) object).floatValue());
		}

		if (object instanceof Integer) {
			return BigDecimal.valueOf(((Integer) object).intValue());
		}

		if (object instanceof Long) {
			return BigDecimal.valueOf(((Long) object).longValue());
		}

		if (object instanceof Short) {
			return BigDecimal.valueOf(((Short) object).shortValue());
		}

		if (object instanceof Byte) {
			// Casting to double before valueOf gives scale one, so byte 5 becomes 5.0, while Short
			// or Integer 5 become 5 with scale zero.
			return BigDecimal.valueOf((double) ((Byte) object).byteValue());
		}

		if (object instanceof Boolean) {
			return ((Boolean) object) ? BigDecimal.ONE : BigDecimal.ZERO;
		}

		// java.sql.Time is tested ahead of its superclass java.util.Date; here both reduce to
		// getTime through a double, so 1000 ms gives 1000.0.
		if (object instanceof java.sql.Time) {
			return BigDecimal.valueOf((double) ((java.sql.Time) object).getTime());
		}

		if (object instanceof java.util.Date) {
			return BigDecimal.valueOf((double) ((Date) object).getTime());
		}

		// Reached for any other class, for example UUID or byte[].
		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "Decimal"}), new Object[0]);
	}

	@Override
	public double getValueAsDouble(Object object, double defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			return (Double) getConverter().convertToObject(
					object.toString(), Types.DOUBLE, 0);
		}

		if (object instanceof DateTimeValue) {
			return ((DateTimeValue) object).getMillis();
		}

		if (object instanceof BigDecimal) {
			return ((BigDecimal) object).doubleValue();
		}

		if (object instanceof Double) {
			return ((Double) object).doubleValue();
		}

		if (object instanceof Float) {
			return ((Float) object).floatValue();
		}

		if (object instanceof Integer) {
			return ((Integer) object).intValue();
		}

		if (object instanceof Long) {
			// Longs above 2^53 lose precision, e.g. 9007199254740993L becomes 9007199254740992.0.
			return ((Long) object).longValue();
		}

		if (object instanceof Short) {
			return ((Short) object).shortValue();
		}

		if (object instanceof Byte) {
			return ((Byte) object).byteValue();
		}

		if (object instanceof Boolean) {
			return ((Boolean) object) ? 1 : 0;
		}

		if (object instanceof java.sql.Time) {
			return ((java.sql.Time) object).getTime();
		}

		if (object instanceof java.util.Date) {
			return ((Date) object).getTime();
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "Double"}), new Object[0]);
	}

	@Override
	public float getValueAsFloat(Object object, float defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			return (Float) (getConverter().convertToObject(object.toString(),
					Types.FLOAT, 0));
		}

		// Millisecond counts can exceed float's 24-bit significand, so DateTimeValue, Time and
		// Date values come back rounded; e.g. 16777217 ms becomes 16777216.0f.
		if (object instanceof DateTimeValue) {
			return ((DateTimeValue) object).getMillis();
		}

		if (object instanceof BigDecimal) {
			return ((BigDecimal) object).floatValue();
		}

		if (object instanceof Float) {
			return ((Float) object).floatValue();
		}

		if (object instanceof Double) {
			// Narrowing picks the nearest float; doubles beyond float range become infinity.
			return (float) ((Double) object).doubleValue();
		}

		if (object instanceof Short) {
			return ((Short) object).shortValue();
		}

		if (object instanceof Integer) {
			return ((Integer) object).intValue();
		}

		if (object instanceof Long) {
			return ((Long) object).longValue();
		}

		if (object instanceof Byte) {
			return ((Byte) object).byteValue();
		}

		if (object instanceof java.sql.Time) {
			return ((java.sql.Time) object).getTime();
		}

		if (object instanceof java.util.Date) {
			return ((Date) object).getTime();
		}

		if (object instanceof Boolean) {
			return ((Boolean) object) ? 1 : 0;
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "Float"}), new Object[0]);
	}

	@Override
	public int getValueAsInt(Object object, int defaultValue) throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			return (Integer) (getConverter().convertToObject(object.toString(),
					Types.INTEGER, 0));
		}

		if (object instanceof DateTimeValue) {
			// Only the low 32 bits of the millisecond count survive, so 4294967297 ms yields 1;
			// the Long, Time and Date branches below narrow the same way.
			return (int) ((DateTimeValue) object).getMillis();
		}

		if (object instanceof BigDecimal) {
			// intValue drops the fraction and keeps the low 32 bits of the integer part, e.g. 12.9
			// gives 12.
			return ((BigDecimal) object).intValue();
		}

		if (object instanceof Integer) {
			return ((Integer) object).intValue();
		}

		if (object instanceof Double) {
			// Float and Double casts truncate toward zero and clamp at Integer.MIN_VALUE or
			// MAX_VALUE; NaN gives 0, and -2.7 gives -2.
			return (int) ((Double) object).doubleValue();
		}

		if (object instanceof Float) {
			return (int) ((Float) object).floatValue();
		}

		if (object instanceof Long) {
			return (int) ((Long) object).longValue();
		}

		if (object instanceof Short) {
			return ((Short) object).shortValue();
		}

		if (object instanceof Byte) {
			return ((Byte) object).byteValue();
		}

		if (object instanceof java.sql.Time) {
			return (int) ((java.sql.Time) object).getTime();
		}

		if (object instanceof java.util.Date) {
			return (int) ((Date) object).getTime();
		}

		if (object instanceof Boolean) {
			return ((Boolean) object) ? 1 : 0;
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "Integer"}), new Object[0]);
	}

	@Override
	public long getValueAsLong(Object object, long defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			return (Long) getConverter().convertToObject(object.toString(),
					Types.BIGINT, 0);
		}

		if (object instanceof DateTimeValue) {
			return ((DateTimeValue) object).getMillis();
		}

		if (object instanceof BigDecimal) {
			// longValue drops the fraction and keeps the low 64 bits of the integer part.
			return ((BigDecimal) object).longValue();
		}

		if (object instanceof Long) {
			return ((Long) object).longValue();
		}

		if (object instanceof Double) {
			// Floating values truncate toward zero and saturate, so 1e19 gives
			// 9223372036854775807.
			return (long) ((Double) object).doubleValue();
		}

		if (object instanceof Float) {
			return (long) ((Float) object).floatValue();
		}

		if (object instanceof Integer) {
			return ((Integer) object).intValue();
		}

		if (object instanceof Short) {
			return ((Short) object).shortValue();
		}

		if (object instanceof Byte) {
			return ((Byte) object).byteValue();
		}

		if (object instanceof java.sql.Time) {
			return ((java.sql.Time) object).getTime();
		}

		if (object instanceof java.util.Date) {
			return ((Date) object).getTime();
		}

		if (object instanceof Boolean) {
			return ((Boolean) object) ? 1 : 0;
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "LONG"}), new Object[0]);
	}

	@Override
	public short getValueAsShort(Object object, short defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			return (Short) getConverter().convertToObject(
					(String) object, Types.SMALLINT, 0);
		}

		if (object instanceof DateTimeValue) {
			// Each non-short source keeps only its low 16 bits, so Integer 70000 becomes 4464
			// (70000 - 65536) and Integer 40000 becomes -25536.
			return (short) ((DateTimeValue) object).getMillis();
		}

		if (object instanceof BigDecimal) {
			return ((BigDecimal) object).shortValue();
		}

		if (object instanceof Short) {
			return ((Short) object).shortValue();
		}

		if (object instanceof Double) {
			// Double and Float narrow to int first and then to short, so 70000.9 becomes 70000 and
			// then 4464.
			return (short) ((Double) object).doubleValue();
		}

		if (object instanceof Float) {
			return (short) ((Float) object).floatValue();
		}

		if (object instanceof Integer) {
			return (short) ((Integer) object).intValue();
		}

		if (object instanceof Long) {
			return (short) ((Long) object).longValue();
		}

		if (object instanceof Byte) {
			return (short) ((Byte) object).byteValue();
		}

		if (object instanceof java.sql.Time) {
			return (short) ((java.sql.Time) object).getTime();
		}

		if (object instanceof java.util.Date) {
			return (short) ((Date) object).getTime();
		}

		if (object instanceof Boolean) {
			return (short) (((Boolean) object) ? 1 : 0);
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "SHORT"}), new Object[0]);
	}

	@Override
	public byte getValueAsByte(Object object, byte defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			return (Byte) getConverter().convertToObject(object.toString(),
					Types.TINYINT, 0);
		}

		if (object instanceof DateTimeValue) {
			return (byte) ((DateTimeValue) object).getMillis();
		}

		if (object instanceof BigDecimal) {
			return ((BigDecimal) object).byteValue();
		}

		if (object instanceof Integer) {
			// Each narrowing here keeps the low 8 bits: Integer 300 becomes 44 and Integer 200
			// becomes -56.
			return (byte) ((Integer) object).intValue();
		}

		if (object instanceof Double) {
			return (byte) ((Double) object).doubleValue();
		}

		if (object instanceof Float) {
			return (byte) ((Float) object).floatValue();
		}

		if (object instanceof Long) {
			return (byte) ((Long) object).longValue();
		}

		if (object instanceof Short) {
			return (byte) ((Short) object).shortValue();
		}

		if (object instanceof Byte) {
			return ((Byte) object).byteValue();
		}

		if (object instanceof java.sql.Time) {
			return (byte) ((java.sql.Time) object).getTime();
		}

		if (object instanceof java.util.Date) {
			return (byte) ((Date) object).getTime();
		}

		if (object instanceof Boolean) {
			return (byte) (((Boolean) object) ? 1 : 0);
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "BYTE"}), new Object[0]);
	}

	/**
	 * Serves getValueAsObject for the binary type codes. Unlike getValueAsBinary, it parses
	 * strings with the converter as BINARY rather than encoding them, and turns a single Byte into
	 * a one-element array.
	 */
	public byte[] toBinary(Object object, byte[] defaultValue) throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof byte[]) {
			return (byte[]) object;
		}

		if (object instanceof String) {
			return (byte[]) getConverter().convertToObject(object.toString(),
					Types.BINARY, 0);
		}

		if (object instanceof Byte) {
			return new byte[]{((Byte) object).byteValue()};
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "BINARY"}), new Object[0]);
	}

	@Override
	public byte[] getValueAsBinary(Object object, Charset charset,
	                               byte[] defaultValue) throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof byte[]) {
			return (byte[]) object;
		}

		if (object instanceof String) {

			// With no charset given, the JVM default is used, so the same text can produce
			// different bytes on hosts with different defaults.
			if (charset == null)
				charset = Charset.defaultCharset();

			return StringUtils.getBytes((String) object, charset.name());
		}

		// This error shows the value's toString form rather than its class, under a different
		// category from the other getters.
		throw ErrorFactory4.create("sql:function",
				"Unable to cast [{0}] to a binary.",
				new Object[]{object.toString()});
	}

	@Override
	public boolean getValueAsBoolean(Object object, boolean defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			return (Boolean) getConverter().convertToObject(object.toString(),
					Types.BOOLEAN, 0);
		}

		if (object instanceof DateTimeValue) {
			return (((DateTimeValue) object).getMillis() != 0);
		}

		if (object instanceof BigDecimal) {
			// BigDecimal goes through doubleValue, so a value too small for a double, such as
			// 1E-400, becomes 0.0 and reads as false.
			return (Double.compare(((BigDecimal) object).doubleValue(), 0) != 0);
		}

		if (object instanceof Double) {
			// Double.compare orders -0.0 below 0.0 and NaN above it, so both count as true; the
			// Float branch behaves the same way.
			return (Double.compare(((Double) object).doubleValue(), 0) != 0);
		}

		if (object instanceof Float) {
			return (Float.compare(((Float) object).floatValue(), 0) != 0);
		}

		if (object instanceof Integer) {
			return (0 != ((Integer) object).intValue());
		}

		if (object instanceof Short) {
			return (0 != ((Short) object).shortValue());
		}

		if (object instanceof Byte) {
			return (0 != (((Byte) object).byteValue()));
		}

		if (object instanceof Long) {
			return (0l != ((Long) object).longValue());
		}

		if (object instanceof Boolean)
			return (Boolean) object;

		if (object instanceof java.sql.Time) {
			return (0 != ((java.sql.Time) object).getTime());
		}

		if (object instanceof java.util.Date) {
			return (0 != ((Date) object).getTime());
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "Boolean"}), new Object[0]);
	}

	@Override
	public DateTimeValue getValueAsRSBDateTime(Object object,
	                                           DateTimeValue defaultValue) throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			return (DateTimeValue) getConverter().convertToObject(
					(String) object, Types.TIMESTAMP, 0);
		}

		if (object instanceof DateTimeValue) {
			return ((DateTimeValue) object);
		}

		if (object instanceof TimeValue2) {

			TimeValue2 temp = (TimeValue2) object;

			// A bare time is placed on year 1, month 1, day 1, keeping its hour, minute, second
			// and millisecond.
			DateTimeValue ret = new DateTimeValue(1, 1, 1, temp.getHour(),
					temp.getMinute(), temp.getSecond(), temp.getMillisecond());
			ret.setFraction(0);

			return ret;
		}

		if (object instanceof Float ||
				object instanceof Double ||
				object instanceof Integer ||
				object instanceof Short ||
				object instanceof Byte ||
				object instanceof Long) {

			// Numbers are taken as milliseconds through getValueAsLong, so Double 1500.9 gives
			// 1500 ms.
			long ret = getValueAsLong(object, 0);
			return new DateTimeValue(ret);
		}

		// java.sql.Time must be tested before its superclass java.util.Date, so it is built from
		// its millisecond count rather than through the Date constructor.
		if (object instanceof java.sql.Time) {
			return new DateTimeValue(((java.sql.Time) object).getTime());
		}

		if (object instanceof java.util.Date) {
			return new DateTimeValue(((Date) object));
		}

		if (object instanceof LocalDateTime) {
			return DataTypeConverter.fromLocalDateTime((LocalDateTime) object);
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "Date"}), new Object[0]);
	}

	/**
	 * Accepts only TimeValue2, String, java.sql.Time and DateTimeValue; numbers and a plain
	 * java.util.Date reach the error. A DateTimeValue keeps only its time-of-day fields, dropping
	 * the date.
	 */
	public TimeValue2 getValueAsTime(Object object, TimeValue2 defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof TimeValue2) {
			return (TimeValue2) object;
		}

		if (object instanceof String) {
			return TimeValue2.parse((String) object);
		}

		if (object instanceof java.sql.Time) {
			return TimeValue2.fromSqlTime((java.sql.Time) object);
		}

		if (object instanceof DateTimeValue) {
			DateTimeValue dt = (DateTimeValue) object;
			return TimeValue2.ofMillis(dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "Time"}), new Object[0]);
	}

	public DateTimeValue toDateTime(Object object, DateTimeValue defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		// A DateTimeValue is cut down to year, month and day. Any other non-null value, numbers
		// included, is turned into text with toString and handed to parseDate, so the outcome for
		// unrecognised input depends on parseDate.
		if (object instanceof DateTimeValue) {

			DateTimeValue d = ((DateTimeValue) object);
			return new DateTimeValue(d.getYear(), d.getMonth(), d.getDay());
		}

		return getConverter().parseDate(object.toString());
	}

	/**
	 * Returns Object because a DateTimeValue or a TimeValue2 passes through unchanged;
	 * getValueAsObject calls this for Types.TIME.
	 */
	public Object toDate(Object object, DateTimeValue defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		if (object instanceof String) {

			// Strings are parsed with the TIME code, whatever type the converter produces.
			return getConverter().convertToObject((String) object, Types.TIME, 0);

		}

		if (object instanceof DateTimeValue) {
			return object;
		}

		if (object instanceof TimeValue2) {

			return object;
		}

		if (object instanceof Float ||
				object instanceof Double ||
				object instanceof Integer ||
				object instanceof Short ||
				object instanceof Byte ||
				object instanceof Long) {

			// Numbers become millisecond counts, as in getValueAsRSBDateTime.
			long ret = getValueAsLong(object, 0);
			return new DateTimeValue(ret);
		}

		if (object instanceof java.sql.Time) {
			return new DateTimeValue(((java.sql.Time) object).getTime());
		}

		if (object instanceof java.util.Date) {
			return new DateTimeValue(((Date) object));
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "Date"}), new Object[0]);
	}

	public UUID toUuid(Object object) throws Exception {

		// A 16-byte array is read as two big-endian longs: bytes 0-7 form the most significant
		// half and bytes 8-15 the least. Arrays of any other length fall through to the error.
		if ((object instanceof byte[]) && ((byte[]) object).length == 16) {

			byte[] val = (byte[]) object;

			// Casting a byte to long sign-extends it, so each mask keeps only that byte's 8 bits:
			// byte 0xAB (-85) at index 1 shifts to 0xFFAB000000000000, and the mask reduces it to
			// 0x00AB000000000000.
			long high = ((((long) val[0]) << 56) & 0xFF00000000000000L)
					| ((((long) val[1]) << 48) & 0x00FF000000000000L)
					| ((((long) val[2]) << 40) & 0x0000FF0000000000L)
					| ((((long) val[3]) << 32) & 0x000000FF00000000L)
					| ((((long) val[4]) << 24) & 0x00000000FF000000L)
					| ((((long) val[5]) << 16) & 0x0000000000FF0000L)
					| ((((long) val[6]) << 8) & 0x000000000000FF00L)
					| (((long) val[7]) & 0x00000000000000FFL);

			long low = ((((long) val[8]) << 56) & 0xFF00000000000000L)
					| ((((long) val[9]) << 48) & 0x00FF000000000000L)
					| ((((long) val[10]) << 40) & 0x0000FF0000000000L)
					| ((((long) val[11]) << 32) & 0x000000FF00000000L)
					| ((((long) val[12]) << 24) & 0x00000000FF000000L)
					| ((((long) val[13]) << 16) & 0x0000000000FF0000L)
					| ((((long) val[14]) << 8) & 0x000000000000FF00L)
					| (((long) val[15]) & 0x00000000000000FFL);

			return new UUID(high, low);
		}

		if (object instanceof String) {

			// UUID.fromString throws IllegalArgumentException for text not in UUID form.
			return UUID.fromString((String) object);
		}

		throw ErrorFactory4.create("Function", ErrorFactory4.format(
				"It doesn't support to convert the '{0}' to '{1}'.",
				new Object[]{object.getClass().toString(), "UUID"}), new Object[0]);
	}

	@Override
	public String getValueAsString(Object object, String defaultValue)
			throws Exception {

		if (object == null) {
			return defaultValue;
		}

		// Any non-null value, of whatever type, is rendered by the converter.
		return getConverter().convertToString(object);
	}

	@Override
	public Object getValueAsObject(Object object, int type, int length,
	                               Object defaultValue) throws Exception {

		// Null is handled here first, so the defaults passed to the typed getters below are never
		// returned; primitive results are autoboxed.
		if (object == null) {
			return defaultValue;
		}

		switch (type) {

			case Types.BOOLEAN:
				return getValueAsBoolean(object, false);

			case Types.TINYINT:
				return getValueAsByte(object, (byte) 0);

			// 5000-5003 are driver-specific numeric type codes
			case Types.SMALLINT:
			case 5000:
				return getValueAsShort(object, (short) 0);

			case Types.INTEGER:
			case 5001:
				return getValueAsInt(object, 0);

			case 5002:
			case Types.BIGINT:
				return getValueAsLong(object, 0l);

			case Types.FLOAT:
				return getValueAsFloat(object, (float) 0);

			case Types.DOUBLE:
				return getValueAsDouble(object, 0);

			case 5003:
				return getValueAsDecimal(object, new BigDecimal(0));

			// All four binary codes go to toBinary, so strings are parsed rather than
			// charset-encoded.
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return toBinary(object, null);

			case Types.VARCHAR:
				return getValueAsString(object, null);

			case Types.TIMESTAMP:
				return getValueAsRSBDateTime(object, null);

			case Types.TIME:
				return toDate(object, null);
		}

		// Any other code, for example Types.DATE or Types.CHAR, is handled by rendering the value
		// as a string and parsing that string back with the requested type and length.
		return getConverter().convertToObject(
				getConverter().convertToString(object), type, length);
	}

	private DataTypeConverter getConverter() {

		// The converter is resolved on every call, so a converter-less instance always uses the
		// shared default.
		if (converter != null) {
			return converter;
		}

		return DataTypeConverter.defaultInstance;
	}

	private DataTypeConverter converter;
}
