package cdata.sql;

/**
 * A result set that wraps another and hands every call on to it; subclasses change what they need.
 */
public abstract class ResultSetBase implements IResultSet
{
	protected IResultSet a;

	protected ResultSetBase()
	{
		this(null);
	}

	protected ResultSetBase(IResultSet inner)
	{
		this.a = inner;
	}

	public IResultSet getInnerRS()
	{
		return a;
	}

	@Override
	public boolean previous() throws Exception
	{
		return a.previous();
	}

	@Override
	public boolean next() throws Exception
	{
		return a.next();
	}

	@Override
	public boolean absolute(int row) throws Exception
	{
		return a.absolute(row);
	}

	@Override
	public void close() throws Exception
	{
		if (a != null)
			a.close();
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception
	{
		return a.getMetadata();
	}

	@Override
	public Object getValue(int column) throws Exception
	{
		return a.getValue(column);
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception
	{
		return a.getValue(column, sqlType);
	}

	@Override
	public int getColumnCount()
	{
		return a == null ? 0 : a.getColumnCount();
	}

	@Override
	public int getRowsAffected() throws Exception
	{
		return a.getRowsAffected();
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher npw)
	{
		a.addNextPageWatcher(npw);
	}
}
