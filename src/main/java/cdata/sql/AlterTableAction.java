package cdata.sql;

/**
 * An ALTER TABLE action on columns: the kind of action, the column definitions it works on, and
 * whether COLUMN and IF EXISTS were written.
 */
public class AlterTableAction implements AlterAction
{
	private final SqlAlterOptions alterOption;
	private SqlCollection<SqlColumnDefinition> columnDefinitions;
	private final boolean ifExistsForTable;
	private final boolean columnKeyword;
	private final boolean ifExistsForColumn;

	public AlterTableAction(SqlAlterOptions alterOption)
	{
		this(alterOption, new SqlCollection<SqlColumnDefinition>(), false, false, false);
	}

	@SuppressWarnings("unchecked")
	public AlterTableAction(SqlAlterOptions alterOption, SqlCollection<? extends SqlExpression> columnDefinitions,
			boolean ifExistsForTable, boolean columnKeyword, boolean ifExistsForColumn)
	{
		this.alterOption = alterOption;
		this.columnDefinitions = (SqlCollection<SqlColumnDefinition>) columnDefinitions;
		this.ifExistsForTable = ifExistsForTable;
		this.columnKeyword = columnKeyword;
		this.ifExistsForColumn = ifExistsForColumn;
	}

	@Override
	public SqlAlterOptions getAlterOption()
	{
		return alterOption;
	}

	public SqlCollection<SqlColumnDefinition> getColumnDefinitions()
	{
		return columnDefinitions;
	}

	public void setColumnDefinitions(SqlCollection<SqlColumnDefinition> columnDefinitions)
	{
		this.columnDefinitions = columnDefinitions;
	}

	public boolean hasIfExistsForTable()
	{
		return ifExistsForTable;
	}

	public boolean hasColumnKeyword()
	{
		return columnKeyword;
	}

	public boolean hasIfExistsForColumn()
	{
		return ifExistsForColumn;
	}
}
