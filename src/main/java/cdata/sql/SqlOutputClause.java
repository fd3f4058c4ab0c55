package cdata.sql;

/**
 * The OUTPUT clause of an UPDATE, as in OUTPUT INSERTED.a, DELETED.b: the columns that the
 * statement returns for each row it changes.
 */
public class SqlOutputClause implements Cloneable
{
	private final SqlCollection<SqlColumn> columns;

	public SqlOutputClause(SqlCollection<SqlColumn> columns)
	{
		this.columns = columns;
	}

	@Override
	public Object clone()
	{
		return new SqlOutputClause(columns.clone());
	}
}
