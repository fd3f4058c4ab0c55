/*
 * Rewrites a SQL statement tree through the DataAccessHelper hooks. Table references are shortened
 * to the configured name length with truncateTableForLength, both on their own and on general
 * columns that refer to them. Any INDEXOF formula call becomes INSTR minus 1, whether it is found
 * as a column or inside an expression. Every other node goes to the base class as it stands.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

public class IndexOfRewriter extends DataAccessHelper {
	/**
	 * Holds -1 until the constructor sets it; it is only passed as the limit to
	 * truncateTableForLength.
	 */
	private int maxNameLength = -1;

	public IndexOfRewriter(JdbcDataAccess dataAccess, int maxNameLength,
			boolean allowAddRemoveCatalog, boolean allowAddRemoveSchema) {
		super(dataAccess, allowAddRemoveCatalog, allowAddRemoveSchema);
		this.maxNameLength = maxNameLength;
	}

	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
		if ((column instanceof SqlGeneralColumn)
				&& (column.getTable() != null)) {
			SqlTable table = JdbcDataAccess.truncateTableForLength(column
					.getTable(), this.maxNameLength);
			// Reference comparison: a new column is built only when truncation returned a
			// different table object.
			if (table != column.getTable()) {
				// The wildcard, aliased and plain forms are rebuilt separately so that the column
				// name, alias and value expression carry over to the shortened table.
				if ((column instanceof SqlWildcardColumn)) {
					column = new SqlWildcardColumn(table);
				} else if (column.hasAlias()) {
					column = new SqlGeneralColumn(table, column.getColumnName(),
							column.getAlias(), column.getValueExpr());
				} else {
					column = new SqlGeneralColumn(table, column.getColumnName(),
							column.getValueExpr());
				}
			}
		} else if ((column instanceof SqlFormulaColumn)) {
			SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;
			// Only a formula named INDEXOF is rewritten; any other formula column falls through to
			// the base class.
			if (StringUtils3.equalsText(formulaColumn
					.getColumnName(), "INDEXOF")) {
				formulaColumn = new SqlFormulaColumn("INSTR", formulaColumn
						.getAlias(), formulaColumn.getParameters(),
						formulaColumn.hasAlias(), formulaColumn.getOverClause());
				// The result is INSTR's value minus 1, so a match that INSTR reports at position 3
				// yields 2.
				SqlOperationColumn operationColumn = new SqlOperationColumn(
						new SqlOperationExpression(SqlOperationType.MINUS,
								formulaColumn, new SqlValueExpression(
										SqlValueType.NUMBER, "1")));

				// Returned directly, so the base modifyColumn never sees this replacement.
				return operationColumn;
			}
		}

		return super.modifyColumn(column);
	}

	@Override
	protected SqlTable modifyTable(SqlTable table) throws Exception {
		SqlTable newTable = JdbcDataAccess.truncateTableForLength(table,
				this.maxNameLength);
		if (newTable != table) {
			return super.modifyTable(newTable);
		}

		return super.modifyTable(table);
	}

	@Override
	protected SqlExpression modifyExpression(SqlExpression expression)
			throws Exception {
		// Same INDEXOF to INSTR minus 1 rewrite as modifyColumn, for formulas nested inside
		// expressions.
		if ((expression instanceof SqlFormulaColumn)) {
			SqlFormulaColumn formulaColumn = (SqlFormulaColumn) expression;
			if (StringUtils3.equalsText(formulaColumn.getColumnName(),
					"INDEXOF")) {
				formulaColumn = new SqlFormulaColumn("INSTR", formulaColumn
						.getAlias(), formulaColumn.getParameters(),
						formulaColumn.hasAlias(), formulaColumn.getOverClause());

				SqlOperationExpression operationExpression = new SqlOperationExpression(
						SqlOperationType.MINUS, formulaColumn,
						new SqlValueExpression(SqlValueType.NUMBER, "1"));

				return operationExpression;
			}
		}

		return super.modifyExpression(expression);
	}
}
