package cdata.sql;

/**
 * A table constraint of DDL, such as PRIMARY KEY (a, b) or UNIQUE (c).
 */
public class TableConstraint
{
	private final TableConstraintType type;
	private final SqlCollection<SqlColumn> columns;

	public TableConstraint(TableConstraintType type, SqlCollection<SqlColumn> columns)
	{
		this.type = type;
		this.columns = columns;
	}

	public TableConstraintType getType()
	{
		return type;
	}

	public SqlCollection<SqlColumn> getColumns()
	{
		return columns;
	}
}
