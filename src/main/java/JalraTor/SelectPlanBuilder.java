/*
 * Turns a SELECT statement into a chain of PageCursor nodes, one for each table in the statement's
 * first table list, each linked to the next as its successor. The base visitor calls
 * buildStatement, which goes through buildNode and execute to buildPlan. The root cursor is then
 * initialized, kept, and returned by getResult. Each node's join type comes from the join held by
 * the table before it, and paging settings are applied only to the root. Plan-step visits produce
 * no cursor.
 */
package JalraTor;

import cdata.sql.JoinType;
import cdata.sql.SqlJoin;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

/**
 * Builds a PageCursor for a SELECT statement.
 *
 */
public class SelectPlanBuilder extends PlanVisitor
{
    /**
     * Supplies the table list, the row-limit filter and the buffer settings.
     */
    private ResultHandler selectStatement;
    private PageCursor rootNode;
    /**
     * Creates the cursor for each table.
     */
    private QueryContext nodeFactory;

    /**
     * Returns root node
     *
     * @return root node
     */
    public PageCursor getRootNode()
    {
        return rootNode;
    }


    /**
     * Creates node builder.
     *
     * @param query Query data
     * @param pageOperations Page provider to use in nodes.
     * @param qualifiedName Query to build nodes from.
     */
    SelectPlanBuilder(QueryContext query, QueryContext pageOperations, ResultHandler qualifiedName)
    {
        super(query);
        this.nodeFactory = pageOperations;
        selectStatement = qualifiedName;
    }

    /**
     * Builds node representation to fetch data for table.
     */
    private PageCursor execute(BaseResolver<ExecutionContext> query) throws Exception
    {
        try
        {
            rootNode = buildPlan(query);
			// The root is initialized only after the whole successor chain is linked.
			rootNode.initialize(selectStatement, 0, null);
        }

        catch (Exception ex)
        {
            // Rethrows the same exception unchanged.
            throw ex;
        }
        return rootNode;
    }

	private void applyPaging(PageCursor tableNode, BaseResolver<ExecutionContext> query) throws Exception
	{
		// A fixed row limit forces a page limit of 1 whatever the statement's LIMIT is; otherwise
		// LIMIT is used. For example, LIMIT 50 under a fixed mode still passes 1. OFFSET, the
		// filter's buffer size and the default maximum rows are passed as they stand.
		tableNode.setPagingParams(PagingModes.isFixed(selectStatement.getFilter().getRowLimit()) ? 1 : getLimit3(query), getOffset3(query), selectStatement.getFilter().getLimitSettings().getMaxBufferSize(), LimitSettings.DEFAULT_MAX_ROWS);
	}

    /**
     * Builds plan at current node.
     *
     * @param query Data for query.
     *
     * @throws Exception
     */
    protected PageCursor buildPlan(BaseResolver<ExecutionContext> query) throws Exception
    {
        // Only the table list at index 0 is used, and it must hold at least one table.
        List tables = selectStatement.getTablesAt(0);
        SqlTable leftTable = (SqlTable)tables.get(0);
        SqlJoin leftJoin = leftTable.getJoin();
        JoinType leftJoinType;
        // The first table gets JoinType.NONE because nothing precedes it.
        PageCursor leftTableNode = createTableNode(query.getStatement(), query.getContext(), leftTable, JoinType.NONE);
        PageCursor rootNode = leftTableNode;

        for (int ix = 1; ix < tables.size(); ix++)
        {
            // The join type comes from the previous table. For tables A, B and C, B's node takes
            // A's join type and C's node takes B's.
            leftJoinType = leftJoin.getJoinType();

            //get right side
            SqlTable rightTable = (SqlTable)tables.get(ix);
            PageCursor rightTableNode = createTableNode(query.getStatement(), query.getContext(), rightTable, leftJoinType);
            // Each new node hangs off the previous one, so the root leads a singly linked chain in
            // table order.
            leftTableNode.setSuccessor(rightTableNode);
            leftTableNode = rightTableNode;
            leftJoin = rightTable.getJoin();
        }

		applyPaging(rootNode, query);
        return rootNode;
    }

    /**
     * Gets the LIMIT value for the join results.
     */
    protected int getLimit3(BaseResolver<ExecutionContext> node)
    {
        // The statement is cast to SqlSelectStatement, so any other statement type throws
        // ClassCastException.
        return ((SqlSelectStatement)node.getStatement()).getLimit();
    }

    /**
     * Gets the OFFSET value for the join results.
     */
    protected int getOffset3(BaseResolver<ExecutionContext> node)
    {
        return ((SqlSelectStatement)node.getStatement()).getOffset();
    }

    private PageCursor createTableNode(SqlStatement query, ExecutionContext queryInfo, SqlTable table, JoinType joinType) throws Exception
    {
        return nodeFactory.createJoinResult(query, queryInfo, table, joinType);
    }

    protected PageCursor buildNode(BaseResolver<ExecutionContext> query, QueryContext queryInfo) throws Exception
    {
        return execute(query);
    }



    protected PageCursor buildStepNode(PlanStep<QueryContext> node, QueryContext query) throws Exception
    {
        // Plan steps build no cursor, so buildCursorNode always yields null.
        return null;
    }

    /**
     * Does nothing; prepare reaches here through the cast to QueryContext.
     */
    protected void prepareContext(QueryContext query)
    {
    }

    @Override
    protected void prepare(Object query)
    {
        this.prepareContext((QueryContext)query);
    }

    @Override
    protected Object buildStatement(BaseResolver node, Object qualifiedName) throws Exception
    {
        return this.buildNode(node, (QueryContext)qualifiedName);
    }

    @Override
    protected Object buildCursorNode(PlanStep node, Object qualifiedName) throws Exception
    {
        return this.buildStepNode(node, (QueryContext)qualifiedName);
    }

    @Override
    public Object getResult()
    {
        return this.getRootNode();
    }
}
