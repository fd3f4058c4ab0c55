package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a table-valued expression, such as a CROSS APPLY function: the values of its columns
 * in order, held as a list and standing together as one value.
 */
class FixedRow extends HashedNodeList implements CompositeHandler {
	private final String tableName;
	private final ExecutionContext context;

	public FixedRow(String tableName, ExecutionContext context) {
		super(0);
		this.tableName = tableName;
		this.context = context;
	}

	/**
	 * Adds the value of the next column as it is; a list value is not flattened.
	 */
	@Override
	public void addValue(Value value) {
		add(value);
	}

	@Override
	public int getLength() {
		return size();
	}

	@Override
	protected HashedNodeList copyList() throws Exception {
		FixedRow copy = new FixedRow(tableName, context);
		copy.addAll(this);
		return copy;
	}

	@Override
	public Object getValue() {
		List<Object> values = new ArrayList<Object>(size());
		for (Value item : this) {
			values.add(item == null ? null : item.getValue());
		}
		return values;
	}

	@Override
	public void setValue(Object value) {
		clear();
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				add(item instanceof Value ? (Value) item : new DoubleValue(item));
			}
		} else {
			add(value instanceof Value ? (Value) value : new DoubleValue(value));
		}
	}

	@Override
	public void setRawValue(Object value) {
		setValue(value);
	}

	/**
	 * A row is null when none of its columns holds a value, as the row that stands for no match.
	 */
	@Override
	public boolean isNull() {
		for (Value item : this) {
			if (item != null && !item.isNull()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares column by column, then by the number of columns; a single value is compared with
	 * the first column.
	 */
	@Override
	public int compareTo(Value value, ExecutionContext context) {
		OrderedValueMap.ValueComparator comparator = new OrderedValueMap.ValueComparator(context != null ? context : this.context);
		if (!(value instanceof ValueList)) {
			return isEmpty() ? -1 : comparator.compareValues(getItem(0), value);
		}
		ValueList other = (ValueList) value;
		int common = Math.min(size(), other.size());
		for (int i = 0; i < common; i++) {
			int result = comparator.compareValues(getItem(i), other.getItem(i));
			if (result != 0) {
				return result;
			}
		}
		return size() - other.size();
	}

	@Override
	public int getTypeCode() {
		return ColumnTypes.TypeCode.VALUE_SET.getCode();
	}

	@Override
	public int getExtendedType() {
		return -99;
	}
}
