package cdata.sql;

/**
 * A column named in the statement, such as t.a in SELECT t.a AS x, or a in SET a = 1.
 */
public class SqlGeneralColumn extends SqlColumn
{
	public SqlGeneralColumn(String columnName)
	{
		super(columnName, null, false);
	}

	public SqlGeneralColumn(String columnName, String alias)
	{
		super(columnName, alias, alias != null);
	}

	public SqlGeneralColumn(String columnName, String alias, SqlExpression valueExpr)
	{
		this(columnName, alias);
		this.valueExpr = valueExpr;
	}

	public SqlGeneralColumn(String columnName, SqlExpression valueExpr)
	{
		this(columnName);
		this.valueExpr = valueExpr;
	}

	public SqlGeneralColumn(SqlTable table, String columnName)
	{
		this(columnName);
		this.table = table;
	}

	public SqlGeneralColumn(SqlTable table, String columnName, String alias)
	{
		this(columnName, alias);
		this.table = table;
	}

	public SqlGeneralColumn(SqlTable table, String columnName, SqlExpression valueExpr)
	{
		this(table, columnName);
		this.valueExpr = valueExpr;
	}

	public SqlGeneralColumn(SqlTable table, String columnName, String alias, SqlExpression valueExpr)
	{
		this(table, columnName, alias);
		this.valueExpr = valueExpr;
	}

	public SqlGeneralColumn(SqlTable table, String columnName, String alias, SqlExpression valueExpr, boolean hasAlias)
	{
		this(table, columnName, alias, valueExpr);
		this.hasAlias = hasAlias;
	}

	/**
	 * The qualified name, as in schema.table.column.
	 */
	public String getFullName()
	{
		return table == null ? columnName : table.getFullName() + "." + columnName;
	}

	@Override
	public Object clone()
	{
		SqlGeneralColumn copy = new SqlGeneralColumn(columnName, alias);
		copy.hasAlias = hasAlias;
		copy.copyFrom(this);
		return copy;
	}
}
