package JalraTor;

import cdata.sql.OperationRank;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;

/**
 * ExecutionContext that re-writes an original un-aggregated query into a subquery with aggregation
 * in the outer query.
 */
/* package private */class AggregateRewriter extends QueryRewriterBase {

    /**
     * Aggregate function mapping used when rewriting the outer query.
     */
    private static Hashtable<String, String> aggregateMap = new Hashtable<String, String>();
    static {
    	// Map of underlying aggregate function to new function to evaluate
    	// aggregate function above it.
        aggregateMap.put("COUNT", "SUM");
        aggregateMap.put("SUM", "SUM");
        aggregateMap.put("MIN", "MIN");
        aggregateMap.put("MAX", "MAX");
    }

	public AggregateRewriter(ExpressionContext planner) {
		super(planner);
	}

    @Override
    public boolean needsRewrite() {
        // Always reports disabled.
        return false;
    }
	
	/**
	 * Builds an aggregate query for the provided <code>select</code>, wrapping
	 * it as an inner query beneath a new outer query. The resulting statement
	 * is returned. If an aggregate query cannot be built, *null* is returned.
	 * 
	 * @param planner
	 *            The current SQL planner.
	 * @param select
	 *            The statement to analyze.
	 * @param aggregate
	 *            true to rewrite the group by and having clauses into the
	 *            outer query; false to drop the grouping and apply the having
	 *            expression as criteria of the outer query.
	 * @param pushAll
	 *            true to build the inner query with fetch mode None, false
	 *            for fetch mode Immediate.
	 * 
	 * @return The new statement, or *null* if one can't be created. 
	 */
	private static AliasedSelectStatement buildAggregateQuery(
			ExpressionContext planner, SqlSelectStatement select,
			boolean aggregate, boolean pushAll) throws Exception {
		// Remember the having expression before it gets set to null
		SqlConditionNode havingExpr = select.getHavingClause();
		// Build the outer and inner queries from the statement
		AliasedSelectStatement outer = new AliasedSelectStatement(select,
				false, AliasedSelectStatement.FetchMode.Immediate);
		// With pushAll the inner query uses fetch mode None, otherwise Immediate; the outer query
		// is always Immediate.
		AliasedSelectStatement inner = new AliasedSelectStatement(select,
				false,
				(pushAll) ? AliasedSelectStatement.FetchMode.None
						: AliasedSelectStatement.FetchMode.Immediate);
		
		// Now wipe unused stuff from the top and bottom parts
		inner.setLimitExpr(null);
		inner.setOffsetExpr(null);
		inner.setHavingClause(null);
		
		outer.setCriteria(null);
		outer.setHavingClause(null);

		// Wrap the inner query in a table that keeps the original name and alias
		SqlTable aliasedTable = SqlTable.createBuilder(select.getTableName()).setQuery(inner).setAlias(select.getTable().getAlias()).build();
		outer.setTable(aliasedTable);
		
		// Rewrite the columns into the outer and inner queries, aggregating where required.
		SqlCollection<SqlColumn> wholeQueryColumns = inner.getColumns();
		
		// Columns of the outer query go here
		SqlCollection<SqlColumn> replacementColumns = new SqlCollection<SqlColumn>();
		outer.setColumns(replacementColumns);
		
		// Columns of the inner query go here
		SqlCollection<SqlColumn> innerColumns = new SqlCollection<SqlColumn>();
		inner.setColumns(innerColumns);
		// A failed column rewrite returns null so the caller can fall back.
		if (!processColumns(planner, wholeQueryColumns, aliasedTable, replacementColumns, innerColumns, (aggregate) ? aggregateMap : null, outer.getExtraColumns())) {
			return null;
		}
		
		// Rewrite order by, linking up columns to the outer query/inner query as we go
		SqlCollection innerOrderExprs = inner.getOrderBy();
		SqlCollection outerOrderExprs = SubQueryRewriter.rewriteOrderBy(planner, innerOrderExprs, aliasedTable, replacementColumns, innerColumns, (aggregate) ? aggregateMap : null, outer.getExtraColumns());
		outer.setOrderBy(outerOrderExprs);

		if (aggregate) {
			SqlCollection<SqlExpression> oldGroupExprs = inner.getGroupBy();
			SqlCollection<SqlExpression> groupExprs = new SqlCollection<SqlExpression>();
			
			for (SqlExpression exp : oldGroupExprs) {
				if( exp instanceof SqlColumn){
					boolean aliasMatch = false;
					boolean indexMatch = false;
					SqlColumn column = (SqlColumn)exp;
					// A grouping column matches an inner column by alias, compared
					// case-insensitively; a * inner column makes adding the column unnecessary.
					for( SqlColumn included : innerColumns ){
						// Matching by alias alone can also match a column with a different expression but the same alias.
						if( !aliasMatch && StringUtils2.equalsIgnoreCase(included.getAlias(), column.getColumnName())){
							aliasMatch = true;
						}
						if( !indexMatch && StringUtils2.equalsIgnoreCase(included.getColumnName(), "*")){
							indexMatch = true;
						}
					}
					
					if( !aliasMatch ){
						// Grouping on this column, and it isn't in the inner columns yet.
						if( !indexMatch ){
							// No wildcard in the inner query, so add the column itself
							innerColumns.add((SqlColumn)column.clone());
						}
						// Unmatched grouping columns are referenced in the outer query by their
						// alias only.
						groupExprs.add(new SqlGeneralColumn(column.getAlias()));
						
					}else{
						groupExprs.add(column);
					}
				}else{
					// Something that isn't a column, add it as is
					groupExprs.add(exp);
				}
			}
			
			outer.setGroupByClause(groupExprs, inner.getEachGroupBy());
		}else{
			// Without aggregation grouping is dropped and the having expression becomes outer
			// criteria.
			outer.setGroupByClause(new SqlCollection<SqlExpression>(), false);
		}
		
		// Rewrite having expression if provided
		if (havingExpr == null) {
			return outer;
		} else {
            havingExpr = HavingRewriter.rewriteHavingCriteria(
                    planner,
                    havingExpr, aliasedTable, replacementColumns, innerColumns,
			        (aggregate) ? aggregateMap : null, outer.getExtraColumns());
		}

		if (aggregate) {
			outer.setHavingClause(havingExpr);
		} else {
			outer.setCriteria(havingExpr);
		}
		return outer;
	}
	
	@Override
    protected SqlQueryStatement rewriteQuery(
	        ExpressionContext pushdown,
			QueryRequest subQuery) throws Exception {
        // Only plain select statements are rewritten; an already-aliased statement would be
        // wrapped again otherwise.
        SqlStatement stmt = pushdown.getStatement4();
        if (!(stmt instanceof SqlSelectStatement)) {
            return null;
        }
        if (stmt instanceof AliasedSelectStatement) {
            // Statement has already been rewritten
            return null;
        }
		List operations = pushdown.getOperations(OperationRank.Grouping);
        if (operations == null || operations.size() == 0) {
            return super.rewriteQuery(pushdown, subQuery);
        }
        // Fall back if there is anything else beyond GROUP BY to evaluate.
        for (Object op : operations) {
        	// Any grouping-rank operation other than GROUP BY leaves the query to the default
        	// plan.
        	if( op != OperationMarkers.GROUP_BY){
        		return super.rewriteQuery(pushdown, subQuery);
        	}
        }
		SqlCollection<SqlTable> tables = ((SqlSelectStatement) stmt)
				.getTables();
		SqlTable firstTable = tables.size() > 0 ? tables.get(0) : null;
		// Only a single table with no join qualifies.
		if ((tables.size() > 1) ||
		// Disallow if there is no table or the table has a join on the original query
            (firstTable == null || firstTable.hasJoin())) {
            return null;
        }
        AliasedSelectStatement aggregatedQuery = buildAggregateQuery(
            pushdown, (SqlSelectStatement) stmt, true, true);
        if (aggregatedQuery == null) {
            return null;
        }
        // With a having or order by clause, wrap the aggregated query once more
        if( ((SqlSelectStatement)stmt).getHavingClause() != null || ((SqlSelectStatement)stmt).getOrderBy().size() > 0){
        	// A second, non-aggregating wrap applies having and order by above the aggregated
        	// result.
        	aggregatedQuery = buildAggregateQuery(pushdown, aggregatedQuery, false, false);
        	if (aggregatedQuery == null) {
        		return null;
        	}
        }
        SqlCollection<SqlColumn> retval_cols = new SqlCollection<SqlColumn>();
        for( SqlColumn aggregate_col : aggregatedQuery.getExtraColumns()){
        	// Keep only the columns with generated aliases; user aliases are assumed never to use this prefix.
        	if( aggregate_col.getAlias() != null && aggregate_col.getAlias().startsWith("HPC0123456789")){
        		retval_cols.add(aggregate_col);
        	}
        }
        // Replace the extra columns with the kept ones
        aggregatedQuery.getExtraColumns().clear();
        aggregatedQuery.getExtraColumns().addAll(retval_cols);
        return aggregatedQuery;
    }

}
