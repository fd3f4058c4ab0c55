package JalraTor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Types;
import java.util.Date;

/**
 * Base of the query engine's single values: holds the Java object of the value and derives its
 * JDBC type from it. Also names the type codes of the engine, ranks the JDBC types by precedence
 * (for results that combine two columns, such as UNION) and converts aggregated values.
 */
public abstract class ColumnTypes implements Value {

	/**
	 * The type codes the engine reports, as JDBC type codes; a set of values, such as the rows of
	 * an IN list, reports ARRAY.
	 */
	public enum TypeCode {
		NULL_TYPE(Types.NULL),
		STRING(Types.VARCHAR),
		DATE(Types.DATE),
		DATETIME(Types.TIMESTAMP),
		VALUE_SET(Types.ARRAY);

		private final int code;

		TypeCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static boolean isNumeric(int code) {
			switch (code) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.DECIMAL:
			case Types.NUMERIC:
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * Orders JDBC types by precedence: the type of higher precedence is the one that a
	 * combination of two columns takes.
	 */
	public static class TypePrecedence {
		private static final int[] ORDER = {
			Types.NULL, Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.NVARCHAR, Types.LONGVARCHAR,
			Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB, Types.BINARY, Types.VARBINARY,
			Types.LONGVARBINARY, Types.BLOB, Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT,
			Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC, Types.REAL, Types.FLOAT,
			Types.DOUBLE, Types.TIME, Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE };

		private static int rank(int type) {
			for (int i = 0; i < ORDER.length; i++) {
				if (ORDER[i] == type) {
					return i;
				}
			}
			return ORDER.length;
		}

		/**
		 * Negative when the first type has the higher precedence, zero when both rank the same.
		 */
		public int compare(int type1, int type2) {
			return rank(type2) - rank(type1);
		}

		/**
		 * Whether a value of the low type converts to the high type: NULL and character values
		 * convert to any type, others only within their family (numbers, dates, binaries).
		 */
		public boolean isCompatible(int high, int low) {
			return high == low || low == Types.NULL || isCharacter(low) || isCharacter(high)
					|| family(high) == family(low);
		}

		private static boolean isCharacter(int type) {
			int r = rank(type);
			return r >= rank(Types.CHAR) && r <= rank(Types.NCLOB);
		}

		private static int family(int type) {
			int r = rank(type);
			if (r >= rank(Types.BINARY) && r <= rank(Types.BLOB)) {
				return 1;
			}
			if (r >= rank(Types.BIT) && r <= rank(Types.DOUBLE)) {
				return 2;
			}
			if (r >= rank(Types.TIME) && r <= rank(Types.TIMESTAMP_WITH_TIMEZONE)) {
				return 3;
			}
			return 4 + type;
		}
	}

	public static final TypePrecedence precedence = new TypePrecedence();

	private Object value;

	private boolean setAsParameter;

	protected ColumnTypes(Object value, boolean isSetAsParameter) {
		this.value = value;
		this.setAsParameter = isSetAsParameter;
	}

	/**
	 * The value divided by the length, as the average of a sum over that many rows: a DECIMAL
	 * sum keeps its type, any other number gives a DOUBLE. A null value or a zero length give
	 * a null value.
	 */
	public static Value average(Value value, long length) {
		Object sum = value.getValue();
		if (sum == null || length == 0) {
			return new DoubleValue(null);
		}
		if (sum instanceof BigDecimal || sum instanceof BigInteger) {
			return new DoubleValue(toDecimal(sum).divide(BigDecimal.valueOf(length), MathContext.DECIMAL128));
		}
		return new DoubleValue(((Number) sum).doubleValue() / length);
	}

	private static BigDecimal toDecimal(Object number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		if (number instanceof BigInteger) {
			return new BigDecimal((BigInteger) number);
		}
		if (number instanceof Double || number instanceof Float) {
			return BigDecimal.valueOf(((Number) number).doubleValue());
		}
		return BigDecimal.valueOf(((Number) number).longValue());
	}

	/**
	 * The JDBC type of a Java object, NULL for null.
	 */
	public static int typeOf(Object value) {
		if (value == null) return Types.NULL;
		if (value instanceof String || value instanceof Character) return Types.VARCHAR;
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) return Types.INTEGER;
		if (value instanceof Long || value instanceof BigInteger) return Types.BIGINT;
		if (value instanceof BigDecimal) return Types.DECIMAL;
		if (value instanceof Double || value instanceof Float) return Types.DOUBLE;
		if (value instanceof Boolean) return Types.BOOLEAN;
		if (value instanceof java.sql.Timestamp) return Types.TIMESTAMP;
		if (value instanceof java.sql.Time) return Types.TIME;
		if (value instanceof Date) return value instanceof java.sql.Date ? Types.DATE : Types.TIMESTAMP;
		if (value instanceof byte[]) return Types.VARBINARY;
		return Types.JAVA_OBJECT;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public void setRawValue(Object value) {
		this.value = value;
	}

	@Override
	public boolean isNull() {
		return value == null;
	}

	@Override
	public int getTypeCode() {
		return typeOf(value);
	}

	@Override
	public int getExtendedType() {
		return getTypeCode();
	}

	/**
	 * Null sorts first. Numbers compare by value whatever their classes, dates by time and
	 * booleans false first; anything else compares as text, ignoring case where the context does.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(Value other, ExecutionContext context) {
		Object a = value;
		Object b = other == null ? null : other.getValue();
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		if (!(a instanceof String) && a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		String textA = toText(a, context);
		String textB = toText(b, context);
		return context != null && context.isCaseInsensitive() ? textA.compareToIgnoreCase(textB) : textA.compareTo(textB);
	}

	private static String toText(Object value, ExecutionContext context) {
		if (value instanceof String) {
			return (String) value;
		}
		return context == null ? String.valueOf(value) : context.getTypeConverter(false).convertToString(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
