/*
 * Declares the DROP COLUMN alter-table action built over a collection of column definitions.
 */
package cdata.sql;

/**
 * Drop column action.
 */
public final class DropColumnAction extends AlterTableAction {
	/**
	 * Ctor.
	 */
	public DropColumnAction(SqlCollection<SqlColumnDefinition> addedColumns,boolean isSet) {
		super(SqlAlterOptions.DROP_COLUMN, addedColumns, false, true, isSet);
	}
}
