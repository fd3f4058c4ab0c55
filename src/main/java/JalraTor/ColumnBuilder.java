/*
 * Rebuilds a SQL select column with an optional new alias, distinct flag or table, and keeps the
 * column kind of the expression it is given. The with methods only record values and return the
 * builder for chaining; build reads them once and constructs the new column.
 */
package JalraTor;

import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

class ColumnBuilder {
    private String alias = null;
    private boolean distinct = false;
    private SqlExpression expression = null;
    private SqlTable table = null;

    public ColumnBuilder() {
    }

    public ColumnBuilder withAlias(String alias) {
        // withAlias also turns distinct on; use withAliasAndDistinct to set the flag explicitly.
        this.alias = alias;
        this.distinct = true;
        return this;
    }

    public ColumnBuilder withAliasAndDistinct(String alias, boolean distinct) {
        this.alias = alias;
        this.distinct = distinct;
        return this;
    }

    public ColumnBuilder withExpression(SqlExpression expression) {
        this.expression = expression;
        return this;
    }

    public ColumnBuilder withTable(SqlTable table) {
        this.table = table;
        return this;
    }

    /**
     * Each column kind is rebuilt by its own constructor. With an alias, the alias and distinct
     * flag are applied; without one, a column that already has an alias is rebuilt with no alias
     * argument, and one that has none is returned as is. A null expression fails every instanceof
     * test and is returned as null.
     */
    public SqlExpression build() {
        SqlExpression result;
        // The analytic case is tested first so the rebuilt column keeps its over clause and null
        // policy.
        if(this.expression instanceof SqlAnalyticFormulaColumn) {
            if(this.alias != null) {
                result = new SqlAnalyticFormulaColumn(((SqlAnalyticFormulaColumn)this.expression).getColumnName(), this.alias, ((SqlAnalyticFormulaColumn)this.expression).getParameters(), this.distinct, ((SqlAnalyticFormulaColumn)this.expression).getOverClause(), ((SqlAnalyticFormulaColumn)this.expression).getNullPolicy());
            } else {
                result = (((SqlFormulaColumn)this.expression).hasAlias()? new SqlAnalyticFormulaColumn(((SqlFormulaColumn)this.expression).getColumnName(), ((SqlFormulaColumn)this.expression).getParameters(), ((SqlFormulaColumn)this.expression).getOverClause(), ((SqlAnalyticFormulaColumn)this.expression).getNullPolicy()):this.expression);
            }
        } else {
            if(this.expression instanceof SqlFormulaColumn) {
                if(this.alias != null) {
                    result = new SqlFormulaColumn(((SqlFormulaColumn)this.expression).getColumnName(), this.alias, ((SqlFormulaColumn)this.expression).getParameters(), this.distinct, ((SqlFormulaColumn)this.expression).getOverClause());
                } else {
                    result = (((SqlFormulaColumn)this.expression).hasAlias()? new SqlFormulaColumn(((SqlFormulaColumn)this.expression).getColumnName(), ((SqlFormulaColumn)this.expression).getParameters(), ((SqlFormulaColumn)this.expression).getOverClause()):this.expression);
                }
            } else if(this.expression instanceof SqlOperationColumn) {
                SqlOperationColumn sqlOperationColumn = (SqlOperationColumn)this.expression;
                if(this.alias != null) {
                    // The distinct flag is not used for operation columns; the third argument is
                    // true when a new alias is set and false when the old name is kept.
                    result = new SqlOperationColumn(this.alias, (SqlOperationExpression)sqlOperationColumn.getExpr(), true);
                } else {
                    result = (((SqlOperationColumn)this.expression).hasAlias()?new SqlOperationColumn(sqlOperationColumn.getColumnName(), (SqlOperationExpression)sqlOperationColumn.getExpr(), false):this.expression);
                }
            } else if(this.expression instanceof SqlWildcardColumn) {
                // Wildcards take the builder's table when it is set and their own table otherwise;
                // alias and distinct do not apply.
                result = new SqlWildcardColumn(this.table != null?this.table:((SqlWildcardColumn)this.expression).getTable());
            } else if(this.expression instanceof SqlGeneralColumn) {
                if(this.alias != null) {
                    result = new SqlGeneralColumn(this.table != null?this.table:((SqlGeneralColumn)this.expression).getTable(), ((SqlGeneralColumn)this.expression).getColumnName(), this.alias, (SqlExpression)null, this.distinct);
                } else {
                    result = new SqlGeneralColumn(this.table != null?this.table:((SqlGeneralColumn)this.expression).getTable(), ((SqlGeneralColumn)this.expression).getColumnName());
                }
            } else if(this.expression instanceof SqlConstantColumn) {
                // The alias is passed on even when it is null.
                result = new SqlConstantColumn(this.alias, (SqlValueExpression)((SqlConstantColumn)this.expression).getExpr());
            } else {
                // Any other expression kind comes back unchanged.
                result = this.expression;
            }
        }

        return result;
    }
}
