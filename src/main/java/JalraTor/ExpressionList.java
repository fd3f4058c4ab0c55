package JalraTor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list of expressions that stands as one node, such as the targets of an IN list or the
 * arguments of a table-valued function: its items are its children, and its value for a row is
 * the list of the items' values, compared item by item.
 */
public class ExpressionList extends AbstractNode implements Condition2 {
	private final List<Value> items = new ArrayList<Value>();
	private final boolean subqueryAllowed;
	private boolean enabled = true;

	public ExpressionList(String name, ExprNode parent) {
		this(name, parent, false);
	}

	public ExpressionList(String name, ExprNode parent, boolean subqueryAllowed) {
		super(name, parent);
		this.subqueryAllowed = subqueryAllowed;
	}

	public boolean isSubqueryAllowed() {
		return subqueryAllowed;
	}

	/**
	 * The values of the items for the row, as a list of the same name.
	 */
	public Value next(ValueList row) throws Exception {
		ExpressionList values = new ExpressionList(getName(), getParent(), subqueryAllowed);
		for (Value item : items) {
			values.items.add(item instanceof ChannelAccess ? ((ChannelAccess) item).evaluate(row) : item);
		}
		return values;
	}

	@Override
	protected Value process(ValueList row) throws Exception {
		return next(row);
	}

	@Override
	public Value lookupOwner(ValueList row) throws Exception {
		return next(row);
	}

	/**
	 * Whether one of the values equals the value, as IN tests it.
	 */
	public boolean contains(Value value, ExecutionContext context) {
		if (value == null || value.isNull()) {
			return false;
		}
		OrderedValueMap.ValueComparator comparator = new OrderedValueMap.ValueComparator(context);
		for (Value item : items) {
			if (item != null && !item.isNull() && comparator.compareValues(value, item) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A list of one item is left as it stands.
	 */
	public Condition2 simplify(boolean compact) {
		return this;
	}

	public ExprNode[] getAliases() {
		List<ChannelAccess> children = getChildren();
		return children.toArray(new ExprNode[children.size()]);
	}

	public void close() throws Exception {
		for (ChannelAccess child : getChildren()) {
			child.release();
		}
		release();
	}

	/**
	 * A null old child appends the new one; otherwise the new one takes the old one's place.
	 */
	@Override
	public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
		int index = oldChild == null ? -1 : items.indexOf(oldChild);
		if (index < 0) {
			items.add(newChild);
		} else {
			items.set(index, newChild);
		}
	}

	@Override
	public void bindPair(ChannelAccess oldChild, ChannelAccess newChild) {
		replaceChild(oldChild, newChild);
	}

	@Override
	public List<ChannelAccess> getChildren() {
		List<ChannelAccess> children = new ArrayList<ChannelAccess>(items.size());
		for (Value item : items) {
			if (item instanceof ChannelAccess) {
				children.add((ChannelAccess) item);
			}
		}
		return children;
	}

	@Override
	public Object getValue() {
		List<Object> values = new ArrayList<Object>(items.size());
		for (Value item : items) {
			values.add(item == null ? null : item.getValue());
		}
		return values;
	}

	/**
	 * A list is null when none of its items holds a value.
	 */
	@Override
	public boolean isNull() {
		for (Value item : items) {
			if (item != null && !item.isNull()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares item by item, nulls first, then by the number of items; a single value is compared
	 * with the first item.
	 */
	@Override
	public int compareTo(Value value, ExecutionContext context) {
		OrderedValueMap.ValueComparator comparator = new OrderedValueMap.ValueComparator(context);
		if (!(value instanceof Condition2)) {
			return items.isEmpty() ? -1 : comparator.compareValues(items.get(0), value);
		}
		Condition2 other = (Condition2) value;
		int common = Math.min(getCount(), other.getCount());
		for (int i = 0; i < common; i++) {
			int result = comparator.compareValues(getNodeAt(i), other.getNodeAt(i));
			if (result != 0) {
				return result;
			}
		}
		return getCount() - other.getCount();
	}

	@Override
	public int getTypeCode() {
		return ColumnTypes.TypeCode.VALUE_SET.getCode();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Value getNodeAt(int i) {
		return items.get(i);
	}

	@Override
	public void addNode(Value node) {
		items.add(node);
	}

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

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean contains(Object o) {
		return items.contains(o);
	}

	@Override
	public Iterator<Value> iterator() {
		return items.iterator();
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public Object[] toArray(Object[] a) {
		return items.toArray(a);
	}

	@Override
	public boolean add(Object e) {
		return items.add((Value) e);
	}

	@Override
	public boolean remove(Object o) {
		return items.remove(o);
	}

	@Override
	public boolean containsAll(Collection c) {
		return items.containsAll(c);
	}

	@Override
	public boolean addAll(Collection c) {
		return items.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection c) {
		return items.addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection c) {
		return items.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection c) {
		return items.retainAll(c);
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public Object set(int index, Object element) {
		return items.set(index, (Value) element);
	}

	@Override
	public void add(int index, Object element) {
		items.add(index, (Value) element);
	}

	@Override
	public Object remove(int index) {
		return items.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return items.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return items.lastIndexOf(o);
	}

	@Override
	public ListIterator listIterator() {
		return items.listIterator();
	}

	@Override
	public ListIterator listIterator(int index) {
		return items.listIterator(index);
	}

	@Override
	public List subList(int fromIndex, int toIndex) {
		return items.subList(fromIndex, toIndex);
	}
}
