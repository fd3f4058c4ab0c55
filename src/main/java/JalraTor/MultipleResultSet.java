/*
 * Presents a list of result sets one at a time through IResultSet: row, metadata and count calls
 * go to the current set, and nextResult steps to the next one. The first list entry is current
 * from construction on. An empty or null list leaves no current set, so navigation returns false,
 * getMetadata null, getColumnCount 0 and getRowsAffected -1. Exceptions from the current set are
 * rewrapped as ConnectorException under the "MultipleResultSet" label.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IMultipleResultSet;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;

import java.util.List;

public class MultipleResultSet implements IMultipleResultSet, IResultSet
{
	/**
	 * -1 marks an empty or null list; otherwise the index of current within results.
	 */
	private int currentIndex = -1;
	private IResultSet current = null;
	private List<IResultSet> results = null;

	public MultipleResultSet(List<IResultSet> resultSets)
	{
		if (resultSets != null && resultSets.size() > 0)
		{
			currentIndex = 0;
			results = resultSets;
			current = results.get(currentIndex);
		}
	}

	@Override
	public boolean nextResult() throws Exception
	{
		if (results == null || currentIndex < 0)
		{
			return false;
		}

		// The finished entry is overwritten with null in the caller's own list, so that list must
		// support set. Past the last entry this returns false, and current still refers to the
		// last set.
		results.set(currentIndex, null);
		currentIndex++;
		if (currentIndex >= results.size())
		{
			return false;
		}
		current = results.get(currentIndex);
		return true;
	}

	@Override
	public boolean isSPResult()
	{
		if (current != null && current instanceof ISPResultSet)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean previous() throws Exception
	{
		try
		{
			if (current == null)
			{
				return false;
			}
			return this.current.previous();
		}
		catch (Exception e)
		{
			throw new ConnectorException("MultipleResultSet", ExceptionText.getMessage(e), e);
		}
	}

	@Override
	public boolean next() throws Exception
	{
		try
		{
			if (current == null)
			{
				return false;
			}
			return this.current.next();
		}
		catch (Exception e)
		{
			throw new ConnectorException("MultipleResultSet", ExceptionText.getMessage(e), e);
		}
	}

	@Override
	public boolean absolute(int index) throws Exception
	{
		try
		{
			if (current == null)
			{
				return false;
			}
			return this.current.absolute(index);
		}
		catch (Exception e)
		{
			throw new ConnectorException("MultipleResultSet", ExceptionText.getMessage(e), e);
		}
	}

	@Override
	public void close() throws Exception
	{
		try
		{
			// Only the current set is closed; sets passed by nextResult are no longer held in the
			// list.
			if (current != null)
			{
				current.close();
			}
		}
		catch (Exception e)
		{
			throw new ConnectorException("MultipleResultSet", ExceptionText.getMessage(e), e);
		}
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception
	{
		try
		{
			if (current == null)
			{
				return null;
			}
			return this.current.getMetadata();
		}
		catch (Exception e)
		{
			throw new ConnectorException("MultipleResultSet", ExceptionText.getMessage(e), e);
		}
	}

	@Override
	public Object getValue(int ordinal) throws Exception
	{
		try
		{
			// No null check here: with no current set, the exception that follows is caught and
			// rewrapped like any other.
			return this.current.getValue(ordinal);
		}
		catch (Exception e)
		{
			throw new ConnectorException("MultipleResultSet", ExceptionText.getMessage(e), e);
		}
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception
	{
		try
		{
			return this.current.getValue(column, sqlType);
		}
		catch (Exception e)
		{
			throw new ConnectorException("MultipleResultSet", ExceptionText.getMessage(e), e);
		}
	}

	@Override
	public int getColumnCount()
	{
		if (current != null)
			return this.current.getColumnCount();
		return 0;
	}

	@Override
	public int getRowsAffected() throws Exception
	{
		if (current != null)
			return this.current.getRowsAffected();
		return -1;
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher watcher)
	{
		current.addNextPageWatcher(watcher);
	}

}
