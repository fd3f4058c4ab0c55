/*
 * A sorted set of Values stored as TreeMap keys, with one shared marker as every map value,
 * ordered by ValueComparator with nulls first. The set is itself a Value, and it counts as null
 * when it is empty. Membership is decided by the comparator, so values that compare equal through
 * the converter count as duplicates.
 */
package JalraTor;

import java.sql.Types;
import java.util.Comparator;
import java.util.TreeMap;

class OrderedValueMap extends TreeMap<Value, Object> implements Value
{
	/**
	 * One shared object stands in for every map value, because only the keys carry data.
	 */
	private static Object PRESENT_MARKER = new Object();

	private int dataType = 0;

	private ExecutionContext converter = null;

	public static class ValueComparator implements Comparator
	{
		private ExecutionContext converter = null;

		public ValueComparator(ExecutionContext converter)
		{
			this.converter = converter;
		}

		// Null values sort before all others
		public int compareValues(Value value1, Value value2)
		{
			if (value1.isNull())
			{
				// TreeMap uses only the sign of the result, so these extreme values act as
				// less-than and greater-than.
				return value2.isNull() ? 0 : Integer.MIN_VALUE + 1;
			}
			else
			{
				return value2.isNull() ? Integer.MAX_VALUE : value1.compareTo(value2, converter);
			}
		}

		@Override
		public int compare(Object value1, Object value2)
		{
			return compareValues((Value) value1, (Value) value2);
		}
	}

	public OrderedValueMap(int dataType, ExecutionContext converter)
	{
		super(new ValueComparator(converter));
		this.dataType = dataType;
		this.converter = converter;
	}

	public boolean contains(Value value)
	{
		// For data type 12 the lookup is done on the converted string form
		if (dataType == Types.VARCHAR && !value.isNull())
		{
			String text = converter.getTypeConverter(false).convertToString(value.getValue());
			value = new DoubleValue(text);
		}
		return containsKey(value);
	}

	/**
	 * For VARCHAR the check uses the converted form, but the original value is what gets stored as
	 * the key.
	 */
	public void addIfAbsent(Value value)
	{
		if (!contains(value))
		{
			put(value, PRESENT_MARKER);
		}
	}

	@Override
	public Object getValue()
	{
		return null;
	}

	@Override
	public void setValue(Object value)
	{
	}

	@Override
	public void setRawValue(Object value)
	{
	}

	@Override
	public boolean isNull()
	{
		return size() == 0;
	}

	/**
	 * Always returns 0, whatever value is passed.
	 */
	@Override
	public int compareTo(Value value, ExecutionContext context)
	{
		return 0;
	}

	@Override
	public int getTypeCode()
	{
		return ColumnTypes.TypeCode.VALUE_SET.getCode();
	}

	@Override
	public int getExtendedType()
	{
		return -99;
	}
}
