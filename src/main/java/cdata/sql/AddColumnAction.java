package cdata.sql;

/**
 * ADD [COLUMN] [IF NOT EXISTS] column definitions.
 */
public class AddColumnAction extends AlterTableAction
{
	public AddColumnAction(SqlCollection<? extends SqlExpression> columnDefinitions, boolean columnKeyword, boolean ifNotExists)
	{
		super(SqlAlterOptions.ADD_COLUMN, columnDefinitions, false, columnKeyword, ifNotExists);
	}
}
