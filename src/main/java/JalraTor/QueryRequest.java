/*
 * Statement contract for a query that carries a plan context, a target table, named column
 * variables, per-table conditions and rows keyed by an arbitrary object.
 */
package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

import java.util.Hashtable;

public interface QueryRequest extends IDataStatement {
    void setContext(StatementPlan plan);

    StatementPlan getContext();

    boolean isDistinct();

    void setTable(SqlTable table);

    SqlTable getTable();

    void putColumn(String name, Variable column);

    Variable getColumn(String name);

    IDataStatement getStatement3();

    Hashtable<Object, Hashtable<String, Object>> getRows();

    void setCondition(SqlTable table, SqlExpression condition);

    SqlExpression getCondition(SqlTable table);
}
