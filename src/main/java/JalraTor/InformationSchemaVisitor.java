/*
 * Gathers, during a query walk, the pieces needed to answer a lookup against INFORMATION_SCHEMA.
 * These are a table in that schema joined to a nested query whose own source table is in that
 * schema, plus the literal values that a condition compares with TABLE_NAME and TABLE_SCHEMA. The
 * statement, column and common-table-expression callbacks do nothing. Callers should check
 * isComplete before reading the getters, which may otherwise return null.
 */
package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;

final class InformationSchemaVisitor implements ISqlQueryVisitor {

    private static final String SCHEMA_KEY = "TABLE_SCHEMA";

    private static final String TABLE_KEY = "TABLE_NAME";

    private SqlValue schemaValue;
    private SqlValue tableValue;

    private SqlTable foundTable;
    private SqlQueryStatement foundQuery;

    @Override
    public void visit(SqlTable table) throws ConnectorException {
        // Each check bails out early; a later table that passes all of them replaces one found
        // earlier.
        if (!StringUtils3.equalsIgnoreCase("INFORMATION_SCHEMA", table.getSchema()))
            return;
        if (!table.hasJoin())
            return;
        if (!table.getJoin().getTable().isNestedQueryTable())
            return;
        SqlTable tab = table.getJoin().getTable();
        SqlQueryStatement query = tab.getQuery();
        if (!StringUtils3.equalsIgnoreCase("INFORMATION_SCHEMA", query.getTable().getSchema()))
            return;
        if (query.getTable().isSourceTable()) {
            this.foundTable = table;
            this.foundQuery = query;
        }
    }

    @Override
    public void visit(SqlStatement sqlStatement) throws ConnectorException {

    }

    @Override
    public void visit(SqlColumn column) throws ConnectorException {

    }

    @Override
    public void visit(SqlConditionNode conditionNode) throws ConnectorException {
        if (!(conditionNode instanceof SqlCriteria))
            return;

        SqlCriteria criteria = (SqlCriteria) conditionNode;

        // Only simple criteria with an evaluatable right side count; a later match overwrites the
        // stored value, and one criterion sets at most one of the two.
        if (StringUtils3.equalsIgnoreCase(TABLE_KEY, criteria.getResolvedLeftName()) && criteria.getRight().isEvaluatable()) {
            this.tableValue = criteria.getRight().evaluate();
            return;
        }
        if (StringUtils3.equalsIgnoreCase(SCHEMA_KEY, criteria.getResolvedLeftName()) && criteria.getRight().isEvaluatable()) {
            this.schemaValue = criteria.getRight().evaluate();
            return;
        }
    }

    @Override
    public void visit(SqlCommonTableExpression statement) throws ConnectorException {

    }

    /**
     * True only when the table, its nested query and both values have all been seen.
     */
    public boolean isComplete() {
        return this.foundTable != null && this.foundQuery != null && this.tableValue != null && this.schemaValue != null;
    }

    public SqlValue getTableValue() {
        return this.tableValue;
    }

    public SqlValue getSchemaValue() {
        return this.schemaValue;
    }

    public SqlTable getFoundTable() {
        return this.foundTable;
    }
}
