package cdata.sql;

import java.util.Hashtable;

/**
 * A parsed query handed to a data access, with its command type (1 for a query text, 4 for text
 * that could not be parsed), its query and batch ids and any settings the caller attaches.
 */
public class SQLQuery
{
	private SqlParser query;
	private final int commandType;
	private final String queryId;
	private final String batchId;
	private Hashtable settings;

	public SQLQuery(SqlParser query, int commandType)
	{
		this(query, commandType, null, null);
	}

	public SQLQuery(SqlParser query, int commandType, String queryId)
	{
		this(query, commandType, queryId, null);
	}

	public SQLQuery(SqlParser query, int commandType, String queryId, String batchId)
	{
		this.query = query;
		this.commandType = commandType;
		this.queryId = queryId;
		this.batchId = batchId;
	}

	public SQLQuery(SqlStatement statement, int commandType)
	{
		this(new SqlParser(statement), commandType);
	}

	public SqlParser getQuery()
	{
		return query;
	}

	public void setQuery(SqlParser query)
	{
		this.query = query;
	}

	public int getCommandType()
	{
		return commandType;
	}

	public String getQueryId()
	{
		return queryId;
	}

	public String getBatchId()
	{
		return batchId;
	}

	/**
	 * The caller's settings, or null when none were attached.
	 */
	public Hashtable getSettings()
	{
		return settings;
	}

	public void setSettings(Hashtable settings)
	{
		this.settings = settings;
	}
}
