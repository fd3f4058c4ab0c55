package cdata.sql;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list of SQL elements, such as the columns, tables or order items of a statement.
 */
public class SqlCollection<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	public SqlCollection()
	{
	}

	public SqlCollection(int capacity)
	{
		super(capacity);
	}

	public SqlCollection(Collection<? extends T> items)
	{
		super(items);
	}

	public T removeAt(int index)
	{
		return remove(index);
	}

	@Override
	public SqlCollection<T> clone()
	{
		return new SqlCollection<T>(this);
	}
}
