/*
 * Names select-list columns that lack an alias by replacing them with new column objects.
 * Constant, operation and subquery columns without an alias get a numbered name, and a constant
 * carrying a parameter name takes that name instead. Aliased columns, and columns outside the
 * select list, are returned unchanged.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValueExpression;

/**
 * 未指定别名的列会自动命名为 Column0、Column1 ……，编号从零开始；
 * 仅含字面值且带参数名的表达式按其参数名命名。
 */
public class UnnamedColumnAliaser extends SqlModifier {
    /**
     * Shared by all three kinds in visiting order and never reset here, so SELECT 1, a + b,
     * (subquery) yields Column0, Column1, Column2.
     */
    private int columnIndex = 0;

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        if (this.clause != CLAUSE_TYPE.COLUMNS) {
            return column;
        } else {
            String alias;
            SqlConstantColumn cc;
            if (column instanceof SqlConstantColumn) {
                ParameterNameChecker checker = new ParameterNameChecker();
                SqlConstantColumn constantColumn = null;
                if (null == column.getAlias()) {
                    if (checker.hasParameterName(column)) {
                        alias = ((SqlValueExpression)column.getExpr()).getParameterName();
                        // The first two characters of the parameter name are dropped, and this
                        // path takes no number from the counter.
                        alias = alias.substring(2);
                    } else {
                        alias = "Column" + this.columnIndex++;
                    }

                    cc = (SqlConstantColumn)column;
                    constantColumn = new SqlConstantColumn(alias, (SqlValueExpression)cc.getExpr());
                }

                // An aliased constant falls through the later checks and is returned as it was.
                if (null != constantColumn) {
                    return constantColumn;
                }
            }

            if (column instanceof SqlOperationColumn && null == column.getAlias()) {
                alias = "Column" + this.columnIndex++;
                SqlOperationColumn oc = (SqlOperationColumn)column;
                return new SqlOperationColumn(alias, (SqlOperationExpression)oc.getExpr());
            }

            if (column instanceof SqlSubQueryColumn && null == column.getAlias()) {
                alias = "Column" + this.columnIndex++;
                SqlSubQueryColumn sc = (SqlSubQueryColumn)column;
                return new SqlSubQueryColumn(alias, (SqlSubQueryExpression)sc.getExpr());
            }

            return column;
        }
    }
}
