package cdata.sql;

/**
 * Base of every node of a parsed SQL expression: columns, values, operations and conditions.
 * An expression that cannot be worked out without a data source evaluates to SQL NULL.
 */
public abstract class SqlExpression implements ISqlElement, ISqlCloneable, Cloneable
{
	public boolean isEvaluatable()
	{
		return false;
	}

	public SqlValue evaluate()
	{
		return SqlValue.getNullValueInstance();
	}

	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T cloneOf(T element)
	{
		return element instanceof ISqlCloneable ? (T) ((ISqlCloneable) element).clone() : element;
	}

	static <T> SqlCollection<T> cloneAll(SqlCollection<T> items)
	{
		if (items == null)
			return null;
		SqlCollection<T> copy = new SqlCollection<T>(items.size());
		for (T item : items)
			copy.add(cloneOf(item));
		return copy;
	}
}
