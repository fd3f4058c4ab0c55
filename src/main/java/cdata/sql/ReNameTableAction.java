package cdata.sql;

/**
 * RENAME TO new_name.
 */
public class ReNameTableAction extends AlterTableAction
{
	private SqlTable nameToTable;

	public ReNameTableAction(SqlTable nameToTable)
	{
		super(SqlAlterOptions.RENAME_TABLE);
		this.nameToTable = nameToTable;
	}

	public ReNameTableAction(String newName)
	{
		this(SqlTable.createBuilder(newName).build());
	}

	public SqlTable getNameToTable()
	{
		return nameToTable;
	}

	/**
	 * Makes the given table the new name of the rename.
	 */
	public void getTableTo(SqlTable table)
	{
		nameToTable = table;
	}
}
