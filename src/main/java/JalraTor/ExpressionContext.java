/*
 * Records which parts of one SQL statement a query evaluator could not handle, grouped by
 * OperationRank, and from that decides which clauses may still be handed down and how to execute
 * the rest. analyze fills the state the other methods read: it takes the evaluator's unsupported
 * operations, result info and execution tips, ranks each reported element through rankOf and
 * nestingOf, and lowers the shared rank field to the lowest rank that has an entry. The canPush
 * methods read that map and rank. createResultSet tries a fixed series of query rewriters, passing
 * this context to the last two.
 */
package JalraTor;

import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.ISqlCloneable;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/// tracks which parts of a statement the query engine could not evaluate and what may still be pushed down
public class ExpressionContext {

    /**
     * Starts at Full and only ever moves down, to the lowest rank holding an entry in unsupported.
     */
    private OperationRank rank = OperationRank.Full;
    /**
     * Maps each rank to the statement elements or marker objects left unevaluated at that rank; an
     * empty list still counts as an entry when updateRank picks the lowest rank.
     */
    private Hashtable<OperationRank, List<Object>> unsupported = new Hashtable<OperationRank, List<Object>>();
    private SqlStatement statement;
    /**
     * Stays None until analyze runs; canPushOrderBy refuses on None unless ORDER BY itself is
     * Allowed.
     */
    private ResultInfo resultInfo = ResultInfo.None;
    /**
     * True only when the evaluator reported its own unsupported-operations map; when false,
     * analyze builds the map from resultInfo and several push checks take a stricter path.
     */
    private boolean unsupportedKnown;
    /**
     * Tips keyed by statement element; canPushDown looks for InClauseTip values keyed by
     * SqlCriteria, and getExecutionTip reads single entries.
     */
    private Hashtable<Object, Object> executionTips;
    private ColumnInfoResolver2 resolver;
    private LimitSettings context;
    private ExtendedDataConnection connection;

    /**
     * The logger is only handed to the new ColumnInfoResolver2.
     */
    public ExpressionContext(SqlStatement statement, ExtendedDataConnection connection, LimitSettings context, TraceListener logger) {
        this.statement = statement;
        this.resolver = new ColumnInfoResolver2(connection, logger);
        this.context = context;
        this.connection = connection;
    }

    /**
     * Replaces all evaluator-derived fields, so calling it again discards earlier results. Steps
     * run in order: build the map, add the WHERE marker, classify elements, promote, move constant
     * columns, then recompute rank, which must come last to see every entry.
     */
    void analyze(IQueryEvaluationResult eval, boolean needWhere) throws Exception {
        unsupported = eval.getUnsupportedOperations();
        List<Object> elements = eval.getUnsupportedElements();
        resultInfo = eval.getResultInfo();
        executionTips = eval.getExecutionTips();
        unsupportedKnown = (unsupported != null);
        // Without a reported map, a result info of None, or Partial with no element list, forces a
        // WHERE marker so the rank falls to at most Where; otherwise an empty Offset entry caps
        // the rank at Offset.
        if (!unsupportedKnown) {
            unsupported = new Hashtable<OperationRank, List<Object>>();
            if (resultInfo == ResultInfo.None || (resultInfo == ResultInfo.Partial && elements == null))
                needWhere = true;
            else
                unsupported.put(OperationRank.Offset, new ArrayList<Object>());
        }
        // The marker is added only when no Where entry exists yet, so a Where list supplied by the
        // evaluator is left as it is.
        if (needWhere && !unsupported.containsKey(OperationRank.Where)) {
            List<Object> list = new ArrayList();
            list.add(OperationMarkers.WHERE);
            unsupported.put(OperationRank.Where, list);
        }
        classifyAll(elements);
        // For reported maps, select-list and HAVING items are also filed under any lower rank
        // rankOf gives them; they stay in their original lists too.
        if (unsupportedKnown) {
            promoteRank(OperationRank.SelectListItem);
            promoteRank(OperationRank.Having);
        }
        // Constant select-list columns move to NoTableSelectListItem before updateRank, so they
        // count toward that rank instead.
        moveConstantColumns(statement.getColumns());
        updateRank();
    }

    /**
     * A null element list adds nothing.
     */
    private void classifyAll(List<Object> elements) {
        if (elements == null)
            return;
        for (Object el : elements) {
            OperationRank rank = rankOf(el);
            addOperation(el, rank);
        }
    }

    /**
     * Rewrites the SelectListItem entry as a new list without SqlConstantColumn items, which are
     * appended to NoTableSelectListItem; nothing happens when there is no SelectListItem entry.
     */
    private void moveConstantColumns(SqlCollection<SqlColumn> columns) {
        List<Object> list = unsupported.get(OperationRank.SelectListItem);
        if (list == null)
            return;
        List<Object> filtered = new ArrayList();
        for (Object el : list) {
            if (el instanceof SqlConstantColumn) {
                addOperation(el, OperationRank.NoTableSelectListItem);
            } else
                filtered.add(el);
        }
        unsupported.put(OperationRank.SelectListItem, filtered);
    }

    /**
     * Creates the rank's list on first use; duplicates are not filtered.
     */
    protected void addOperation(Object el, OperationRank rank) {
        List<Object> list = getOperations(rank);
        if (list == null) {
            list = new ArrayList();
            unsupported.put(rank, list);
        }
        list.add(el);
    }

    /**
     * Finds the key with the smallest position in OperationRank's declared order, empty lists
     * included, and lowers rank to it when it sorts below the current one; rank never rises here.
     */
    private void updateRank() {
        OperationRank lowestRank = OperationRank.Full;
        for (OperationRank rank : unsupported.keySet())
            if (lowestRank.compareTo(rank) > 0)
                lowestRank = rank;
        if (rank.compareTo(lowestRank) > 0)
            rank = lowestRank;

    }

    /**
     * Checks run in a fixed order and the first hit wins, so an element inside the WHERE criteria
     * ranks Where even if it also appears elsewhere. Inside HAVING, the select list or ORDER BY, a
     * plain hit gives that clause's rank while a hit under an aggregate gives Grouping: el = x
     * inside an aggregate formula f(x) in the select list is Aggregated, so it ranks Grouping.
     */
    OperationRank rankOf(Object el) {
        if (el == OperationMarkers.WHERE)
            return OperationRank.Where;
        if (el == OperationMarkers.GROUP_BY)
            return OperationRank.Grouping;
        if (nestingOf(statement.getCriteria(), el) != NestingLevel.NotNested)
            return OperationRank.Where;
        if (statement instanceof SqlSelectStatement) {
            NestingLevel level = nestingOf(((SqlSelectStatement) statement).getHavingClause(), el);
            if (level != NestingLevel.NotNested)
                return level == NestingLevel.Nested ? OperationRank.Having : OperationRank.Grouping;
        }
        if (el instanceof SqlSubQueryExpression || el instanceof SqlConditionExists || el instanceof SqlConditionInSelect)
            return OperationRank.SubSelect;
        if (el instanceof SqlJoin)
            return OperationRank.Join;
        // Walks the join chain from the main table; an element found in any join condition ranks
        // Join.
        SqlJoin join = statement.getTable().getJoin();
        while (join != null) {
            SqlTable table = join.getTable();
            NestingLevel level = nestingOf(join.getCondition(), el);
            if (level != NestingLevel.NotNested)
                return OperationRank.Join;
            join = table.getJoin();
        }
        // Operation expressions not found in WHERE, HAVING or a join condition get None before the
        // select list is searched.
        if (el instanceof SqlOperationExpression)
            return OperationRank.None;
        if (el instanceof SqlExpression) {
            SqlCollection<SqlColumn> columns = statement.getColumns();
            for (SqlExpression col : columns) {
                NestingLevel level = nestingOf(col, el);
                if (level != NestingLevel.NotNested)
                    return level == NestingLevel.Nested ? OperationRank.SelectListItem : OperationRank.Grouping;
            }
        }
        if (el instanceof SqlOrderSpec)
            return OperationRank.OrderBy;
        // LIMIT and OFFSET expressions are matched by identity, not by value.
        if (statement instanceof SqlSelectStatement) {
            if (((SqlSelectStatement) statement).getLimitExpr() == el)
                return OperationRank.Limit;
            if (((SqlSelectStatement) statement).getOffsetExpr() == el)
                return OperationRank.Offset;
            NestingLevel level = findNestingInOrder(((SqlSelectStatement) statement).getOrderBy(), el);
            if (level != NestingLevel.NotNested)
                return level == NestingLevel.Nested ? OperationRank.OrderBy : OperationRank.Grouping;
            SqlCollection<SqlExpression> groupBy = ((SqlSelectStatement) statement).getGroupBy();
            if (groupBy != null) {
                for (SqlExpression col : groupBy)
                    if (nestingOf(col, el) != NestingLevel.NotNested)
                        return OperationRank.Grouping;
            }
        }
        if (statement instanceof SqlSelectUnionStatement) {
            if (((SqlSelectUnionStatement) statement).getLimitExpr() == el)
                return OperationRank.Limit;
            if (((SqlSelectUnionStatement) statement).getOffsetExpr() == el)
                return OperationRank.Offset;
            NestingLevel level = findNestingInOrder(((SqlSelectUnionStatement) statement).getOrderBy(), el);
            if (level != NestingLevel.NotNested)
                return level == NestingLevel.Nested ? OperationRank.OrderBy : OperationRank.Grouping;
        }
        // Anything not located in the statement falls back to None.
        return OperationRank.None;
    }

    /**
     * Re-ranks each element of the given list and adds it to the rank rankOf returns when that
     * rank sorts below fromRank; elements at the same or a higher rank are not added again.
     */
    private void promoteRank(OperationRank fromRank) {
        List<Object> el = unsupported.get(fromRank);
        if (el == null)
            return;
        for (Object o : el) {
            OperationRank rank2 = rankOf(o);
            if (fromRank.compareTo(rank2) > 0)
                addOperation(o, rank2);
        }
    }

    /**
     * Returns the nesting level of the first ORDER BY expression that holds the element, or
     * NotNested for a null or empty list.
     */
    private NestingLevel findNestingInOrder(SqlCollection<SqlOrderSpec> orderBy, Object el) {
        if (orderBy != null)
            for (SqlOrderSpec spec : orderBy) {
                NestingLevel level = nestingOf(spec.getExpr(), el);
                if (level != NestingLevel.NotNested)
                    return level;
            }
        return NestingLevel.NotNested;
    }

    /**
     * createResultSet treats a null result as a cue to try the next runner.
     */
    private MockQueryExecutor resolveWith(FunctionQueryRunner resolver, QueryContext context) throws Exception {
        return resolver.execute(context);
    }

    private void closeResult(MockQueryExecutor result) {

    }

    /**
     * Rank above fromRank gives Allowed and below gives Forbidden. At equal rank a non-empty list
     * gives AllowedPartially except for Limit and Offset, which stay Forbidden, as does a missing
     * or empty list.
     */
    private Permission permissionOf(OperationRank fromRank) {
        if (rank.compareTo(fromRank) == 0) {
            List<Object> list = getOperations(fromRank);
            if (list == null)
                return Permission.Forbidden;
            if (list.size() > 0 && fromRank != OperationRank.Limit && fromRank != OperationRank.Offset)
                return Permission.AllowedPartially;
            return Permission.Forbidden;
        }
        return rank.compareTo(fromRank) > 0 ? Permission.Allowed : Permission.Forbidden;
    }

    private boolean canPushDown(OperationRank rank) {
        if (rank != OperationRank.Offset && rank != OperationRank.Limit)
            return false;
        // Only LIMIT and OFFSET are checked here; they can be pushed when the rank is above them,
        // or when every leftover WHERE item is a subquery or a value list with an
        // InClauseTip.
        if (this.rank.compareTo(rank) > 0)
            return true;
        // Any leftover item under the rank being asked about blocks the pushdown.
        List<Object> list = getOperations(rank);
        if (list != null && list.size() > 0)
            return false;
        // Past this point the rank must be exactly Where with at least one leftover WHERE item.
        if (this.rank.compareTo(OperationRank.Where) != 0)
            return false;
        list = getOperations(OperationRank.Where);
        if (list == null || list.size() == 0)
            return false;
        for (Object el : list) {
            if (el instanceof SqlSubQueryExpression)
                continue;
            // The match is by identity of a criteria's right side against this list; any element
            // that is neither a subquery nor such a list rejects the pushdown.
            if (el instanceof SqlExpressionList) {
                if (executionTips == null)
                    return false;
                Iterator<Object> it = executionTips.keySet().iterator();
                boolean found = false;
                while (it.hasNext()) {
                    Object o = it.next();
                    if (!(o instanceof SqlCriteria))
                        continue;
                    Object tip = executionTips.get(o);
                    if (!(tip instanceof InClauseTip))
                        continue;
                    if (((SqlCriteria) o).getRight() == el) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    return false;
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Reports whether el is expr itself or is reachable through conditions, criteria, NOT, formula
     * parameters or operation operands, comparing by identity; a subquery only matches its own
     * query object, whose parts are not searched. A match under an aggregate formula is
     * Aggregated, any other match Nested, and a null expr gives NotNested.
     */
    public static NestingLevel nestingOf(SqlExpression expr, Object el) {
        if (expr == null)
            return NestingLevel.NotNested;
        if (el == expr) {
            boolean isAggregate = expr instanceof SqlFormulaColumn && QueryResolver.isAggregateName(((SqlFormulaColumn) expr).getColumnName());
            return isAggregate ? NestingLevel.Aggregated : NestingLevel.Nested;
        }
        if (expr instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) expr;
            NestingLevel level = nestingOf(cond.getLeft(), el);
            if (level != NestingLevel.NotNested)
                return level;
            return nestingOf(cond.getRight(), el);
        } else if (expr instanceof SqlCriteria) {
            SqlCriteria criteria = (SqlCriteria) expr;
            NestingLevel level = nestingOf(criteria.getLeft(), el);
            if (level != NestingLevel.NotNested)
                return level;
            return nestingOf(criteria.getRight(), el);
        } else if (expr instanceof SqlConditionNot)
            return nestingOf(((SqlConditionNot) expr).getCondition(), el);
        else if (expr instanceof SqlSubQueryExpression)
            return ((SqlSubQueryExpression) expr).getQuery() == el ? NestingLevel.Nested : NestingLevel.NotNested;
        else if (expr instanceof SqlFormulaColumn) {
            SqlFormulaColumn formula = (SqlFormulaColumn) expr;
            boolean isAggregate = QueryResolver.isAggregateName(formula.getColumnName());
            // Any hit among the parameters of an aggregate formula becomes Aggregated regardless
            // of the deeper level found.
            for (SqlExpression param : formula.getParameters()) {
                NestingLevel level = nestingOf(param, el);
                if (level != NestingLevel.NotNested)
                    return isAggregate ? NestingLevel.Aggregated : level;
            }
        } else if (expr instanceof SqlOperationExpression) {
            SqlOperationExpression op = (SqlOperationExpression) expr;
            NestingLevel level = nestingOf(op.getLeft(), el);
            if (level != NestingLevel.NotNested)
                return level;
            level = nestingOf(op.getRight(), el);
            if (level != NestingLevel.NotNested)
                return level;
        }
        return NestingLevel.NotNested;
    }

    /**
     * Three-valued answer from permissionOf for a single rank.
     */
    public static enum Permission {
        Forbidden, AllowedPartially, Allowed
    }

    /**
     * How an element sits in an expression: absent, present, or present under an aggregate
     * formula.
     */
    public static enum NestingLevel {
        NotNested, Nested, Aggregated
    }

    public boolean isUnsupportedKnown() {
        return unsupportedKnown;
    }

    /**
     * With a reported map this defers to canPushDown. Otherwise LIMIT is pushed only when nothing
     * is listed under Limit, the result info is Partial and the offset is zero or negative.
     */
    public boolean canPushLimit(int offset) {
        if (!unsupportedKnown) {
            List<Object> list = getOperations(OperationRank.Limit);
            boolean b = list == null || list.size() == 0;
            return b && resultInfo == ResultInfo.Partial && offset <= 0;
        }
        return canPushDown(OperationRank.Limit);
    }

    /**
     * OFFSET is never pushed when the evaluator gave no unsupported-operations map.
     */
    public boolean canPushOffset() {
        if (!unsupportedKnown)
            return false;
        return canPushDown(OperationRank.Offset);
    }

    /**
     * Allowed ORDER BY always pushes. Otherwise it needs some result info, WHERE not Forbidden,
     * and no leftover ORDER BY, grouping, HAVING or join items; with a reported map that is
     * enough.
     */
    public boolean canPushOrderBy() {
        if (permissionOf(OperationRank.OrderBy) == Permission.Allowed)
            return true;
        if (resultInfo == ResultInfo.None)
            return false;
        if (permissionOf(OperationRank.Where) == Permission.Forbidden)
            return false;
        List<Object> list = getOperations(OperationRank.OrderBy);
        if (list != null && list.size() > 0)
            return false;
        list = getOperations(OperationRank.Grouping);
        if (list != null && list.size() > 0)
            return false;
        list = getOperations(OperationRank.Having);
        if (list != null && list.size() > 0)
            return false;
        list = getOperations(OperationRank.Join);
        if (list != null && list.size() > 0)
            return false;
        if (unsupportedKnown)
            return true;
        // Without a reported map the statement must be a plain SELECT with no join, HAVING or
        // GROUP BY and a non-empty ORDER BY, and it pushes only when a LIMIT or OFFSET clause is
        // present and listed as unsupported.
        if (!(statement instanceof SqlSelectStatement))
            return false;
        SqlSelectStatement select = (SqlSelectStatement) statement;
        if (select.isJoinQuery())
            return false;
        if (select.getHavingClause() != null)
            return false;
        SqlCollection<SqlExpression> groupBy = select.getGroupBy();
        if (groupBy != null && groupBy.size() > 0)
            return false;
        SqlCollection<SqlOrderSpec> order = select.getOrderBy();
        if (order == null || order.size() == 0)
            return false;
        if (select.getLimitExpr() != null) {
            list = getOperations(OperationRank.Limit);
            if (list != null && list.size() > 0)
                return true;
        }
        if (select.getOffsetExpr() != null) {
            list = getOperations(OperationRank.Offset);
            if (list != null && list.size() > 0)
                return true;
        }
        return false;
    }

    public boolean canPushWhere() {
        return permissionOf(OperationRank.Where) != Permission.Forbidden;
    }

    /**
     * Returns the list held for the rank, or null when the rank has no entry.
     */
    public List<Object> getOperations(OperationRank rank) {
        return unsupported.containsKey(rank) ? unsupported.get(rank) : null;
    }

    public ResultInfo getResultInfo() {
        return resultInfo;
    }

    public SqlStatement getStatement4() {
        return statement;
    }

    public OperationRank getRank() {
        return rank;
    }

    /**
     * Tries the rewriters in a fixed order and executes the first non-null result with maxRows.
     * The slice rewriter is tried only for a compound statement with a reported map. Without a
     * reported map, the final rewriter runs only when rank is NoTableSelectListItem, otherwise
     * null is returned. closeResult runs on every exit, exceptions included.
     */
    public IResultSet createResultSet(QueryRequest stmt, int maxRows, QueryContext dataAccessExtension, ExtendedDataConnection connection) throws Exception {
        MockQueryExecutor result = null;
        try {
            // The function resolver is fetched once for the statement's SELECT and shared by all
            // rewriters.
            IFunctionResolver resolver = connection.getFunctionResolver(stmt.getQuery().getQuery().getSelect());
            result = resolveWith(new AggregateHavingRewriter(stmt, resolver), dataAccessExtension);
            if (result != null)
                return result.execute(maxRows);
            result = resolveWith(new MinMaxQueryRewriter(stmt, resolver), dataAccessExtension);
            if (result != null)
                return result.execute(maxRows);
            result = resolveWith(new CrossApplyRewriter(stmt, resolver), dataAccessExtension);
            if (result != null)
                return result.execute(maxRows);
            result = resolveWith(new WithClauseRewriter(stmt, resolver), dataAccessExtension);
            if (result != null)
                return result.execute(maxRows);
            if (unsupportedKnown && stmt.getQuery().getQuery().getStatement() instanceof CompoundStatement) {
                result = resolveWith(new SliceQueryRewriter(stmt, resolver, this), dataAccessExtension);
                if (result != null)
                    return result.execute(maxRows);
            }
            if (!unsupportedKnown && rank != OperationRank.NoTableSelectListItem)
                return null;
            QueryRewriter rewriter = QueryRewriter.create(this);
            result = resolveWith(new DelegatingQueryBuilder(rewriter, stmt, resolver), dataAccessExtension);
            if (result == null)
                return null;
            return result.execute(maxRows);
        } finally {
            closeResult(result);
        }
    }

    /**
     * Returns null when there are no tips or none for this exact key.
     */
    public Object getExecutionTip(ISqlCloneable expr) {
        if (executionTips != null && executionTips.containsKey(expr))
            return executionTips.get(expr);
        return null;
    }

    /**
     * A column that the statement marks as a pseudo-column (IsPseudoColumn in its metadata, as
     * the connection's PseudoColumns option sets it on the columns of the conditions) is FLAGGED.
     */
    public ExpressionKind classify(SqlExpression expr) {
        if (expr instanceof SqlColumn) {
            SqlColumnMeta meta = ((SqlColumn) expr).getMetadata();
            // Missing metadata or missing column info leaves the column PLAIN.
            if (meta != null && meta.getInfo() != null
                    && StringUtils3.equalsIgnoreCase(meta.getInfo().getExtraInfo("IsPseudoColumn"), "true"))
                return ExpressionKind.FLAGGED;
        }
        return ExpressionKind.PLAIN;
    }

    public ColumnInfoResolver2 getResolver() {
        return resolver;
    }

    public LimitSettings getContext() {
        return context;
    }

    public ExtendedDataConnection getConnection() {
        return connection;
    }
}
