package JalraTor;

import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

/**
 * Requalifies the columns of a nested query with the alias the nested query has in the outer
 * query, so that its expressions can stand in the outer query once the nesting is removed. The
 * columns of a nested query with joins keep their own tables, which stay in the merged join chain.
 */
final class ColumnRewriter implements SqlExpressionOperations {
    private final SqlTable table;

    public ColumnRewriter(SqlTable table) {
        this.table = table;
    }

    @Override
    public boolean matches(SqlExpression expression, SqlExpression parent) {
        if (!(expression instanceof SqlGeneralColumn)) {
            return false;
        }

        SqlQueryStatement query = this.table.getQuery();
        if (query == null || query.getJoins().size() > 0) {
            return false;
        }

        // Unqualified columns and columns of the nested query's own table move to the outer alias.
        SqlTable own = ((SqlGeneralColumn) expression).getTable();
        SqlTable source = query.getTable();
        return own == null || source == null
                || StringUtils3.equalsIgnoreCase(own.getAlias(), source.getAlias())
                || StringUtils3.equalsIgnoreCase(own.getName(), source.getName());
    }

    @Override
    public SqlExpression combine(SqlExpression expression, SqlExpression parent) {
        SqlGeneralColumn column = (SqlGeneralColumn) expression;
        SqlTable outer = SqlTable.createBuilder(this.table.getAlias()).build();

        if (column.hasAlias()) {
            return new ColumnBuilder().withExpression(column).withTable(outer).withAlias(column.getAlias()).build();
        }
        return new ColumnBuilder().withExpression(column).withTable(outer).build();
    }
}
