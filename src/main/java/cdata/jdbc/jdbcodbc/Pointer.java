package cdata.jdbc.jdbcodbc;

import JalraTor.SqlValueConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * A native memory buffer for ODBC data: a direct buffer in the platform's byte order, so the
 * native library hands its address straight to the driver. The type is the ODBC C type of the
 * value it holds; a negative size asks for the size of that type.
 */
public class Pointer {
	private static final int NUMERIC_STRUCT_SIZE = 19;
	private static final int NUMERIC_MAX_PRECISION = 38;

	private ByteBuffer buffer;
	private final int size;
	private final int type;

	private Pointer(int size, int type) {
		this.size = size;
		this.type = type;
		this.buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	public static Pointer getInstance(int size) {
		return getInstance(size, 0);
	}

	public static Pointer getInstance(int size, int type) {
		return new Pointer(size >= 0 ? size : sizeOfType(type), type);
	}

	/**
	 * The size of one value of the C type; 8 for a type with no fixed size.
	 */
	private static int sizeOfType(int type) {
		switch (type) {
		case -7: case -6: case -26: case -28:
			return 1;
		case 5: case -15: case -17:
			return 2;
		case 4: case -16: case -18: case 7:
			return 4;
		case 2:
			return NUMERIC_STRUCT_SIZE;
		case 9: case 91: case 10: case 92:
			return 6;
		case 11: case 93:
			return 16;
		default:
			return 8;
		}
	}

	public void free() {
		buffer = null;
	}

	public int getSize() {
		return buffer == null ? 0 : size;
	}

	public int getType() {
		return type;
	}

	public byte getAsByte() {
		return buffer.get(0);
	}

	public byte getAsByte(int index) {
		return buffer.get(index);
	}

	public short getAsShort() {
		return buffer.getShort(0);
	}

	public int getAsInt() {
		return buffer.getInt(0);
	}

	public long getAsLong() {
		return buffer.getLong(0);
	}

	public float getAsFloat() {
		return buffer.getFloat(0);
	}

	public double getAsDouble() {
		return buffer.getDouble(0);
	}

	public boolean getAsBoolean() {
		return buffer.get(0) != 0;
	}

	public byte[] getAsArray() {
		byte[] ret = new byte[size];
		buffer.get(0, ret);
		return ret;
	}

	/**
	 * Reads up to the terminator: two zero bytes for a wide (-8) buffer, else one.
	 */
	public String getAsString(Charset charset) {
		if (type == -8) {
			int end = 0;
			while (end + 1 < size && (buffer.get(end) != 0 || buffer.get(end + 1) != 0))
				end += 2;
			return new String(bytes(end), StandardCharsets.UTF_16LE);
		}
		int end = 0;
		while (end < size && buffer.get(end) != 0)
			end++;
		return new String(bytes(end), charset != null ? charset : Charset.defaultCharset());
	}

	/**
	 * An SQL_NUMERIC_STRUCT: precision, scale, sign (1 positive) and a 16-byte little-endian
	 * unscaled value.
	 */
	public BigDecimal getAsBigDecimal() {
		int scale = buffer.get(1);
		boolean positive = buffer.get(2) == 1;
		byte[] magnitude = new byte[16];
		for (int i = 0; i < 16; i++)
			magnitude[15 - i] = buffer.get(3 + i);
		BigInteger unscaled = new BigInteger(1, magnitude);
		return new BigDecimal(positive ? unscaled : unscaled.negate(), scale);
	}

	public Date getAsDate() {
		return Date.valueOf(LocalDate.of(buffer.getShort(0), buffer.getShort(2), buffer.getShort(4)));
	}

	public Time getAsTime() {
		return Time.valueOf(LocalTime.of(buffer.getShort(0), buffer.getShort(2), buffer.getShort(4)));
	}

	public Timestamp getAsTimestamp() {
		return Timestamp.valueOf(LocalDateTime.of(buffer.getShort(0), buffer.getShort(2), buffer.getShort(4),
				buffer.getShort(6), buffer.getShort(8), buffer.getShort(10), buffer.getInt(12)));
	}

	public void setAsByte(byte value) {
		buffer.put(0, value);
	}

	public void setAsShort(short value) {
		buffer.putShort(0, value);
	}

	public void setAsInt(int value) {
		buffer.putInt(0, value);
	}

	public void setAsLong(long value) {
		buffer.putLong(0, value);
	}

	public void setAsFloat(float value) {
		buffer.putFloat(0, value);
	}

	public void setAsDouble(double value) {
		buffer.putDouble(0, value);
	}

	public void setAsBoolean(boolean value) {
		buffer.put(0, (byte) (value ? 1 : 0));
	}

	public void setAsArray(byte[] value) {
		setAsArray(value, 0, value.length);
	}

	public void setAsArray(byte[] value, int offset, int length) {
		buffer.put(0, value, offset, length);
	}

	/**
	 * Writes the text with its terminator: UTF-16LE for a wide (-8) buffer, else the charset.
	 */
	public void setAsString(String value, Charset charset) {
		boolean wide = type == -8;
		byte[] data = value.getBytes(wide ? StandardCharsets.UTF_16LE : (charset != null ? charset : Charset.defaultCharset()));
		int terminator = wide ? 2 : 1;
		if (data.length + terminator > size)
			throw new TypeConversionException("Allocated buffer has no space for value");
		buffer.put(0, data);
		for (int i = 0; i < terminator; i++)
			buffer.put(data.length + i, (byte) 0);
	}

	public void setAsBigDecimal(BigDecimal value) {
		BigDecimal scaled = value.scale() < 0 ? value.setScale(0) : value;
		byte[] magnitude = scaled.unscaledValue().abs().toByteArray();
		if (magnitude.length > 17 || (magnitude.length == 17 && magnitude[0] != 0))
			throw new TypeConversionException("Failed to convert " + value + " to SQL_NUMERIC_STRUCT");
		buffer.put(0, (byte) Math.min(scaled.precision(), NUMERIC_MAX_PRECISION));
		buffer.put(1, (byte) scaled.scale());
		buffer.put(2, (byte) (scaled.signum() < 0 ? 0 : 1));
		for (int i = 0; i < 16; i++)
			buffer.put(3 + i, i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
	}

	public void setAsDate(Date value) {
		LocalDate date = value.toLocalDate();
		buffer.putShort(0, (short) date.getYear());
		buffer.putShort(2, (short) date.getMonthValue());
		buffer.putShort(4, (short) date.getDayOfMonth());
	}

	public void setAsTime(Time value) {
		LocalTime time = value.toLocalTime();
		buffer.putShort(0, (short) time.getHour());
		buffer.putShort(2, (short) time.getMinute());
		buffer.putShort(4, (short) time.getSecond());
	}

	public void setAsTimestamp(Timestamp value) {
		LocalDateTime ts = value.toLocalDateTime();
		buffer.putShort(0, (short) ts.getYear());
		buffer.putShort(2, (short) ts.getMonthValue());
		buffer.putShort(4, (short) ts.getDayOfMonth());
		buffer.putShort(6, (short) ts.getHour());
		buffer.putShort(8, (short) ts.getMinute());
		buffer.putShort(10, (short) ts.getSecond());
		buffer.putInt(12, ts.getNano());
	}

	public void setAsObject(Object value, Charset charset) {
		SqlValueConverter.setAsObject(this, value, charset);
	}

	private byte[] bytes(int length) {
		byte[] ret = new byte[length];
		buffer.get(0, ret);
		return ret;
	}
}
