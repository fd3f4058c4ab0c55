package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.OperationRank;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.util.Hashtable;
import java.util.List;

/**
 * Rewrites the HAVING clause of a query by replacing aggregate expressions with
 * column references. Also replaces implicitly queried columns with NULL constants.
 *
 * @see AggregateRewriter
 */
class HavingRewriter extends AggregateRewriter
{
    /** Creates a new HavingRewriter.
     * @param planner the parent pushdown planner */
    public HavingRewriter(ExpressionContext planner)
    {
        super(planner);
    }

    /**
     * Replaces aggregate expressions in the condition with column references from the alias map.
     *
     * @param condition the HAVING condition node to rewrite
     * @param aliasMap aliasMap containing aggregate alias mappings
     * @return rewritten HAVING condition with columns replaced by aliases
     */
    private static SqlConditionNode rewriteCondition(SqlConditionNode condition,
                                                     Hashtable<SqlColumn, SqlColumn> aliasMap)
    {
        return (SqlConditionNode) replaceColumns((SqlExpression) condition, aliasMap);
    }

    /**
     * Replaces implicitly queried columns (marked with "implicit_item" extraInfo in their ColumnInfo)
     * with NULL constants, unless every column is implicitly queried.
     *
     * @param columns columns to check and modify
     */
    protected static void replaceImplicitColumns(SqlCollection<SqlColumn> columns, QueryRequest selectStatement)
            throws Exception
    {
        // Check if every column is implicitly queried first to avoid replacing all columns
        int implCount = 0;
        // A collection made up entirely of implicit columns is left as is, so the query never
        // selects only NULL constants. An empty collection also counts as all implicit and returns
        // unchanged.
        for (int iCol = 0; iCol < columns.size(); iCol++)
        {
            SqlColumn column = columns.get(iCol);
            SqlColumnMeta columnMeta = column.getMetadata();
            if (columnMeta != null)
            {
                ColumnInfo info = columnMeta.getInfo();
                if (info != null && info.getExtraInfo("implicit_item") != null)
                {
                    implCount++;
                }
            }
        }

        // When every column is implicit, nothing is replaced and no warning is written.
        if (implCount == columns.size())
        {
            // Do not replace columns if every column is implicitly queried
            return;
        }
        TraceListener log = Logging.tracerFor(selectStatement);
        for (int iCol = 0; iCol < columns.size(); iCol++)
		{
			SqlColumn column = columns.get(iCol);
            SqlColumnMeta columnMeta = column.getMetadata();
            if (columnMeta != null)
            {
                ColumnInfo info = columnMeta.getInfo();
                if (info != null && info.getExtraInfo("implicit_item") != null)
                {
                    // Implicitly queried columns, replace with a NULL column
                    SqlColumn newColumn = new SqlConstantColumn(column.getAlias(), new SqlValueExpression(SqlValue.getNullValueInstance()), true);
                    // The original metadata is copied over, so the column type and info stay the
                    // same even though the value is NULL.
                    newColumn.setMetadata(columnMeta);
                    // The column is removed and reinserted at the same index, so the column order
                    // and the loop index stay aligned.
                    columns.removeAt(iCol);
                    columns.add(iCol, newColumn);

                    log.traceMessageLevel("Implicitly queried column replaced with NULL constant.", TraceLevel.WARNING);
                }
            }
        }
    }


    /**
     * Rewrites a HAVING condition so that its aggregate expressions refer to columns of the given table.
     *
     * @return the rewritten condition, or null if there is no condition
     */
    public static SqlConditionNode rewriteHavingCriteria(ExpressionContext planner, SqlConditionNode havingExpr,
                                                         SqlTable pradTable,
                                                         SqlCollection<SqlColumn> pradColumns,
                                                         SqlCollection<SqlColumn> subColumns,
                                                         Hashtable<String, String> pradTableUid,
                                                         SqlCollection<SqlColumn> originColumns)
            throws Exception
    {
        if (havingExpr == null)
        {
            return null;
        }

        // Only operations ranked for HAVING are collected; the aggregates found here are the keys
        // of the alias map.
        List aggregateOps = planner.getOperations(OperationRank.Having);
        SqlCollection aggregateNWindowFuncs = new SqlCollection();
        collectColumns(havingExpr, aggregateOps, aggregateNWindowFuncs, planner, true);

        // Maps each collected aggregate or window function to a column reference on pradTable.
        Hashtable aliasMap = buildAliasMap(planner, aggregateNWindowFuncs,
                pradTable, pradColumns, subColumns,
                pradTableUid, originColumns);
        return rewriteCondition(havingExpr, aliasMap);
    }

    /**
     * Wraps a single-table select statement as a subquery. The parent query applies the HAVING
     * condition as its criteria, with aggregate expressions replaced by the subquery's column aliases.
     *
     * @return the rewritten query, or null if the statement is not a single-table select without joins
     */
    @Override
    protected SqlQueryStatement rewriteQuery(ExpressionContext planner, QueryRequest selectStatement)
            throws Exception
    {
        SqlStatement originalStmt = planner.getStatement4();
        if (!(originalStmt instanceof SqlSelectStatement))
        {
            return null;
        }

        SqlCollection origTables = (((SqlSelectStatement) originalStmt).getTables());

        // The table at index 0 is read only when the size is at most one. A non-null empty
        // collection would still reach get(0).
        if (origTables != null && origTables.size() <= 1 && !((SqlTable)origTables.get(0)).hasJoin())
        {
            // Make a copy of the originalStmt for manipulation
            SqlSelectStatement wrappedOriginalStmt = (SqlSelectStatement)originalStmt.clone();

            // Make another exact copy for parent query manipulation
            SqlSelectStatement parentStmt = (SqlSelectStatement) wrappedOriginalStmt.clone();
            // The parent starts with no criteria, table or tables; it reads only from the subquery
            // set below.
            parentStmt.setCriteria(null);
            parentStmt.setTable(null);
            // GROUP BY is cleared in the parent; grouping happens inside the subquery.
            parentStmt.setGroupByClause(new SqlCollection(), wrappedOriginalStmt.getEachGroupBy());
            parentStmt.setTables(new SqlCollection());

            // Several clauses are handled by the parent query and should be removed from the original stmt
            wrappedOriginalStmt.setLimitExpr(null);
            wrappedOriginalStmt.setOffsetExpr(null);
            wrappedOriginalStmt.setOrderBy(new SqlCollection());
            wrappedOriginalStmt.setHavingClause(null);

            // Columns in this select statement stay in the subquery, parent query can select
            // all columns from wrappedOriginalStmt
            SqlCollection columns = wrappedOriginalStmt.getColumns();
            SqlCollection parentColumns = new SqlCollection();
            for (Object o: columns)
            {
                SqlColumn column = (SqlColumn)o;
                // Each parent column selects the subquery column by its alias. This requires every
                // subquery column to have an alias.
                parentColumns.add(new SqlGeneralColumn(column.getAlias(), column.getAlias()));
            }
            parentStmt.setColumns(parentColumns);

            // Get condition rewriting aliasMap
            SqlConditionNode origHavingClause = parentStmt.getHavingClause();

            List aggregateOps = planner.getOperations(OperationRank.Having);
            SqlCollection aggregateNWindowFuncs = new SqlCollection();
            collectColumns(origHavingClause, aggregateOps, aggregateNWindowFuncs, planner, true);

            // Create anonymous subquery
            String oriTableAlias = ((SqlTable)origTables.get(0)).getAlias();   // Preserve the alias of the original table.
            SqlTable anonymousSubqueryTable = SqlTable.createBuilder(((SqlTable)origTables.get(0)).getName())
                    .setQuery(wrappedOriginalStmt).setAlias(oriTableAlias).build();
            parentStmt.setTable(anonymousSubqueryTable);

            Hashtable aliasMap = buildAliasMap(planner, aggregateNWindowFuncs,
                    anonymousSubqueryTable, parentColumns,
                    columns, null, new SqlCollection<SqlColumn>());

            // Rewrite the aggregate functions with column aliases exposed by the subquery
            wrappedOriginalStmt.setColumns(columns);
            // The HAVING condition becomes the parent's WHERE criteria. The rewritten aggregates
            // are now plain columns of the subquery, so a WHERE filter is valid.
            parentStmt.setCriteria(rewriteCondition(origHavingClause, aliasMap));
            parentStmt.setHavingClause(null);

            // Replace all implicitly queried columns with null
            replaceImplicitColumns(columns, selectStatement);

            return parentStmt;
        }

        return null;
    }
}
