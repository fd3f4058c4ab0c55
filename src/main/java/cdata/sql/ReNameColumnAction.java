package cdata.sql;

/**
 * RENAME COLUMN source TO target.
 */
public class ReNameColumnAction extends AlterTableAction
{
	private final SqlGeneralColumn srcColumn;
	private final SqlGeneralColumn nameToColumn;

	public ReNameColumnAction(SqlGeneralColumn srcColumn, SqlGeneralColumn nameToColumn)
	{
		super(SqlAlterOptions.RENAME_COLUMN);
		this.srcColumn = srcColumn;
		this.nameToColumn = nameToColumn;
	}

	public SqlGeneralColumn getSrcColumn()
	{
		return srcColumn;
	}

	public SqlGeneralColumn getNameToColumn()
	{
		return nameToColumn;
	}
}
