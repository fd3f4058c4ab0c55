package cdata.sql;

/**
 * COPY table [(columns)] FROM 'source' [WITH] options, which loads a table from a file.
 */
public class SqlCopyFromStatement extends SqlStatement
{
	private final String source;
	private final String options;

	public SqlCopyFromStatement(SqlTable table, SqlCollection<SqlExpression> columns, String source, String options, Dialect dialect)
	{
		super(dialect);
		setTable(table);
		SqlCollection<SqlColumn> names = new SqlCollection<SqlColumn>();
		if (columns != null) {
			for (SqlExpression column : columns)
				names.add((SqlColumn) column);
		}
		setColumns(names);
		this.source = source;
		this.options = options;
	}

	public String getSource()
	{
		return source;
	}

	public String getOptions()
	{
		return options;
	}
}
