package cdata.sql;

/**
 * ALTER COLUMN: the new definition of a column.
 */
public class AlterColumnAction extends AlterTableAction
{
	public AlterColumnAction(SqlCollection<? extends SqlExpression> columnDefinitions)
	{
		super(SqlAlterOptions.ALTER_COLUMN, columnDefinitions, false, true, false);
	}
}
