package JalraTor;

import java.util.Vector;

/**
 * A list of items that subclasses read back in their own type.
 */
abstract class ListBase
{
	protected Vector items = new Vector();

	public int size()
	{
		return items.size();
	}

	/**
	 * Grows the list with null items, or cuts it, to count items.
	 */
	public void setCount(int count)
	{
		items.setSize(count);
	}

	public void set(int index, Object value)
	{
		items.set(index, value);
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	public void add(Object value)
	{
		items.add(value);
	}

	/**
	 * Puts value at index; the items from index on move up by one.
	 */
	public void insert(Object value, int index)
	{
		items.insertElementAt(value, index);
	}
}
