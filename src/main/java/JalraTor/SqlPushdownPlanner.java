/*
 * Decides which parts of a query's conditions the server can evaluate for each table, and turns
 * them into per-table WHERE, ORDER BY, LIMIT and OFFSET clause strings. planJoins runs once: it
 * records join predicates table by table in the tracker and builds the join graph, whose resolver
 * later maps columns across inner-joined tables. getTableClauses and buildQuery then rebuild
 * tableFilters from the WHERE conditions, add IS NOT NULL checks for join columns, and reset limit
 * and offset according to whether the pushed filter is complete. planLimitTable and
 * validateJoinSubquery read the join graph, so they expect planJoins to have run first.
 * planLimitTable and setTableClause fill limitTable and tableClauses, which isLimitTable reads
 * back.
 */
package JalraTor;

import JalraTor.JoinGraph.ColumnResolver;
import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.JoinType;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Plans join predicates and can generate an SQL statement representing a subset of the full statement
 * that which can be completely evaluated by the server.
 * 
 */
public class SqlPushdownPlanner {
	/**
	 * Filled by addJoinTable during planJoins, read back through getPredicate, and passed to the
	 * JoinGraph so the graph can work from the same predicates.
	 */
	private PredicateTracker tracker = new PredicateTracker();
	/**
	 * Set at the end of planJoins, so later calls return at once and neither the tracker nor the
	 * graph is filled twice.
	 */
	private boolean joinsPlanned = false;
	/**
	 * Cleared and refilled by every getTableClauses call; buildQuery, hasEmptyFilter and
	 * hasFullFilter read whatever the last call left here.
	 */
	private HashMap<SqlTable,TableFilter> tableFilters = new HashMap<SqlTable,TableFilter>();
	/**
	 * Working limit and offset; collectFilters sets them back to the initial values when the
	 * pushed filter is complete, and to -1 otherwise.
	 */
	private int limit;
	private int initialLimit;
	private int offset;
	private int initialOffset;
	/**
	 * Expression context taken from the session; it decides what may be pushed (WHERE, ORDER BY,
	 * limit, offset) and supplies the operation lists used by isPushable.
	 */
	private ExpressionContext conditions;
	private ExecutionContext session;
	private JoinGraph joinGraph;
	/**
	 * Built on the first collectJoinConditions call that finds join conditions, then reused by
	 * every later call and by addNullCheckFilters.
	 */
	private JoinConditionMap joinConditions;
	/**
	 * Tables reached along the join chain from the statement's first table before any LEFT or FULL
	 * join; a RIGHT or FULL join clears the set. For A INNER B LEFT C it holds A and B.
	 */
	private HashSet<SqlTable> joinedTables;
	/**
	 * Set by setLimitTable to the second table of the chosen pair, or null; limitRows holds the
	 * row count that goes with it, 0 when there is none.
	 */
	private SqlTable limitTable;
	private int limitRows;
	/**
	 * Clauses set from outside through setTableClause; isLimitTable needs an entry here, while the
	 * ORDER BY clauses built by collectFilters go into the caller's map instead.
	 */
	private Hashtable<SqlTable,String> tableClauses = new Hashtable<SqlTable,String>();
	  
	/**
	 * Result of buildQuery: one clause string per statement to run, whether any table filter
	 * actually filters, and the offset pushed into the clauses (-1 when the offset is not pushed).
	 */
	public class FilterResult {
		private String[] sqlClauses;
		private boolean hasMatchingFilter;
		private int limitOffset;
		
		public FilterResult(String[] sqlClauses, boolean hasMatchingFilter, int limitOffset) {
			 this.sqlClauses = sqlClauses;
			 this.hasMatchingFilter = hasMatchingFilter;
			 this.limitOffset = limitOffset;
		}

		public String[] getSqlClauses() {
			return sqlClauses;
		}

		public boolean getHasMatchingFilter() {
			return hasMatchingFilter;
		}

		public int getLimitOffset() {
			return limitOffset;
		}
		
		
		
	}
	
	// join state per column, keyed by qualifier and column name
	class JoinConditionMap extends Hashtable<String, JoinConditionMap.JoinColumnState> {
		/**
		 * Per-column state: preserved is ANDed over every join that touches the column, so one
		 * false keeps it false; join is the latest join recorded without skipJoin.
		 */
		class JoinColumnState {
			private boolean preserved;
			private JoinCondition join;

			public JoinColumnState(boolean preserved, boolean skipJoin, JoinCondition join) {
				this.preserved = preserved;
				assignJoin(skipJoin, join);
			}

			private void assignJoin(boolean skipJoin, JoinCondition join) {
				if (!skipJoin) {
					this.join = join;
				}
			}

			public void update(boolean preserved, boolean skipJoin, JoinCondition join) {
				// Example: a column first added as preserved (true) and then by a second join as
				// not preserved (false) stays false from then on.
				this.preserved = this.preserved && preserved;
				assignJoin(skipJoin, join);
			}

			public boolean isPreserved() {
				return preserved;
			}

			/**
			 * Compares by identity, so only the same JoinCondition object counts as a match.
			 */
			public boolean isJoin(JoinCondition join) {
				return this.join == join;
			}
		}

		/**
		 * Lowercased so that "T1:Id" and "t1:id" share one entry.
		 */
		private String keyOf(ColumnRef col) {
			return (col.getAlias4() + ":" + col.getName()).toLowerCase();
		}

		public void addCondition(ColumnRef col, boolean preserved, boolean skipJoin, JoinCondition join) {
			String key = keyOf(col);
			if (containsKey(key)) {
				get(key).update(preserved, skipJoin, join);
			} else {
				put(key, new JoinColumnState(preserved, skipJoin, join));
			}
		}

		/**
		 * True only for a column that has an entry whose preserved flag was false at least once;
		 * columns never added give false.
		 */
		public boolean isOptionalColumn(ColumnRef col) {
			String key = keyOf(col);
			return containsKey(key) && !get(key).isPreserved();
		}

		public boolean matchesJoin(ColumnRef col, JoinCondition join) {
			String key = keyOf(col);
			return containsKey(key) && get(key).isJoin(join);
		}
	}
	
	/**
	 * Limit and offset are stored twice so collectFilters can restore the initial values after
	 * another call set them to -1; session must not be null.
	 */
	public SqlPushdownPlanner(int limit, int offset, ExecutionContext session) throws Exception { 
		this.initialLimit = limit;
	    this.limit = limit;
	    this.initialOffset = offset;
	    this.offset = offset;
	    this.session = session;
	    this.conditions = session.getExpressionContext(); 
	}

	private boolean isEqual(ComparisonType type) {
		return type.equals(ComparisonType.EQUAL);
	}

	private boolean isAndOperator(SqlLogicalOperator operator) {
		return operator.equals(SqlLogicalOperator.And);
	}

	/**
	 * Tables without a join are not checked; any table whose join is not INNER gives false, and
	 * zero or one table gives true.
	 */
	private boolean allInnerJoins(List<SqlTable> tables) {
		if (tables.size() <= 1)
			return true;
		for (SqlTable t : tables) {
			if (t.hasJoin() && t.getJoin().getJoinType() != JoinType.INNER)
				return false;
		}
		return true;
	}
	
	/**
	 * Walks the conditions once, storing each table's pushable WHERE filter in tableFilters and a
	 * pushed ORDER BY clause in tableClauses, while tracking whether everything pushed covers the
	 * whole query. That decides whether limit and offset stay pushable; null checks for join
	 * columns are added last.
	 */
	private void collectFilters(List<ExprNode> conditions, List<SqlTable> tables, HashMap<SqlTable,TableFilter> tableFilters, HashMap<SqlTable,String> tableClauses, boolean forCount) throws Exception {
		SqlBuilder builder = SqlBuilder.createBuilder();
		// True only when the context's result info is Partial; it gates ORDER BY pushdown and, for
		// a single table, keeps limit and offset.
		boolean isCompleteFilter = this.conditions != null && this.conditions.getResultInfo() == ResultInfo.Partial;
		// ORDER BY is only pushed for a single table
		boolean canApplyOrderBy = tables.size() == 1;
		// limit and offset are kept only for a single table with a partial result or a limit table
		boolean complete = canApplyOrderBy && (isCompleteFilter || isLimitTable(tables.get(0)));
		// Once any table's filter normalizes to always true, later ORDER BY conditions are no
		// longer pushed.
		boolean hasTrueFilter = false;
		//extract JoinConditions and add filter to avoid falsely matching nulls for a column
		List<JoinCondition> joins = collectJoinConditions(conditions);
		// An index loop is used because pushed ORDER BY conditions are removed from the caller's
		// list; the i-- keeps the next element from being skipped.
		for (int i = 0; i < conditions.size(); i++) {
			ExprNode cond = conditions.get(i);
			if (cond.isJoinCondition()) {
				// A join condition keeps completeness only when the single table is the limit
				// table; in every other case it turns completeness off.
				if (complete && isLimitTable(tables.get(0)))
					complete = true;
				else
					complete = false;
			} else if (cond.isGroupBy() || cond.isHaving() || cond.isSelectList()) {
				// GROUP BY, HAVING and select-list conditions are never pushed here, so the result
				// cannot be complete.
				complete = false;
				continue;
			} else if (cond.isOrderBy()) {
				String orderBy = null;
				if(canApplyOrderBy && isCompleteFilter && !hasTrueFilter){
					for (SqlTable t : tables) {
						orderBy = buildOrderByClause(cond, t, builder);
						if (orderBy != null) {
							tableClauses.put(t,orderBy);
							// The pushed ORDER BY is taken out of the caller's list; since
							// canApplyOrderBy needs exactly one table, this runs at most once per
							// condition.
							conditions.remove(i--);
						}
					}
				}
				// An ORDER BY that could not be pushed makes the result incomplete.
				complete = complete && orderBy != null;
			}
			else if (cond.isWhere()) {
				// collect TableFilter for queries to database
				boolean canApplyFilter = this.conditions.canPushWhere(); 
				if (!canApplyFilter)
					complete = false;
				// column mapping is only used when all joins are inner joins
				boolean multiTable = allInnerJoins(tables);
				// Cross-table column mapping is offered only when every join is inner and the join
				// graph has been built by planJoins.
				ColumnResolver resolver =  joinGraph == null || !multiTable ? null : joinGraph.getResolver();

				for (SqlTable table : tables) {
					TableFilter filter = buildTableFilter(cond, table, resolver,
							new FilterCollector(), forCount, false);
					if (filter != null) {
						filter.normalize();
						if (filter.isAlwaysTrue()) {
							hasTrueFilter = true;
						}
						// Pure literal filters are stored only if WHERE may be pushed; complete
						// filters are stored in any case; any other filter is dropped and clears
						// completeness.
						if (filter.isLiteral()) {
							//pure literal filter, skip if not evaluated
							if (canApplyFilter)
								tableFilters.put(table, filter);
						} else if (filter.isComplete()) {
							tableFilters.put(table, filter);
						} else {
							complete = false;
						}
					}
				}
			}
		}
		
		// Example: initial limit 10 and offset 5 stay 10 and 5 when complete; otherwise both
		// become -1 and buildQuery emits no LIMIT.
		if (complete) {
	        this.limit = initialLimit;
	        this.offset = initialOffset;
	    } else {
	    	this.limit = -1;
	        this.offset = -1; 
	    }
		
		//add null checks
		addNullCheckFilters(joins, tables, tableFilters, builder);
	}
	
	/**
	 * Returns the join conditions in list order, or null when there are none. The first call that
	 * finds any also walks the statement's join chain from its first table, filling joinedTables
	 * and recording each join column's state in joinConditions; later calls only return the list.
	 */
	private List<JoinCondition> collectJoinConditions(List<ExprNode> conditions){
		List<JoinCondition> joins = null;
		for (int i = 0; i < conditions.size(); i++) {
			ExprNode cond = conditions.get(i);
			if (cond.isJoinCondition()) {
				if(joins == null)
					joins = new ArrayList<JoinCondition>();
				joins.add((JoinCondition)cond);
			}		
		}
		
		if(joins == null)
			return null;
		
		if(joinConditions != null)
			return joins;
		
		joinConditions = new JoinConditionMap();
		joinedTables = new HashSet<SqlTable>();
		SqlTable t = session.getExpressionContext().getStatement4().getTable();
		List<SqlTable> others = new ArrayList<SqlTable>();
		boolean leftSeen = false;
		boolean rightSeen = false;
		joinedTables.add(t);
		while(t.hasJoin()) {
			others.add(t);
			SqlJoin join = t.getJoin();
			JoinType jt = join.getJoinType();
			// A RIGHT join drops the tables seen so far but still adds the joined table; FULL
			// drops them and stops all further additions.
			if(jt == JoinType.RIGHT) {
				joinedTables.clear();
			}
			else if(jt == JoinType.FULL) {
				joinedTables.clear();
				rightSeen = true;
			}
			else if(jt == JoinType.LEFT) {
				leftSeen = true;
			}

			t = join.getTable();
			if(!leftSeen && !rightSeen) {
				joinedTables.add(t);
			}
			JoinCondition jcond = null;
			
			// Matches the condition to the chain's join by identity; a join without a matching
			// condition records no columns.
			for (JoinCondition jc :joins) {
				if(join == jc.getJoin()) {
					jcond = jc;
					break;
				}
			}

			if(jcond != null) {
				//split into left and right
				List<ColumnRef> colsLeft = new ArrayList<ColumnRef>();//earlier tables
				List<ColumnRef>  colsRight = new ArrayList<ColumnRef>(); //joined table
				splitJoinColumns(jcond, colsLeft, others, colsRight, t);
				for (ColumnRef col : colsLeft) {//left columns
					// Left columns count as preserved only for a LEFT join, and the join is
					// recorded on them only for INNER or RIGHT joins; right columns mirror this,
					// preserved only for RIGHT and recorded for INNER or LEFT.
					joinConditions.addCondition(col, !jt.equals(JoinType.INNER) && !jt.equals(JoinType.FULL) && !jt.equals(JoinType.RIGHT),
							!jt.equals(JoinType.INNER) && !jt.equals(JoinType.RIGHT), jcond);
				}
				for (ColumnRef col : colsRight) {//right columns
					joinConditions.addCondition(col, !jt.equals(JoinType.INNER) && !jt.equals(JoinType.FULL) && !jt.equals(JoinType.LEFT),
							!jt.equals(JoinType.INNER) && !jt.equals(JoinType.LEFT), jcond);
				}	
			}
		}
		
		return joins;
	}
	
	/**
	 * For each table, finds columns of AND-only join conditions that joinConditions marks as
	 * optional and that belong to this table. With a single table, the join condition itself may
	 * be pushed as a filter instead; otherwise an IS NOT NULL check is merged into the table's
	 * filter when the options allow null checks.
	 */
	private void addNullCheckFilters(List<JoinCondition> joins, List<SqlTable> tables, HashMap<SqlTable, TableFilter> tableFilters, SqlBuilder builder) throws Exception {
		if(joins == null || joins.size() == 0)
			return;
		// joinConditions is already built here, since non-null joins come from
		// collectJoinConditions.
		if(joinConditions.size() == 0)
			return;
		StringBuilder str = new StringBuilder();	
		
		for(SqlTable table : tables) {
			TableFilter filter = null;
			for (JoinCondition join : joins) {
				//find columns to check
				List<ColumnRef> cols = new ArrayList<ColumnRef>();
				// Joins containing OR, an unlisted comparison or an unwalkable child are skipped.
				if(!collectColumnRefs(join, cols))
					continue;
				for (ColumnRef col : cols) {
					if(!joinConditions.isOptionalColumn(col))
						continue;
					SqlTable t = col.getTable();
					if(!StringUtils3.namesEqual(table.getAlias(), t.getAlias()))
						continue;
					// With one table, the first join recorded for one of its columns is built as a
					// filter using the Join operation list; if it is literal or complete, that
					// column gets no null check.
					if(tables.size() == 1 && joinConditions.matchesJoin(col, join)) {
						if(filter != null)
							continue;
						TableFilter current = buildTableFilter(join, table, null, new FilterCollector(), false, true);
						if(current != null) {
							current.normalize();
							if(current.isLiteral() || current.isComplete()) {
								filter = filter == null ? current : filter.and(current, session);
								continue;
							}
						}
					}
					if(!session.getOptions().supportsNullChecks())
						continue;
					//build IS NOT NULL check
					ColumnRef nullRef = new AliasedSqlExpression(new SqlValueExpression(SqlValue.getNullValueInstance()), null, null);
					nullRef.resolveParameter(session);
					str.setLength(0);
					// The clause text is the column's order-clause SQL followed by " IS NOT NULL".
					str.append(builder.buildExpr(col.getOrderClause()));
					str.append(" IS NOT NULL");
					ColumnConditions comp = CriteriaPredicate.buildPropagation(col.copy(), nullRef, null, session,  ComparisonType.IS_NOT);
					mergeTableFilter(table, new TableFilter(true, str.toString(), null, comp, true), tableFilters);
				}
			}
			// The pushed join filter is merged after all null checks for this table; a null filter
			// is ignored.
			mergeTableFilter(table, filter, tableFilters);
		}
	}
	
	/**
	 * ANDs the new filter into any filter already stored for the table. If the result is neither
	 * literal nor complete, the table's entry is removed entirely, including what was stored
	 * before.
	 */
	private void mergeTableFilter(SqlTable table, TableFilter filter, HashMap<SqlTable, TableFilter> tableFilters) throws Exception {
		if(filter == null)
			return;
		TableFilter prev;
		//merge with any filter entry for this table
		if(tableFilters.containsKey(table))
			prev = tableFilters.get(table).and(filter, session);
		else
			prev = filter;

		prev.normalize();
		//add or modify table filter
		if(prev.isLiteral() || prev.isComplete())
			tableFilters.put(table, prev);
		else //no functional filter
			tableFilters.remove(table);
	}
	/**
	 * Collects non-outer column references from a condition tree into cols, returning false (and
	 * leaving cols partly filled) when it meets a non-AND logical node, a comparison outside the
	 * listed types, or a node whose children list is null.
	 */
	private boolean collectColumnRefs(ExprNode cond, List<ColumnRef> cols) {
		if(cond instanceof LogicalCondition) {
			if(!((LogicalCondition) cond).getLogicOp().equals(SqlLogicalOperator.And))
				return false;
		}
		else if(cond instanceof CriteriaPredicate) {
			ComparisonType type = ((CriteriaPredicate) cond).getComparisonType();
			if(!type.equals(ComparisonType.EQUAL) && 
					!type.equals(ComparisonType.NOT_EQUAL) &&
					!type.equals(ComparisonType.BIGGER) &&
					!type.equals(ComparisonType.BIGGER_EQUAL) &&
					!type.equals(ComparisonType.SMALLER) &&
					!type.equals(ComparisonType.SMALLER_EQUAL) &&
					!type.equals(ComparisonType.LIKE))
				return false;
		}

		List<ChannelAccess> lst = cond.getChildren();
		if(lst == null)
			return false;
		
		for(ChannelAccess n : lst) {
			if(n instanceof ColumnRef) {
				if(!n.isOuterReference())
					 cols.add((ColumnRef)n);
			}
			else if(!collectColumnRefs(n, cols))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Sorts the condition's non-outer columns: those of table t go to colsRight, those of any
	 * table in others go to colsLeft, and columns of other tables are dropped. Non-column nodes
	 * are searched recursively.
	 */
	private void splitJoinColumns(ExprNode cond, List<ColumnRef> colsLeft, List<SqlTable> others, List<ColumnRef> colsRight, SqlTable t) {
		List<ChannelAccess> lst = cond.getChildren();
		if(lst == null)
			return;
				
		for(ChannelAccess n : lst) {
			if(n instanceof ColumnRef) {
				if(n.isOuterReference())
					continue;
				SqlTable tn = ((ColumnRef)n).getTable();
				if(StringUtils3.namesEqual(t.getAlias(), tn.getAlias())) //current table
					colsRight.add((ColumnRef)n);
				else {
					for(SqlTable o : others) {
						if(StringUtils3.namesEqual(o.getAlias(), tn.getAlias())) {
							colsLeft.add((ColumnRef)n);
							break;
						}
					}
				}
				
			}
			else
				splitJoinColumns(n, colsLeft, others, colsRight, t);
		}
	}
	
	/**
	 * Returns " ORDER BY ..." for an OrderingContext whose columns use none of the OrderBy-rank
	 * operations and belong to the table; returns null when ORDER BY cannot be pushed, the node is
	 * of another type, or there are no columns.
	 */
	private String buildOrderByClause(ExprNode cond, SqlTable table, SqlBuilder builder) throws Exception {
		if (!conditions.canPushOrderBy())
			return null;
		
		if (cond instanceof OrderingContext) { 
			// special optimization just for 1 table queries
			if (!isPushable(cond, table, getOperationList(OperationRank.OrderBy), null, null, null))
				return null;
			SqlCollection columns = ((OrderingContext)cond).getOrderByColumns();
			if (columns != null && columns.size() != 0) {
				StringBuilder order = new StringBuilder();
				order.append(" ORDER BY ").append(builder.buildOrderBy(columns));
				return order.toString();
			}
		}
		
		return null;
	}

	/**
	 * Builds the filter recursively: comparisons become filters through buildExpression, AND and
	 * OR combine both sides, NOT negates its only child. Any other node, or a null from any
	 * branch, makes the whole result null, e.g. a AND (unsupported node) gives null. forNull
	 * checks against the Join operation list instead of Where.
	 */
	private TableFilter buildTableFilter(ExprNode cond, SqlTable table, ColumnResolver resolver, FilterCollector filters, boolean forCount, boolean forNull) throws Exception {
		
		if (cond instanceof CriteriaPredicate) { 
			TableFilter filter;
			ColumnMapping mapping = resolver == null ? null : new ColumnMapping();
			boolean pushable = isPushable(cond, table, forNull ? getOperationList(OperationRank.Join) : getOperationList(OperationRank.Where), resolver, mapping, filters);
			filter = ((CriteriaPredicate)cond).buildExpression(conditions, pushable, table, mapping, filters, session, forCount, joinedTables);
			
			return filter;
		}
		else if (cond instanceof LogicalCondition) {
			LogicalCondition logicalCond = (LogicalCondition)cond;
			TableFilter left = buildTableFilter(logicalCond.getLeft(), table, resolver, filters, forCount, forNull);
			if (left == null)
				return null;
			TableFilter right = buildTableFilter(logicalCond.getRight(), table, resolver, filters, forCount, forNull);
			if (right == null)
				return null;
			return logicalCond.getLogicOp() == SqlLogicalOperator.And ? left.and(right, session) : left.or(right);
		}
		else if (cond instanceof NotNode) {
			TableFilter child = buildTableFilter((ExprNode)((NotNode)cond).getChildren().get(0), table, resolver, filters, forCount, forNull);
			if (child == null)
				return null;
			return child.negate(session);
		}
		return null;
	}
	
    private List<Object> getOperationList(OperationRank rank) {
    	return conditions.getOperations(rank);
    }
    
    /**
     * A node that uses one of the given operations is never pushable; a scalar subquery there is
     * recorded in filters. With a mapping or filters present, every child is still checked so all
     * mappings and subqueries get collected; without them, the first failing child ends the check.
     */
    private boolean isPushable(ExprNode cond, SqlTable table, List<Object> functions, ColumnResolver resolver, ColumnMapping mapping, FilterCollector filters) {
    	
    	if (cond.usesOperation(functions)) {
    		if (cond instanceof ScalarSubQuery2 && filters != null) {
    			filters.add(cond);
    		} else if (mapping != null) {
    			mapping.clear();
    		}
    		return false;
    	}
    	
    	List<ChannelAccess> children = cond.getChildren();
		if (children != null) {
			boolean pushable = true;
			for (ChannelAccess c : children) {
				if (!isPushable(c, table, functions, resolver, mapping, filters)) {
					if (mapping == null && filters == null) {
						return false;
					}
					else {
						pushable = false;
					}
				}
			}
			return pushable;
		}
		else if (cond.isOuterReference()) {
			return true;
		}
		else if (cond instanceof ColumnRef) {
			ColumnRef sqlExpr = (ColumnRef)cond;
			// Aliases are compared with StringUtils3.namesEqual.
			if (StringUtils3.namesEqual(sqlExpr.getTable().getAlias(), table.getAlias())) {
				return true; // belongs to this table
			}
			if (resolver == null) {
				return false; // can't push to server
			}
			// A column from another table is still reported as not pushable, but its resolved
			// equivalent in this table is stored in the mapping for buildExpression.
			ColumnRef mapped = resolver.resolve(sqlExpr, table);
			if (mapped != null) {
				mapping.put(sqlExpr, mapped);
			}
			return false;
		}
		
		// Any other leaf, such as a node that is neither a column nor an outer reference, is not
		// pushable and discards the mapping collected so far.
		if (mapping != null) {
			mapping.clear();
		}
		return false;
    }
	
	/**
	 * Builds a ColumnBinding for table from comparisons that link it to earlier tables. Under a
	 * non-AND operator the level becomes whichever of ValuePropagation and ptype comes first in
	 * PushdownLevel's order; both sides are then combined through PredicateTracker. Other node
	 * types give null.
	 */
	private ColumnBinding buildPredicate(ExprNode cond, SqlTable table, List<SqlTable> excluding, boolean rightTablesSeen, boolean innerJoin, PushdownLevel ptype, ColumnInfoResolver2 context) throws Exception {
    	
    	if (cond instanceof CriteriaPredicate) {
    		return buildComparisonPredicate((CriteriaPredicate)cond, table, excluding, rightTablesSeen, innerJoin, ptype);
    	}
    	else if (cond instanceof LogicalCondition) {
    		LogicalCondition condition = (LogicalCondition)cond;
    		PushdownLevel effectivePType = ptype;
    		if (!isAndOperator(((LogicalCondition)cond).getLogicOp())) {
    			effectivePType = PushdownLevel.ValuePropagation;
        		if (effectivePType.compareTo(ptype) > 0) {
        			effectivePType = ptype;
        		}
    		}
	        ColumnBinding left = buildPredicate(condition.getLeft(), table, excluding, rightTablesSeen, innerJoin, effectivePType, context);   
	        ColumnBinding right = buildPredicate(condition.getRight(), table, excluding, rightTablesSeen, innerJoin, effectivePType, context);
	        return condition.getLogicOp() == SqlLogicalOperator.And ? PredicateTracker.and(left, right, effectivePType, context) : PredicateTracker.or(left, right, effectivePType, context);
    	}
    	
    	return null;
    }

	/**
	 * Every child must be a non-parameter column; otherwise the result is null. The last column of
	 * this table becomes the key, and every other column must belong only to tables in excluding.
	 * Example: t2.a = t1.b for table t2 with excluding [t1] gives a binding on t2.a with an EQUAL
	 * condition on t1.b.
	 */
	private ColumnBinding buildComparisonPredicate(CriteriaPredicate cond, SqlTable table, List<SqlTable> excluding, boolean rightTablesSeen, boolean innerJoin, PushdownLevel ptype) {
    	
    	ColumnRef tableRef = null;
    	SortableResultList refs = null;
    	PushdownLevel effectiveType;
    	// Subquery comparisons are recorded as Inactive; EQUAL keeps the given level; other
    	// comparisons are capped as in buildPredicate.
    	if (cond.isSubQuery()) {
    		effectiveType = PushdownLevel.Inactive;
    	} 
    	else if (isEqual(cond.getComparisonType())) {
    		effectiveType = ptype;
    	}
    	else {
    		effectiveType = PushdownLevel.ValuePropagation;
    		if (effectiveType.compareTo(ptype) > 0) {
    			effectiveType = ptype;
    		}
    	}
		
    	for (ChannelAccess c : cond.getChildren()) {
    		if (!(c instanceof ColumnRef)) {
    			return null;
    		}
    		
    		// a parameter is not used as a column variable
    		if (c.isParameter())
    		{
    			return null;
    		}
    		
    		if (StringUtils3.namesEqual(((SqlColumnNode)c).getTable().getAlias(),table.getAlias())) {
    			tableRef = (ColumnRef)c;
    		} 
    		else {
    			
    			if (!referencesTables(c, excluding)) 
    			{
    				return null;
    			}
    			// For a non-inner join after right tables, a propagated value stays active only
    			// for an outer reference whose comparison needs propagation.
    			if (effectiveType == PushdownLevel.ValuePropagation && rightTablesSeen && !innerJoin) {
    				if (!c.isOuterReference() || !cond.getNeedsPropagation()) {
    					effectiveType = PushdownLevel.Inactive;
    				}
    			}
    			if (refs == null) {
    				refs = new SortableResultList();
    			}
    			refs.add(new ComparisonCondition(new VariableKey((ColumnRef)c, session.getBindingScope()), cond.getComparisonType(), effectiveType));
    		}
    	} 
    	
    	
    	// Both a column of this table and at least one column of another table are needed.
    	if (tableRef == null || refs == null) {
    		return null;
    	}
    	
    	VariableKey key = new VariableKey(tableRef, session.getBindingScope());
    	ColumnConditions condition = new ColumnConditions(key, refs);
		return new ColumnBinding(key, condition, session); 
    }

	/**
	 * A leaf (null or empty children) passes when it is an outer reference or a column node of a
	 * table in excluding; any other leaf fails, and an inner node passes only if all its children
	 * do.
	 */
	private boolean referencesTables(ChannelAccess c, List<SqlTable> excluding) {
		List<ChannelAccess> children = c.getChildren();
		if (children == null || children.size() == 0) {
			if (c.isOuterReference())
				return true;
			return (c instanceof SqlColumnNode) && referencesTables(((SqlColumnNode)c).getTable(), excluding);
		}
		for (ChannelAccess child : children) {
			if (!referencesTables(child, excluding)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean referencesTables(SqlTable tableToCheck, List<SqlTable> excluding) {
		for (SqlTable t : excluding) {
			if (StringUtils3.namesEqual(tableToCheck.getAlias(), t.getAlias()))
				return true;
		}
		return false;
	}
	
	/**
	 * Builds and records the predicate for t against the tables already in excluding, then appends
	 * t so later tables can refer to it; the order of tables therefore decides which side a column
	 * is on. A nested join table is handled first through its nested table, then the table joined
	 * to it is used.
	 */
	private void addJoinTable(JoinCondition cond, SqlTable t, List<SqlTable> excluding, boolean rightTablesSeen, boolean innerJoin, ColumnInfoResolver2 context) throws Exception {
		if (t.isNestedJoinTable()) {
			SqlTable nested = t.getNestedJoin();
			addJoinTable(cond, nested, excluding, rightTablesSeen, innerJoin, context);
			t = nested.getJoin().getTable();
		}
		ColumnBinding predicate = buildPredicate(cond, t, excluding, rightTablesSeen, innerJoin, PushdownLevel.Optimized, context);
		tracker.record(t, predicate, context);
		excluding.add(t);
	}
	
    /**
     * Each WHERE join condition (not HAVING, ORDER BY or select list) is replayed over all tables
     * in order, each time with a fresh list of seen tables. The join graph is built afterwards,
     * even when there were no join conditions.
     */
    public void planJoins(List<ExprNode> conditions, List<SqlTable> tables, ColumnInfoResolver2 context) throws Exception{
    	if (joinsPlanned) {
    		return;
    	}
    	
	    for (ExprNode cond : conditions) {
		    if (!(cond.isHaving() || cond.isOrderBy()) && cond.isWhere() && !cond.isSelectList() && cond instanceof JoinCondition) {
		    	JoinCondition join = (JoinCondition)cond;
		    	SqlJoin j = join.getJoin();
		    	boolean rightTablesSeen = j != null;
		    	// innerJoin is false whenever the condition has no SqlJoin.
		    	boolean innerJoin = rightTablesSeen && (j.getJoinType().equals(JoinType.INNER)); 
		    	List<SqlTable> seenTables = new ArrayList<SqlTable>();
		    	for (SqlTable t : tables) {
		    		addJoinTable(join, t, seenTables, rightTablesSeen, innerJoin, context);
		    	}
		    }
	    }
	    
	    initJoinGraph(tables, context);
	    
	    joinsPlanned = true;
    }
    
    /**
     * Built only once; later calls keep the first graph.
     */
    private void initJoinGraph(List<SqlTable> tables, ColumnInfoResolver2 context) throws Exception {
    	if (joinGraph == null) {
    		joinGraph = new JoinGraph(tables, tracker, context, Logging.tracerFor(session.getQueryRequest()));
    	}
    }
    
	/**
	 * Reads the tracker at the Optimized level; it returns only what planJoins recorded.
	 */
	public ColumnBinding getPredicate(SqlTable t, int direction, ColumnInfoResolver2 context) throws Exception {
		return tracker.get(t, direction, PushdownLevel.Optimized, context); 
	}
	
	/**
	 * Pairs each left clause with each right one via AND, so 2 and 3 clauses give 6; an empty side
	 * gives an empty list.
	 */
	private List<SqlFilterClause> crossProduct(List<SqlFilterClause> left, List<SqlFilterClause> right) throws Exception {
		List<SqlFilterClause> result = new ArrayList<SqlFilterClause>();
		for (SqlFilterClause ai : left) { 
			for (SqlFilterClause bi : right) {
				result.add(ai.and(bi, session));
			}
		}
		return result;
	}
	
	
	/**
	 * Clears tableFilters and refills it; the returned map holds only the ORDER BY clauses pushed
	 * in this call, while limit and offset are updated as a side effect.
	 */
	public HashMap<SqlTable,String> getTableClauses(List<ExprNode> conditions, List<SqlTable> tables, boolean forCount) throws Exception {
		tableFilters.clear();
		HashMap<SqlTable,String> tableClauses  = new HashMap<SqlTable,String>();
		collectFilters(conditions, tables, tableFilters, tableClauses, forCount);
		return tableClauses;
	}
	  
	/**
	 * Combines each table's filter clauses by cross product, so each combination becomes one
	 * statement, and appends the caller's WHERE text, the single table's clause, and LIMIT and
	 * OFFSET.
	 */
	public FilterResult buildQuery(List<ExprNode> conditions, List<SqlTable> tables, String where, boolean forCount) throws Exception {
		HashMap<SqlTable,String> tableClauses = getTableClauses(conditions, tables, forCount);
		
		List<SqlFilterClause> queries = new ArrayList<SqlFilterClause>();
		boolean filtered = false;
		for (SqlTable t : tables)  {
			TableFilter tf = tableFilters.containsKey(t) ? tableFilters.get(t) : null ;
			if (tf == null) {
				continue;
			}
			if (tf.isFiltered()) {
				filtered = true;
			}
			
			// For a count, a complete filter on any table ends the call with no statements and
			// limitOffset -1.
			if (forCount && tf.isComplete()) {
				return new FilterResult(new String[] {}, filtered, -1);
			}
				
			List<SqlFilterClause> sqlFilt = tf.getClauses();			
			queries = queries.size() > 0 ? crossProduct(queries, sqlFilt) : sqlFilt;
		} 
		// At least one statement is produced, even when no table has a filter.
		String[] statements = new String[queries.size() > 0 ? queries.size() : 1];
		// calculate the limit and the offset
		boolean canApplyOffset = this.conditions.canPushLimit(offset);
		boolean skipLocalOffset = statements.length == 1 && this.conditions.canPushOffset();
		int lim = -1;
		if (limit >= 0 && canApplyOffset) {
			lim = limit;
			if (offset > 0 && !skipLocalOffset) {
				lim += offset;
			} 
		}
		int off = -1;
		if (offset > 0 && skipLocalOffset) {
	        off = offset;
		    }
		String jlc = null;
		// Table clauses are only used with a single statement, and only the first table's clause.
		if(statements.length == 1 ){
			SqlTable t = tables.get(0);
			jlc = tableClauses.containsKey(t) ? tableClauses.get(t) : "";	
		}
		StringBuilder joinClause = new StringBuilder();
		for (int i = 0; i < statements.length; i++) {
			SqlFilterClause filter = i < queries.size() ? queries.get(i) : null;
			String cond = filter != null ? filter.getSql() : null;
			joinClause.setLength(0);
			// With only one of cond and where present, that one alone follows WHERE; with both,
			// they are joined by AND; with neither, there is no WHERE.
			if(StringUtils3.isNullOrEmpty(where) || StringUtils3.isNullOrEmpty(cond)){
				if(!StringUtils3.isNullOrEmpty(cond))
					joinClause.append("WHERE ").append(cond);
				else if (!StringUtils3.isNullOrEmpty(where))
					joinClause.append("WHERE ").append(where);
			}else{
				joinClause.append("WHERE ").append(cond).append(" AND ").append(where);
			}
			if(!StringUtils3.isNullOrEmpty(jlc)) {
				joinClause.append(jlc);
			}
			if (lim >= 0) {
				joinClause.append(" LIMIT ").append(lim);
			}
			
			if(off > 0){
			   joinClause.append(" OFFSET ").append(off);
		       }
			statements[i] = joinClause.toString();
		} 
		// limitOffset is the pushed offset, or -1 when the offset is not part of the clauses.
		return new FilterResult(statements, filtered, off);
	}
	
   /**
    * Whether the table's filter is known to match no row, so that its query returns nothing.
    */
   public boolean hasEmptyFilter(SqlTable table) {
	   TableFilter tf = tableFilters.get(table);
	   return tf != null && tf.isAlwaysFalse();
   }

   /**
    * True only when a filter stored by the last getTableClauses call is complete.
    */
   public boolean hasFullFilter(SqlTable table){
	   TableFilter tf = tableFilters.containsKey(table) ? tableFilters.get(table) : null ;
	   if(tf != null && tf.isComplete())
		   return true;
	   return false;
   }

	/**
	 * Returns the key flag of the last matched column, returning false at the first non-key
	 * match; an empty refs list or no name match gives false.
	 */
	private boolean allKeyColumns(ColumnInfo[] cols, List<ColumnRef> refs) {
		boolean isKey = false;
		for(ColumnRef ref : refs) {
			for (ColumnInfo col : cols) {
				if(StringUtils3.namesEqual(ref.getColumnName(), col.getColumnName())) {
					isKey = col.getIsKey();
					if(!isKey)
						return false;
				}
			}
		}
		return isKey;
	}
	
	/**
	 * Compares by identity; a null list gives false.
	 */
	private boolean containsJoinType(JoinType jt, List<JoinType> join) {
		if(join != null) {
			for (JoinType j : join) {
				if(jt == j) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Makes r the limit table only for a positive limit; a LimitTableChoice comes back only when
	 * rows are set and restrictCount is true, otherwise null.
	 */
	private LimitTableChoice setLimitTable(SqlTable l, SqlTable r, int limit, boolean restrictCount) {
		limitTable = limit <= 0 ? null : r;
		limitRows = limitTable == null ? 0 : limit;
		return limitRows > 0 && restrictCount ? new LimitTableChoice(l, r) : null;
	}
	
	/**
	 * Clears limitTable and limitRows and returns null.
	 */
	private LimitTableChoice noLimit() {
		return setLimitTable(null, null, 0, false);
	}
	
	/**
	 * Requires both that the table is the chosen limit table and that a clause was set for it
	 * through setTableClause.
	 */
	private boolean isLimitTable(SqlTable table) {
		return limitTable == table && tableClauses.containsKey(table);
	}

	/**
	 * A null clause is ignored and leaves any earlier clause in place.
	 */
	public void setTableClause(SqlTable t, String limitClause) {
		if(limitClause != null)
			this.tableClauses.put(t, limitClause);
	}
	
	public boolean removeTableClause(SqlTable t) {
		if(!this.tableClauses.containsKey(t))
			return false;
		this.tableClauses.remove(t);
		return true;
	}
	
	public String getTableClause(SqlTable t) {
		return tableClauses.containsKey(t) ? tableClauses.get(t) : null;	
	}
	
	/**
	 * When a positive default limit applies to this join type, returns the smaller of it and a
	 * positive limitRows: default 100 with limitRows 20 gives 20, with limitRows 0 gives 100.
	 * Otherwise returns limitRows.
	 */
	public int getLimit(JoinType jt) {
		LimitSettings settings = this.conditions.getContext();
		boolean isApplicable = settings.hasDefaultLimit() && containsJoinType(jt, settings.getJoinTypes()) && settings.getDefaultLimit() > 0;
		if(isApplicable) {
			int l = settings.getDefaultLimit();
			return limitRows > 0 && l >= limitRows ? limitRows : l;
		}
		return limitRows;
	}
	
	/**
	 * Picks a table to limit for a query of exactly two tables joined by a single INNER, LEFT or
	 * RIGHT join, based on key columns. Returns null at once if a limit table is already set;
	 * every unsupported case clears the limit through noLimit. Needs the join graph from
	 * planJoins.
	 */
	LimitTableChoice planLimitTable(List<SqlTable> tables, List<ExprNode> conditions) throws Exception {
		if(limitTable != null)
			return null; // already planned
		LimitSettings context = this.conditions.getContext(); 
		boolean skipPlan = !context.isPlanningEnabled()  && !context.hasDefaultLimit();
		if(skipPlan)
			return noLimit();
		ExprNode join = null;
		//extract 
		for (ExprNode c : conditions) {
			if(c.isJoinCondition()) {
				if(join != null) //more than 1 join - unsupported, skip all plan evaluation
					return noLimit();
				join = c;
			} 
		}
		if(!(join instanceof JoinCondition))
			return noLimit(); // only a single join is supported
		
		JoinCondition jc = (JoinCondition)join;
		SqlJoin j = jc.getJoin();
		JoinType jt = j.getJoinType();
		if(jt != JoinType.INNER && jt != JoinType.LEFT && jt != JoinType.RIGHT)
			return noLimit();
		
		if(tables.size() != 2)
			return noLimit();
		ColumnResolver resolver = joinGraph.getResolver();
		
		if(resolver == null)
			return noLimit(); //no tables are joined

		// Example: initial limit 10 with offset 5 that cannot be pushed gives 15; without a
		// pushable limit, the positive default limit is used instead.
		int limit = -1;
        // try to calculate the limit, also consider the limit rewriting conditions  
        if (this.initialLimit >= 0 
        		&& this.session.getExpressionContext().canPushLimit(offset)) {
            limit = this.initialLimit;
            if (this.initialOffset > 0  
            		&& !this.session.getExpressionContext().canPushOffset()) {
                limit += this.initialOffset;
            }
        }
        else {
        	limit = context.hasDefaultLimit() ? context.getDefaultLimit() : 0;
        	if(limit <= 0) {
        		return noLimit();
        	}
        }
        
		List<ColumnRef> colsLeft = new ArrayList<ColumnRef>(), colsRight = new ArrayList<ColumnRef>();
		List<SqlTable> others = new ArrayList<SqlTable>();
		others.add(tables.get(0));
		splitJoinColumns(join, colsLeft, others, colsRight, tables.get(1));
		boolean skipCount = false;
		// The second table is tried first. If all of its joined columns are keys and its join
		// columns in the condition are keys too, the other table becomes the limit table. Example:
		// B fails the key test, so skipCount turns true; if A passes, B is chosen and a
		// LimitTableChoice(A, B) is returned.
		for (int i = 1; i >= 0; i--) {
			SqlTable t = tables.get(i);
			if(t.isNestedQueryTable() || t.isFunctionValueTable() || SqlUtilities.isDummyTable(t.getName()))
				return noLimit();

			List<ColumnRef> cols = resolver.getJoinedColumns(t);
			// table is not joined, <=> no column values available for pushing down a limit
			if(cols == null)
				return noLimit();
			// Column metadata comes from the connection; no columns means no plan.
			ColumnInfo[] columns = this.session.getConnection().getColumns(t.getCatalog(), t.getSchema(), t.getName());
			
			if(columns.length == 0)
				return noLimit();
			
			if(allKeyColumns(columns, cols)) {
				//check if keys exists on the corresponding sides
				boolean isKey = allKeyColumns(columns, i == 0 ? colsLeft : colsRight);
				SqlTable l  = null, r = null;
				if(isKey) {
					l = tables.get(i % 2);
					r = tables.get((i + 1) % 2);
				}
				return setLimitTable(l, r, limit, skipCount);
			}
			else //table doesn't have key columns, try the other table
				skipCount = true;
		}
		return noLimit();	
	}
	

	/**
	 * Throws when the first non-join WHERE condition holds, along its AND chain, an IN-subquery
	 * comparison that has no execution tip and uses a Where-rank operation, and whose left column
	 * resolves into one of the tables. Fewer than two tables, or no resolver, means nothing to
	 * check.
	 */
	public void validateJoinSubquery(List<SqlTable> tables, List<ExprNode> conditions)  throws ModificationException {
		
		if (tables.size() < 2 )
			return;
		ColumnResolver resolver = joinGraph.getResolver();

		if(resolver == null)
			return; //no tables are joined
		
		CriteriaPredicate filter = null;
		//find filter.
		for (ExprNode cond : conditions) {
			if (!cond.isJoinCondition() && cond.isWhere()) {
				filter = findFilterComparison(cond);
				break;
			}
		}
		
		if (filter == null || !(filter.getSource() instanceof SqlConditionInSelect)) 
			return;
		
		SqlConditionInSelect in = (SqlConditionInSelect)filter.getSource();
		// True when the comparison uses none of the Where-rank operations.
		boolean isBeforeFilter = !filter.usesOperation(this.conditions.getOperations(OperationRank.Where));
		
		if (this.conditions.getExecutionTip(in) == null && !isBeforeFilter) {
			
			for (int i = 0; i < tables.size(); i++) {
				SqlTable t = tables.get(i);
				ChannelAccess left = filter.getLeft();
				
				if (left instanceof ColumnRef && resolver.resolve((ColumnRef)left, t) != null) {
					throw new ModificationException(ModificationException.ErrorKind.JOIN_SUBQUERY_FILTER_EXECUTION, new InSelectCondition(session.getTypeConverter(false), in));
				}
			}
			
		}
	}
	
	/**
	 * Searches depth first, left before right, through AND nodes only and returns the first
	 * subquery comparison; an OR or any other node ends that branch with null.
	 */
	private CriteriaPredicate findFilterComparison(ExprNode cond) {
		
		if (cond instanceof CriteriaPredicate)  {
			if (((CriteriaPredicate)cond).isSubQuery()) {
				return (CriteriaPredicate)cond;
			}
		}
		else if (cond instanceof LogicalCondition && ((LogicalCondition)cond).getLogicOp() == SqlLogicalOperator.And) {
			CriteriaPredicate ct = findFilterComparison(((LogicalCondition)cond).getLeft());
			if (ct != null) {
				return ct;
			}
			return findFilterComparison(((LogicalCondition)cond).getRight());
		}

		return null;
	}

}
