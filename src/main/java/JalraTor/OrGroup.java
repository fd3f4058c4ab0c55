package JalraTor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

/**
 * A group of values that stands as one value, such as the values of one row of an IN sub-query or
 * the several targets of an IN list; groups compare item by item, so they can key a sorted map.
 */
class OrGroup extends ArrayList implements NodeSelector {
	private boolean enabled = true;
	private final BitSet descending = new BitSet();

	@Override
	public int getCount() {
		return size();
	}

	@Override
	public Value getNodeAt(int i) {
		return (Value) super.get(i);
	}

	@Override
	public void addNode(Value node) {
		add(node);
	}

	/**
	 * Adds a value that sorts in descending order when groups are compared.
	 */
	public void addNode(Value node, boolean descending) {
		this.descending.set(size(), descending);
		add(node);
	}

	/**
	 * Appends the values of the other group and returns the count of values now held.
	 */
	@Override
	public int mergeWith(Condition2 condition, QueryContext context) {
		for (int i = 0; i < condition.getCount(); i++) {
			addNode(condition.getNodeAt(i));
		}
		return getCount();
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The group is selected whole once per reset; a disabled group selects nothing.
	 */
	@Override
	public NodeSelector select(boolean reset) {
		return reset && enabled ? this : null;
	}

	@Override
	public Object getValue() {
		List<Object> values = new ArrayList<Object>(size());
		for (int i = 0; i < getCount(); i++) {
			Value node = getNodeAt(i);
			values.add(node == null ? null : node.getValue());
		}
		return values;
	}

	/**
	 * A collection becomes one value for each of its items; anything else a group of one.
	 */
	@Override
	public void setValue(Object value) {
		clear();
		descending.clear();
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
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
	 * A group is null when it holds no value other than null.
	 */
	@Override
	public boolean isNull() {
		for (int i = 0; i < getCount(); i++) {
			Value node = getNodeAt(i);
			if (node != null && !node.isNull()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares item by item, nulls first and each descending item reversed, then by the number of
	 * items; a single value is compared with the first item.
	 */
	@Override
	public int compareTo(Value value, ExecutionContext context) {
		OrderedValueMap.ValueComparator comparator = new OrderedValueMap.ValueComparator(context);
		if (!(value instanceof Condition2)) {
			return isEmpty() ? -1 : comparator.compareValues(getNodeAt(0), value);
		}
		Condition2 other = (Condition2) value;
		int common = Math.min(getCount(), other.getCount());
		for (int i = 0; i < common; i++) {
			int result = comparator.compareValues(getNodeAt(i), other.getNodeAt(i));
			if (result != 0) {
				return descending.get(i) ? -result : result;
			}
		}
		return getCount() - other.getCount();
	}

	/**
	 * Groups are equal when they hold equal values in the same order.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof OrGroup && getValue().equals(((OrGroup) other).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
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
