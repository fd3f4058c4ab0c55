/*
 * Rewrites select statements so that aggregate calls over a literal argument become constant
 * columns, and reduces queries that need no table to their bare select list. A union is split and
 * each side is visited recursively. For a plain select, nested queries are first handed to a
 * NestedQueryVisitor, which gets this visitor as parent, the shared error list and the metadata.
 * The statement is changed in place: the cleared clauses and the replaced entries in its column
 * collection are what callers observe.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.List;

class AggregateFormulaRewriter extends MetadataVisitor {
    public AggregateFormulaRewriter(MetadataVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(SqlStatement sqlStatement, IDataMetadata metadata) throws Exception {
        if (!(sqlStatement instanceof SqlQueryStatement))
            return;
        if (sqlStatement instanceof SqlSelectUnionStatement) {
            visit(((SqlSelectUnionStatement) sqlStatement).getLeft(), metadata);
            visit(((SqlSelectUnionStatement) sqlStatement).getRight(), metadata);
            return;
        }
        SqlSelectStatement sqlQueryStatement = (SqlSelectStatement) sqlStatement;

        sqlQueryStatement.accept(new NestedQueryVisitor(this, this.errors, metadata));

        // For a query of constants only, or one over the placeholder name NO_TABLE_QUERY_TABLE,
        // every clause that depends on rows from a table is emptied, and the method returns before
        // any column rewriting.
        if (SqlQueryChecks.isConstantOnlyQuery(sqlQueryStatement) || StringUtils3.equalsIgnoreCase("NO_TABLE_QUERY_TABLE", sqlQueryStatement.getTableName())) {

            sqlQueryStatement.setTable(null);
            sqlQueryStatement.setTables(new SqlCollection<>());
            sqlQueryStatement.setLimitExpr(null);
            sqlQueryStatement.setOffsetExpr(null);
            sqlQueryStatement.setHavingClause(null);
            sqlQueryStatement.setGroupByClause(new SqlCollection<>(), false);
            sqlQueryStatement.setOrderBy(new SqlCollection<>());
            return;
        }

        SqlCollection columns = sqlQueryStatement.getColumns();
        // Indexed so that columns.set can swap an entry in place; a replacement never changes the
        // size, so the index stays valid.
        for (int x = 0; x < columns.size(); x++) {
            SqlColumn column = (SqlColumn) columns.get(x);

            if (column instanceof SqlFormulaColumn) {
                SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;
                String name = formulaColumn.getColumnName();
                boolean hasAgg = false;
                // SUM is marked as a real aggregate so the final branch leaves it alone even when
                // its argument is a literal.
                if (StringUtils3.equalsIgnoreCase("SUM", StringUtils3.toUpper(name))) {
                    hasAgg = true;
                }
                if (StringUtils3.equalsIgnoreCase("COUNT", StringUtils3.toUpper(name)) || StringUtils3.equalsIgnoreCase("COUNT_BIG", StringUtils3.toUpper(name))) {
                    SqlExpression p = formulaColumn.getParameters().get(0);

                    if (p instanceof SqlFormulaColumn) {
                        SqlFormulaColumn formulaParam = (SqlFormulaColumn) p;
                        // COUNT(DISTINCT literal) counts a single distinct value, so it becomes
                        // the constant 1 under the original alias; every other COUNT or COUNT_BIG
                        // form stays an aggregate.
                        if (StringUtils3.equalsIgnoreCase("DISTINCT", formulaParam.getColumnName())) {
                            if (formulaParam.getParameters().get(0) instanceof SqlValueExpression) {
                                SqlValue newValue = new SqlValue(SqlValueType.NUMBER, "1");
                                columns.set(x, new SqlConstantColumn(column.getAlias(), new SqlValueExpression(newValue)));
                                continue;
                            }
                        }
                    }

                    hasAgg = true;
                }

                // Any other known aggregation whose first argument is a literal becomes that
                // literal under the same alias; for example, an aggregate over the value 7 aliased
                // total turns into the constant 7 named total.
                if (!hasAgg && SqlUtilities.isKnownAggragation(name)) {
                    if (formulaColumn.getParameters().get(0) instanceof SqlValueExpression) {
                        columns.set(x, new SqlConstantColumn(column.getAlias(), (SqlValueExpression) formulaColumn.getParameters().get(0)));
                    }
                }
            }
        }
    }
}
