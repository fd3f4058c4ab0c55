/*
 * Rewrites column references in a parsed SQL statement, using the statement's own select list as
 * the reference set. The constructor snapshots that list, putting general and constant columns in
 * one collection and formula columns in another. As the inherited SqlModifier traversal visits the
 * statement, modifyColumn uses the inherited clause and statusStack state to decide what to do. It
 * normalizes general columns against the plain list unless inSelect is set. In HAVING, it also
 * replaces a name matching a formula column's alias with a copy of that formula. modifyOrderSpec
 * and modifyCollection send their elements through modifyColumn and return new objects only when
 * something changed, so identity shows whether a rewrite happened.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlValueExpression;

class ColumnAliasResolver extends SqlModifier {

    /**
     * When true, canRewrite returns false and normalization is skipped, but HAVING alias
     * substitution still runs.
     */
    private final boolean inSelect;
    private SqlCollection<SqlColumn> plainColumns;
    private SqlCollection<SqlFormulaColumn> formulaColumns;

    private SqlParser parser;

    /**
     * collectColumns runs here, so the parser's statement must already be available, and later
     * changes to its select list are not seen.
     */
    ColumnAliasResolver(SqlParser parser, boolean inSelect) {
        this.inSelect = inSelect;
        this.parser = parser;
        collectColumns();
    }

    private void collectColumns() {
        this.plainColumns = new SqlCollection<SqlColumn>();
        this.formulaColumns = new SqlCollection<SqlFormulaColumn>();
        // Only general, formula and constant columns are kept; any other column type in the select
        // list is ignored. Constant columns go into plainColumns, so normalization can match them
        // as well.
        for (SqlColumn column : parser.getStatement().getColumns()) {
            if (column instanceof SqlGeneralColumn) {
                plainColumns.add(column);
            } else if (column instanceof SqlFormulaColumn) {
                formulaColumns.add((SqlFormulaColumn) column);
            } else if (column instanceof SqlConstantColumn) {
                plainColumns.add(column);
            }
        }
    }

    private boolean canRewrite() {
        // Use aliases in SELECT, but normalize in other clauses.
        return !inSelect;
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        // Leave columns inside nested clauses unchanged.
        if (statusStack.empty() || statusStack.peek().Clause == CLAUSE_TYPE.NONE) {
            // Only SqlGeneralColumn references are rewritten; formula and constant columns pass
            // through unchanged in every clause.
            if (column instanceof SqlGeneralColumn) {
                // These clauses only normalize and never substitute aliases.
                if (clause == CLAUSE_TYPE.COLUMNS || clause == CLAUSE_TYPE.GROUPBY || clause == CLAUSE_TYPE.ORDERBY) {
                    if (canRewrite())
                        column = ColumnNormalizer.normalizeColumn(column, plainColumns);
                } else if (clause == CLAUSE_TYPE.HAVING) {
                    // Search for column alias references and replace them.
                    SqlFormulaColumn match = null;
                    boolean foundMatch = false;
                    if (column instanceof SqlGeneralColumn) {
                        for (SqlFormulaColumn formulaColumn : formulaColumns) {
                            // The first aliased formula in select-list order whose alias equals
                            // the column name under StringUtils3.namesEqual wins, even if a later
                            // formula carries the same alias.
                            if (formulaColumn.hasAlias() && StringUtils3.namesEqual(formulaColumn.getAlias(), column.getColumnName())) {
                                match = formulaColumn;
                                foundMatch = true;
                                break;
                            }
                        }
                    }
                    // The copy is built from name, parameters and over clause (plus null policy
                    // for analytic columns) and carries no alias. For example, with SELECT
                    // COUNT(x) AS n, the clause HAVING n > 1 ends up holding COUNT(x) itself
                    // rather than the name n.
                    if (foundMatch) {
                        // Replace the alias reference with a copy of the formula column.
                        if (match instanceof SqlAnalyticFormulaColumn)
                            column = new SqlAnalyticFormulaColumn(match.getColumnName(), match.getParameters(), match.getOverClause(), ((SqlAnalyticFormulaColumn) match).getNullPolicy());
                        else
                            column = new SqlFormulaColumn(match.getColumnName(), match.getParameters(), match.getOverClause());
                    } else {
                        // A name matching no alias is normalized like any other column, and
                        // stripAlias then drops any alias the normalized column carries.
                        if (canRewrite()) {
                            // General-purpose normalization.
                            column = ColumnNormalizer.normalizeColumn(column, plainColumns);
                            if (column.hasAlias()) {
                                column = stripAlias(column);
                            }
                        }
                    }
                }
            }
        }
        return column;
    }

    @Override
    protected SqlOrderSpec modifyOrderSpec(SqlOrderSpec orderSpec) throws Exception {
        // Only plain column expressions in ORDER BY are rewritten; any other expression type
        // leaves the spec untouched.
        if (clause == CLAUSE_TYPE.ORDERBY && orderSpec.getExpr() instanceof SqlColumn) {
            SqlColumn oldColumn = (SqlColumn) orderSpec.getExpr();
            SqlColumn newColumn = modifyColumn((SqlColumn) orderSpec.getExpr());
            // modifyColumn returns the same instance when nothing changes, so a new spec is built
            // only on a real rewrite, keeping order and both null-ordering flags.
            if (oldColumn != newColumn) {
                orderSpec = new SqlOrderSpec(newColumn, orderSpec.getOrder(), orderSpec.isNullsFirst(), orderSpec.hasNulls());
            }
        }
        return orderSpec;
    }

    @Override
    public <T> SqlCollection<T> modifyCollection(SqlCollection<T> collection) throws Exception {
        // Elements are copied into temp in their original order. The original collection is
        // returned when no element changed, so callers can compare by identity. For example, with
        // [a, b] where only b is rewritten, the result is a new collection [a, b'].
        SqlCollection temp = new SqlCollection();
        boolean anyModified = false;
        for (Object object : collection) {
            if (object instanceof SqlColumn) {
                SqlColumn newColumn = modifyColumn((SqlColumn) object);
                if (newColumn != object) {
                    anyModified = true;
                }
                temp.add(newColumn);
            } else if (object instanceof SqlOrderSpec) {
                SqlOrderSpec newOrderSpec = modifyOrderSpec((SqlOrderSpec) object);
                if (newOrderSpec != object) {
                    // A null result drops the order spec from the collection.
                    if (newOrderSpec != null)
                        temp.add(newOrderSpec);
                    anyModified = true;
                } else {
                    temp.add(object);
                }
            } else {
                temp.add(object);
            }
        }
        if (anyModified)
            return temp;
        else
            return collection;
    }

    /**
     * Rebuilds a general column from table, name and value expression, or a constant from its
     * expression, without the alias; any other column type, or a column with no alias, is returned
     * as the same instance.
     */
    private static SqlColumn stripAlias(SqlColumn column) {
        SqlColumn result = column;
        if (column.hasAlias()) {
            if (column instanceof SqlGeneralColumn) {
                SqlGeneralColumn ref = (SqlGeneralColumn) column;
                result = new SqlGeneralColumn(ref.getTable(), ref.getColumnName(), ref.getValueExpr());
            } else if (column instanceof SqlConstantColumn) {
                SqlConstantColumn constant = (SqlConstantColumn) column;
                result = new SqlConstantColumn((SqlValueExpression) constant.getExpr());
            }
        }
        return result;
    }

}
