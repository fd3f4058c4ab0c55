package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/** A validator (and fixer) for duplicate aliases in statements. */
final class AliasUniquifier extends SqlStatementValidator {
	/**
	 * Creates the rule.
	 * @param meta The database metadata.
	 * @param errors Where errors will be accumulated.
	 */
	public AliasUniquifier(IDataMetadata meta, List<Exception> errors) {
		super(NormalizationOptions.FixUniqueAlias, meta, errors);
	}

	/**
	 * Processes one statement.
	 * @param statement The statement.
	 */
	@Override
	protected void process(SqlStatement statement) {
		try {
			// The cast assumes accepts() has already admitted only query statements.
			uniquifyAliases((SqlQueryStatement) statement);
		} catch (Exception e) {
			// Failures are collected rather than thrown, so processing of other statements
			// continues.
			errors.add(e);
		}
	}

	/**
	 * Determines if to apply processing according to the specified statement.
	 * @param statement The statement.
	 * @return Whether to accept it.
	 */
	@Override
	protected boolean accepts(SqlStatement statement) {
		return isQuery(statement);
	}

    /**
     * Uniquifies the aliases.
     *
     * @param in The query.
     * @return The query.
     * @throws Exception If it fails.
     */
    private static SqlQueryStatement uniquifyAliases(SqlQueryStatement in) throws Exception {
        if (in instanceof SqlSelectStatement) {
            SqlSelectStatement select = (SqlSelectStatement)in;
            SqlCollection<SqlColumn> columns = select.getColumns();
            // The results of these getters are discarded.
            select.getHavingClause();
            select.getCriteria();
            select.getOrderBy();
            select.getGroupBy();
            select.getTables();
            select.getParameterList();
            select.getFromLast();
            select.getLimitExpr();
            select.getOffsetExpr();

            renameDuplicateAliases(columns, select.getTable());
            select.setColumns(columns);
            return select;
        } else {
            return in;
        }
    }

    /**
     * Renames duplicate aliases across a set of columns.
     *
     * @param columns The columns.
     * @param defaultTable The statement's table, used for columns without a table.
     * @throws Exception If it fails.
     */
    private static void renameDuplicateAliases(SqlCollection<SqlColumn> columns, SqlTable defaultTable) throws Exception {
        if (columns == null) {
            return;
        }

        // Columns are walked from last to first. A column gets the count of other columns sharing
        // its alias, so for three columns aliased "a", the last two become "a2" and "a1". The
        // first column's scan sees those new names, finds no match and keeps "a".
        for (int i = columns.size() - 1; i >= 0; --i) {
            SqlColumn col = columns.get(i);
            // Wildcard columns are excluded; only general and formula columns take part.
            if (col instanceof SqlGeneralColumn && !(col instanceof SqlWildcardColumn) || col instanceof SqlFormulaColumn) {
                String alias = col.getAlias();
                int dupCount = 0;
                if (alias != null) {
                    for (int j = 0; j < columns.size(); ++j) {
                        SqlColumn candidate = columns.get(j);
                        // Comparison uses the current list, which already holds any renamed later
                        // columns.
                        if (j != i && candidate.getAlias() != null) {
                            boolean matches = false;
                            if (alias.equalsIgnoreCase(candidate.getAlias())) {
                                // Aliases match case-insensitively only when their tables match. A
                                // column without a table is taken to belong to defaultTable, so
                                // defaultTable must be non-null when exactly one side has a table.
                                if (candidate.getTable() != null && col.getTable() != null) {
                                    matches = candidate.getTable().getAlias().equalsIgnoreCase(col.getTable().getAlias());
                                } else if (candidate.getTable() != null) {
                                    matches = candidate.getTable().getAlias().equalsIgnoreCase(defaultTable.getAlias());
                                } else if (col.getTable() != null) {
                                    matches = col.getTable().getAlias().equalsIgnoreCase(defaultTable.getAlias());
                                } else {
                                    matches = true;
                                }
                            }
                            if (matches) {
                                dupCount += 1;
                            }
                        }
                    }
                }
                if (dupCount > 0) {
                    // The duplicate count is appended as a suffix to make the alias distinct.
                    alias = alias + dupCount;
                    // The column is rebuilt rather than changed, keeping its table, name and
                    // expression.
                    if (col instanceof SqlGeneralColumn) {
                        col = new SqlGeneralColumn(col.getTable(), col.getColumnName(), alias, col.getValueExpr());
                    } else if (col instanceof SqlAnalyticFormulaColumn) {
                        col = new SqlAnalyticFormulaColumn(col.getColumnName(), alias,
                            ((SqlAnalyticFormulaColumn)col).getParameters(), true,
                            ((SqlAnalyticFormulaColumn)col).getOverClause(),
                            ((SqlAnalyticFormulaColumn)col).getNullPolicy());
                    } else if (col instanceof SqlFormulaColumn) {
                        col = new SqlFormulaColumn(col.getColumnName(), alias, ((SqlFormulaColumn)col).getParameters(),
                            ((SqlFormulaColumn)col).getOverClause());
                    }

                    // Writing back at the same index keeps the column order unchanged.
                    columns.set(i, col);
                }
            }
        }
    }
}
