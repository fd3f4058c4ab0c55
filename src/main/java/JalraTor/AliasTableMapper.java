package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

/**
 * Wrapper to resolve 'references' to an aliased select statement.
 */
final class AliasTableMapper implements SqlExpressionOperations {
    private final SqlTable table;

    /**
     * Instantiates a new alias table mapper.
     *
     * @param table the table
     */
    public AliasTableMapper(SqlTable table) {
        this.table = table;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(SqlExpression original, SqlExpression parentCondition) {
        // Only plain column references can point to a subselect column.
        if (!(original instanceof SqlGeneralColumn)) {
            return false;
        }

        SqlGeneralColumn col = (SqlGeneralColumn) original;

        // A reference with a table qualifier must use this subselect's alias; an unqualified one
        // is checked by name alone.
        if (null != col.getTable()) {
            if (!StringUtils3.sameName(col.getTable().getAlias(), this.table.getAlias())) {
                return false;
            }
        }

        for (SqlColumn rc : this.table.getQuery().getColumns()) {
            // Matching is against the subselect's output aliases, not its underlying column names.
            if (StringUtils3.sameName(col.getColumnName(), rc.getAlias())) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SqlExpression combine(SqlExpression original, SqlExpression parentCondition) {
        if (!(original instanceof SqlGeneralColumn)) {
            return original;
        }

        SqlGeneralColumn c = (SqlGeneralColumn) original;
        SqlColumn result = null;
        SqlQueryStatement statement = this.table.getQuery();

        // Find the (sub)select column that our table refers to and that
        // follows the 'name' of our current column
        for (SqlColumn rc : statement.getColumns()) {
            if (StringUtils3.sameName(c.getColumnName(), rc.getAlias())) {
                result = rc;
                break;
            }
        }

        if (null == result) {
            return original;
        }

        // The subselect column is rewritten in terms of this table so it can stand in for the
        // reference.
        SqlColumn combined = (SqlColumn) ExpressionRewriter.rewriteExpression(result, null, new ColumnRewriter(this.table));

        SqlTable tbl;
        // With joins the column keeps its own source table; without joins the single underlying
        // table is used under the reference's alias.
        if (statement.getJoins().size() > 0) {
            // there are joins present, so we just use the aliased (or not) table name as source
            tbl = result.getTable();
        } else {
            tbl = ((SqlGeneralColumn) original).getTable();

            if (tbl != null) {
                // there are no joins present, so use the statement's table with the reference's alias
                SqlTable statementTable = statement.getTable();

                tbl = SqlTable.createBuilder(statementTable.getCatalog(), statementTable.getSchema(), statementTable.getName())
                              .setAlias(tbl.getAlias())
                              .build();
            }
        }

        // When merging with another expression the alias is dropped so the original column alias
        // is not repeated.
        String alias = null != parentCondition ? null : c.hasAlias() ? c.getAlias() : c.getColumnName();

        return new ColumnBuilder().withExpression(combined).withTable(tbl).withAlias(alias).build();
    }

}
