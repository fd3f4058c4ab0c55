/*
 * Produces SQL Anywhere syntax for the generic dialect: ALTER TABLE column changes, table and
 * column renames, and TOP/START AT row limits. Identifiers are normalized with IdentifierQuoter
 * and quoted through REBUILD_OPTIONS, whose '[%s]' pattern wraps names in square brackets. Alter
 * actions not handled here fall through to the base Dialect.
 */
package JalraTor;

import cdata.sql.AlterAction;
import cdata.sql.AlterTableAction;
import cdata.sql.Dialect;
import cdata.sql.DialectUtilities;
import cdata.sql.ReNameColumnAction;
import cdata.sql.ReNameTableAction;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

class SqlAnywhereDialect extends Dialect {
	/**
	 * Shared build settings; tableToSql applies the same ones, so renamed tables are quoted like
	 * columns.
	 */
	public static final RebuildOptions REBUILD_OPTIONS =
		new RebuildOptions("[%s]", "?", false, true, false, false, false);
	public SqlAnywhereDialect() {
		super();
	}
	@Override
	public java.lang.String buildAlterAction(AlterAction action)
		throws Exception {
		if (action instanceof AlterTableAction) {
			AlterTableAction alterTable = (AlterTableAction)action;
			SqlAlterOptions alterOptions = alterTable.getAlterOption();
			SqlCollection newColumns =
				((AlterTableAction)action).getColumnDefinitions();
			if (alterTable.getAlterOption() == SqlAlterOptions.ALTER_COLUMN) {
				// Exactly one column definition is required; zero or several fail with
				// ConnectorException instead of producing partial SQL.
				if (newColumns.size() != 1) {
					throw new ConnectorException("SQLAnywhere",
						"Alter column action must have one column definition.");
				}
				StringBuffer sqlColumnDef = new StringBuffer();
				sqlColumnDef.append(" ALTER");
				SqlColumnDefinition columnDefinition =
					(SqlColumnDefinition)newColumns.get(0);
				sqlColumnDef.append(" ").append(REBUILD_OPTIONS
					.quoteIdentifierWithDot(IdentifierQuoter.normalize
						(columnDefinition.ColumnName, REBUILD_OPTIONS)));
				// Yields ' ALTER [Name] ' followed by whatever DialectUtilities.appendDataType
				// produces from the type, size and scale.
				sqlColumnDef
					.append(" ")
					.append(DialectUtilities
						.appendDataType(columnDefinition
							.DataType, columnDefinition
							.ColumnSize, columnDefinition
							.Scale));
				return sqlColumnDef.toString();
			} else if (alterOptions == SqlAlterOptions.DROP_COLUMN) {
				if (newColumns.size() != 1) {
					throw new ConnectorException("SQLAnywhere",
						"Drop column action must have one column definition.");
				}
				StringBuffer sqlColumnDef = new StringBuffer();
				sqlColumnDef.append(" DROP");
				SqlColumnDefinition columnDefinition =
					(SqlColumnDefinition)newColumns.get(0);
				sqlColumnDef.append(" ").append(REBUILD_OPTIONS
					.quoteIdentifierWithDot(IdentifierQuoter.normalize
						(columnDefinition.ColumnName, REBUILD_OPTIONS)));
				return sqlColumnDef.toString();
			} else if (alterOptions == SqlAlterOptions.RENAME_TABLE) {
				// Only the new table name is emitted, as ' RENAME ' plus the name built by
				// tableToSql.
				ReNameTableAction tableAction = (ReNameTableAction)alterTable;
				StringBuffer sqlColumnDef = new StringBuffer();
				sqlColumnDef.append(" RENAME ");
				sqlColumnDef.append(tableToSql(tableAction.getNameToTable()));
				return sqlColumnDef.toString();
			} else if (alterOptions == SqlAlterOptions.RENAME_COLUMN) {
				ReNameColumnAction alterColumn = (ReNameColumnAction)alterTable;
				StringBuffer sqlBuffer = new StringBuffer();
				sqlBuffer.append(" RENAME");
				sqlBuffer.append(" ").append(REBUILD_OPTIONS
					.quoteIdentifierWithDot(IdentifierQuoter.normalize
						(alterColumn.getSrcColumn().getColumnName(),
							REBUILD_OPTIONS)));
				// Yields ' RENAME [Old] TO [New]', with both names quoted the same way.
				sqlBuffer
					.append(" TO ")
					.append(REBUILD_OPTIONS
						.quoteIdentifierWithDot(IdentifierQuoter.normalize
							(alterColumn.getNameToColumn().getColumnName(),
								REBUILD_OPTIONS)));
				return sqlBuffer.toString();
			}
		}
		return super.buildAlterAction(action);
	}
	@Override
	public java.lang.String buildLimitOffset(SqlExpression limit,
		SqlExpression offset) throws Exception {
		StringBuilder buf = new StringBuilder();
		// With no limit nothing is emitted, even if an offset is given.
		if (limit != null) {
			buf.append("TOP ").append(limit.evaluate().getValueAsString(""));
			if (offset != null) {
				int newOffset =
					StringUtils3.parseInt(offset.evaluate()
						.getValueAsString(""), 0);
				// START AT counts rows from 1, so the offset is shifted by one: limit 20 and
				// offset 10 give 'TOP 20 START AT 11 '. An offset that is zero, negative or
				// unparsable (read as 0) adds nothing.
				if (newOffset > 0) {
					buf.append(" START AT ").append((newOffset + 1))
						.append(" ");
				}
			}
		}
		return buf.toString();
	}
	private java.lang.String tableToSql(SqlTable table)
		throws Exception {
		SqlBuilder builder = SqlBuilder.createBuilder();
		builder.setBuildOptions(REBUILD_OPTIONS);
		return builder.buildTable(table);
	}
}
