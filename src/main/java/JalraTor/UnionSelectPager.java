/*
 * Plan builder for union selects. Limit and offset are read from the plan's statement after
 * casting it to a union select statement, so any other statement type throws ClassCastException.
 */
package JalraTor;

import cdata.sql.SqlSelectUnionStatement;

public class UnionSelectPager extends SelectPlanBuilder {

    /**
     * Creates a new <code>UnionSelectPager</code> instance.
     */
    public UnionSelectPager(QueryContext statementContext, QueryContext dataExtension, ResultHandler queryBuilder) {
        super(statementContext, dataExtension, queryBuilder);
    }

    @Override
    protected int getLimit3(BaseResolver<ExecutionContext> queryPlan) {
        return ((SqlSelectUnionStatement)queryPlan.getStatement()).getLimit();
    }

    @Override
    protected int getOffset3(BaseResolver<ExecutionContext> queryPlan) {
        return ((SqlSelectUnionStatement)queryPlan.getStatement()).getOffset();
    }
}
